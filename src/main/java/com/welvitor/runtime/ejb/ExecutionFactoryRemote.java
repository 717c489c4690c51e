/*
 * Remote view of ExecutionFactoryBean called over RMI, so each method declares RemoteException.
 * Both execute methods also propagate UOSException after the bean has marked the transaction
 * rollback-only.
 */
package com.welvitor.runtime.ejb;

import com.zterc.uos.UOSException;

/**
 *  Remote interface for ExecutionFactory.
 */

public interface ExecutionFactoryRemote extends javax.ejb.EJBObject {

	public String execute(String inXMLString, String encoding) throws UOSException,
			java.rmi.RemoteException;

	public void setBuizClass_Path(String buizClass_Path) throws java.rmi.RemoteException;

	public String getBuizClass_Path() throws java.rmi.RemoteException;

	public void setHotDeploy_Flag(boolean flag) throws java.rmi.RemoteException;

	public boolean getHotDeploy_Flag() throws java.rmi.RemoteException;

	public Object executeObject(String inXMLString, String encoding)
			throws java.rmi.RemoteException,UOSException;
}
