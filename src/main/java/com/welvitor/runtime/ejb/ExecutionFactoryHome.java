/*
 * Home interface through which clients obtain an ExecutionFactoryRemote by calling create().
 */
package com.welvitor.runtime.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** 
 * Home interface for ExecutionFactory.
 */
public interface ExecutionFactoryHome
   extends EJBHome
{
   public ExecutionFactoryRemote create()
      throws CreateException,RemoteException;

}
