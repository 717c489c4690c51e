// Stand-in for the com.zterc.uos framework, which no registry serves: the client's JNDI context.
package com.zterc.uos.helpers;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ClientJNDINames
{
  private static ClientJNDINames m_instance = new ClientJNDINames();

  public static ClientJNDINames singleton()
  {
    return m_instance;
  }

  /** The InitialContext of the JNDI settings in force (system properties, jndi.properties). */
  public Context getInitialContext() throws NamingException
  {
    return new InitialContext();
  }
}
