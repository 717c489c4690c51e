/*
 * Session bean that exposes XML execution and delegate settings through EJB by forwarding each
 * business call to the object returned by ExecutionDelegate.singleton(). The class path and
 * hot-deploy flag are stored in that delegate, not in the bean, and a failed execution marks the
 * transaction rollback-only before rethrowing.
 */
package com.welvitor.runtime.ejb;

import com.zterc.uos.UOSException;
import com.welvitor.runtime.ExecutionDelegate;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ExecutionFactoryBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext before business methods run, and the catch
	 * blocks rely on it.
	 */
	SessionContext sessionContext;

	public ExecutionFactoryBean() {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	/**
	 * @param sessionContext
	 *            - A SessionContext interface for the instance.
	 */
	public void setSessionContext(SessionContext sessionContext) {
		this.sessionContext = sessionContext;
	}

	/**
	 * 分布式调用接口
	 */
	public String execute(String inXMLString, String encoding)
			throws UOSException {
		try {
			return ExecutionDelegate.singleton().execute(inXMLString, encoding);
		} catch (UOSException e) {
			// UOSException is a checked application exception, which the container does not roll
			// back by itself, so the rollback is requested here.
			sessionContext.setRollbackOnly();
			throw e;
		}
	}

	public void setBuizClass_Path(String buizClass_Path) {
		ExecutionDelegate.singleton().setBuizClass_Path(buizClass_Path);
	}

	public String getBuizClass_Path() {
		return ExecutionDelegate.singleton().getBuizClass_Path();
	}

	public void setHotDeploy_Flag(boolean flag) {
		ExecutionDelegate.singleton().setHotDeploy_Flag(flag);
	}

	public boolean getHotDeploy_Flag() {
		return ExecutionDelegate.singleton().getHotDeploy_Flag();
	}

	public Object executeObject(String inXMLString, String encoding)
			throws UOSException {
		try {
			return ExecutionDelegate.singleton().executeObject(inXMLString, encoding);
		} catch (UOSException e) {
			sessionContext.setRollbackOnly();
			throw e;
		}
		
	}

}
