// Stand-in for the com.zterc.uos framework, which no registry serves: well-known JNDI names.
package com.zterc.uos.helpers;

public class JNDINames
{
  public static final String USERTRANSACTION_COMP_NAME = "java:comp/UserTransaction";
}
