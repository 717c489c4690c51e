/*
 * Runs one service call described by a FunctionModel. ExecutionSerializer builds the model from
 * request XML, its method is invoked by reflection on its service object, and the result is
 * packaged back into XML. When the model asks for a user transaction and ejbFlag is false, the
 * call is wrapped in a JNDI-looked-up UserTransaction: begin, invoke, commit, with a rollback if
 * anything fails. Invocation failures are rethrown unchanged if they are UOSException; any other
 * failure becomes a SystemException carrying only the message. A single shared instance also holds
 * business class and library paths and a hot-deploy flag, all set through setters.
 */
package com.welvitor.runtime;

import com.zterc.uos.UOSException;
import com.zterc.uos.exception.SystemException;
import com.zterc.uos.helpers.ClientJNDINames;
import com.zterc.uos.helpers.JNDINames;
import com.zterc.uos.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.naming.Context;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

public class ExecutionDelegate
{
  private static final Logger _logger = Logger.getLogger(ExecutionDelegate.class);
  private String buizclass_path;
  private String buizzipPath;
  private boolean hotdeploy_flag = false;

  /**
   * Created eagerly when the class loads, so all callers share this one instance and its mutable,
   * unsynchronised fields.
   */
  private static ExecutionDelegate m_instance = new ExecutionDelegate();

  private ExecutionDelegate()
  {
    try
    {
      buizclass_path = "";
      try {
        buizzipPath = "";
      }
      catch (Exception ee) {
        _logger.info("please config runtime.buizlib_path" + ee.getMessage());
      }
    }
    catch (Exception e)
    {
      // Derive the classes directory from where this class was loaded
      String currentClassPath = "com/zterc/uos/runtime/ExecutionDelegate.class";

      URL url = getClass().getClassLoader().getResource(currentClassPath);
      String path = url.getPath();

      // Example jar case: the path "file:/x/lib/a.jar!/com/..." is cut at "!", loses the "file:/"
      // prefix and the jar name, and becomes "x/lib/classes/".
      int jarSplit = path.indexOf("!");
      if (jarSplit > 0) {
        path = path.substring(0, jarSplit);
        if (path.indexOf("file:/") >= 0) {
          path = path.substring("file:/".length(), path.lastIndexOf("/")) + "/classes/";
        }
        else {
          path = path.substring(0, path.lastIndexOf("/")) + "/classes/";
        }
      }
      else {
        // Example directory case: "/app/classes/com/zterc/uos/runtime/ExecutionDelegate.class"
        // becomes "/app/classes/". A null URL from getResource fails earlier, at getPath.
        path = StringUtils.replace(path, currentClassPath, "");
      }

      buizclass_path = path;
    }

    _logger.info("中间层设置的业务类classes路径:" + buizclass_path);
    _logger.info("中间层设置的业务类lib路径:" + buizzipPath);
  }

  public static ExecutionDelegate singleton()
  {
    return m_instance;
  }

  public void setBuizClass_Path(String buizClass_Path)
  {
    buizclass_path = buizClass_Path;
  }

  public String getBuizClass_Path() {
    return buizclass_path;
  }

  public void setHotDeploy_Flag(boolean hotdeploy)
  {
    _logger.info("开始设置是否热部署");
    hotdeploy_flag = hotdeploy;
  }

  public boolean getHotDeploy_Flag() {
    return hotdeploy_flag;
  }

  /**
   * Passes ejbFlag true, so this path never starts its own UserTransaction even when the model
   * asks for one. Parse failures are thrown before any timing or execution.
   */
  public String execute(String xmlString, String encoding) throws UOSException
  {
    long timerStart = System.currentTimeMillis();
    FunctionModel functionModel = ExecutionSerializer.singleton().getFunctionFromXml(xmlString, encoding);
    _logger.error("[" + functionModel.getServiceId() + "],参数数据解析完成，消耗时间：" + (System.currentTimeMillis() - timerStart));
    return execute(functionModel, true);
  }

