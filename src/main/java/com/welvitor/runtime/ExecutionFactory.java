/*
 * Handles an HTTP service request. It reads the request body as XML in the request's character
 * encoding, then either forwards it to a remote ExecutionFactory EJB or runs it locally through
 * ExecutionSerializer and ExecutionDelegate. The system property named by RUNTIME_TIER chooses the
 * path: the value "EJB", in any letter case, selects the remote one. Remote, creation, I/O and
 * naming failures become SystemException. Whenever the body was parsed, a finally block logs the
 * total time together with the root's serviceName and name attributes.
 */
package com.welvitor.runtime;

import com.zterc.uos.UOSException;
import com.zterc.uos.exception.SystemException;
import com.zterc.uos.helpers.ClientJNDINames;
import com.zterc.uos.helpers.EJBHelper;
import com.zterc.uos.util.xml.XMLDocException;
import com.zterc.uos.util.xml.XMLDom4jUtils;
import com.welvitor.runtime.ejb.ExecutionFactoryHome;
import com.welvitor.runtime.ejb.ExecutionFactoryRemote;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class ExecutionFactory
{
  private static final Logger _logger = Logger.getLogger(ExecutionFactory.class);
  /**
   * JNDI name under which the remote home is looked up on every remote call.
   */
  private static String JNDI_NAME = "ejb/uos/service/ExecutionFactoryEJB";

  /**
   * Holds the property name, not the tier itself; the tier is read from System.getProperty each
   * request.
   */
  public static String RUNTIME_TIER = "com.zterc.uos.RuntimeTier";

  private ExecutionFactory()
  {
  }

  public static String execute(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
    throws UOSException
  {
    // Stays 0 when the root has no usable generatedTime attribute; it only labels the final log
    // line.
    long generatedTime = 0L;
    long timer = System.currentTimeMillis();
    _logger.error("Runtime层开始执行......");
    Document document = null;
    try
    {
      String characterEncoding = httpServletRequest.getCharacterEncoding();
      ServletInputStream sis = httpServletRequest.getInputStream();
      _logger.debug("characterEncoding:" + characterEncoding);
      String runtimeTier = System.getProperty(RUNTIME_TIER);
      _logger.debug("runtime tier:" + runtimeTier);

      document = XMLDom4jUtils.fromXML(sis, characterEncoding);
      Element root = document.getRootElement();

      Date generatedDate = null;
      // An XMLDocException is swallowed here, so a bad generatedTime attribute never stops the
      // request.
      try {
        generatedDate = XMLDom4jUtils.getAttributeAsDate(root, "generatedTime", false);
      }
      catch (XMLDocException ex1) {
      }
      if (generatedDate != null) {
        generatedTime = generatedDate.getTime();
      }

      // A missing property or any value other than "EJB" runs the request in this JVM.
      if ((runtimeTier != null) && (runtimeTier.equalsIgnoreCase("EJB"))) {
        ExecutionFactoryRemote remote = lookupExecutionFactoryHome().create();
        // The parsed document is turned back into text with asXML and sent with the original
        // encoding, so the remote side parses it again.
        return remote.execute(document.asXML(), characterEncoding);
      }

      long startTime = System.currentTimeMillis();
      FunctionModel functionModel = ExecutionSerializer.singleton().getFunctionFromXml(document);
      _logger.error("[" + functionModel.getServiceId() + "],Client-Runtime消耗时间：" + (startTime - functionModel.getServiceId()));
      _logger.error("[" + functionModel.getServiceId() + "],参数数据解析完成，消耗时间：" + (System.currentTimeMillis() - startTime));

      // ejbFlag false lets the delegate begin its own UserTransaction when the model asks for one.
      return ExecutionDelegate.singleton().execute(functionModel, false);
    } catch (RemoteException ex) {
      throw new SystemException(ex);
    } catch (CreateException ex) {
      throw new SystemException(ex);
    } catch (IOException ex) {
      throw new SystemException(ex);
    } catch (NamingException ex) {
      throw new SystemException(ex);
    } catch (UOSException ex) {
      throw ex;
    }
    finally {
      long end = System.currentTimeMillis();
      // The request body may not have been parsed
      if (document != null) {
        // Runs on success and on failure alike, after the return value or the exception has
        // already been decided.
        Element root = document.getRootElement();
        _logger.error("[" + generatedTime + "],Runtime层执行结束，消耗时间:" + (end - timer) + "类:" + XMLDom4jUtils.getAttribute(root, "serviceName", false) + "方法:" + XMLDom4jUtils.getAttribute(root, "name", false));
      }
    }
  }

  /**
   * No caching: each remote request creates a fresh context and home lookup.
   */
  private static ExecutionFactoryHome lookupExecutionFactoryHome()
    throws NamingException, UOSException
  {
    Context ctx = ClientJNDINames.singleton().getInitialContext();
    return (ExecutionFactoryHome)EJBHelper.getEJBHome(ctx, JNDI_NAME, ExecutionFactoryHome.class);
  }
}
