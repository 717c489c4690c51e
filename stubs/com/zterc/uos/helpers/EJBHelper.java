// Stand-in for the com.zterc.uos framework, which no registry serves: EJB home look-up.
package com.zterc.uos.helpers;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NamingException;

public class EJBHelper
{
  public static EJBHome getEJBHome(Context context, String jndiName, Class homeClass) throws NamingException
  {
    return (EJBHome)homeClass.cast(context.lookup(jndiName));
  }
}