  /**
   * ejbFlag false plus isUserTransaction() is the only combination that begins, commits or rolls
   * back a transaction here.
   */
  public String execute(FunctionModel functionModel, boolean ejbFlag)
    throws UOSException
  {
    try
    {
      long timerStart = System.currentTimeMillis();
      Object returnValue = null;

      UserTransaction userTransaction = null;

      // The lookup sits outside the inner try, so a naming failure goes straight to the outer
      // catch and no rollback is attempted.
      if ((functionModel.isUserTransaction()) && (!ejbFlag)) {
        Context context = ClientJNDINames.singleton().getInitialContext();
        userTransaction = (UserTransaction)context.lookup(JNDINames.USERTRANSACTION_COMP_NAME);
      }
      try
      {
        if ((functionModel.isUserTransaction()) && (!ejbFlag)) {
          _logger.info("中间层事务开始 ...");

          userTransaction.begin();
        }

        // Reflection wraps any exception thrown by the service method in
        // InvocationTargetException; it is unwrapped in the catch below.
        returnValue = functionModel.getFuncMethod().invoke(functionModel.getServiceObject(), functionModel.getParameters());

        _logger.info("method invoke success:" + functionModel.getFuncMethod().getName());

        if ((functionModel.isUserTransaction()) && (!ejbFlag)) {
          _logger.info("中间层事务准备提交...");

          userTransaction.commit();
          _logger.info("中间层事务提交 ... 成功!");
        }
      }
      catch (Throwable ex) {
        // Every failure between begin and commit comes here, including a failed commit. The null
        // check covers a transaction that was never obtained.
        if ((functionModel.isUserTransaction()) && (!ejbFlag)) {
          _logger.info("中间层事务准备回滚...");
          try {
            if (userTransaction != null) {
              userTransaction.rollback();
            }
            _logger.info("中间层事务回滚 ... 成功!");
          }
          catch (Exception rollbackEx) { //回滚失败时仍报告原来的异常
            _logger.error("中间层事务回滚失败:" + rollbackEx.getMessage());
          }
        }
        // Rethrows the service's own exception, so the outer catch can recognise a UOSException
        // thrown by the business code itself.
        if ((ex instanceof InvocationTargetException)) {
          throw ((InvocationTargetException)ex).getTargetException();
        }
        throw ex;
      }
      _logger.error("[" + functionModel.getServiceId() + "],业务执行逻辑完成，消耗时间：" + (System.currentTimeMillis() - timerStart));
      timerStart = System.currentTimeMillis();
      // Packaging runs after the commit. A failure here is still reported as an error, even though
      // the transaction's work is already committed.
      String returnXML = ExecutionSerializer.singleton().packageObject(returnValue);
      _logger.error("[" + functionModel.getServiceId() + "],返回数据组装完成，消耗时间：" + (System.currentTimeMillis() - timerStart));
      return returnXML;
    } catch (Throwable ex) {
      _logger.debug("Exception：" + ex.getMessage());

      // A UOSException passes through unchanged. Anything else, such as IllegalAccessException or
      // a RuntimeException from the service, has its stack trace printed and is replaced by a
      // SystemException holding only its message.
      if ((ex instanceof UOSException)) {
        _logger.info("--------------UOSException--------------------.");
        throw ((UOSException)ex);
      }

      _logger.info("--------------SystemException--------------------.");
      ex.printStackTrace();
      throw new SystemException(ex.getMessage());
    }
  }

  /**
   * Same invocation as execute but with no transaction and no packaging: the raw return object
   * goes back to the caller. Parse errors occur before the try and propagate as thrown.
   */
  public Object executeObject(String xmlString, String encoding)
    throws UOSException
  {
    FunctionModel functionModel = ExecutionSerializer.singleton().getFunctionFromXml(xmlString, encoding);

    try
    {
      _logger.info("中间层开始执行业务逻辑 ...");

      Object returnValue = functionModel.getFuncMethod().invoke(functionModel.getServiceObject(), functionModel.getParameters());

      _logger.info("method invoke success:" + functionModel.getFuncMethod().getName());
      _logger.info(" 中间层成功执行.");

      return returnValue;
    }
    catch (Throwable ex) {
      // Unwrapped before classification, so a UOSException raised by the service is rethrown as
      // itself rather than wrapped.
      if ((ex instanceof InvocationTargetException)) {
        ex = ((InvocationTargetException)ex).getTargetException();
      }
      _logger.debug("Exception：" + ex.getMessage());

      if ((ex instanceof UOSException)) {
        _logger.info("--------------UOSException--------------------.");
        throw ((UOSException)ex);
      }

      _logger.info("--------------SystemException--------------------.");
      ex.printStackTrace();
      throw new SystemException(ex.getMessage());
    }
  }

  /**
   * Calls execute on an empty document and discards any exception it throws.
   */
  public static void main(String[] args)
  {
    try
    {
      System.out.println(singleton().execute("", ""));
    }
    catch (Exception e)
    {
    }
  }

  public String getBuizzipPath()
  {
    return buizzipPath;
  }

  public void setBuizzipPath(String buizzipPath)
  {
    this.buizzipPath = buizzipPath;
  }
}
