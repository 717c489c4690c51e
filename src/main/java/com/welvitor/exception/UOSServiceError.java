/*
 * Defines string error codes for business-object, system-logger and personal-menu failures, and
 * fills in each code's message and resolution text from a resource bundle. The constructor passes
 * the code to the superclass. initialize looks up two entries by that code: the message under the
 * code itself and the resolution under the code prefixed with "RESOLV_".
 */
package com.welvitor.exception;

import com.zterc.uos.UOSError;

import java.util.ResourceBundle;

public class UOSServiceError extends UOSError
{
  /**
   * Loaded once, when the class is initialised; if the bundle cannot be found, getBundle throws
   * MissingResourceException at that point and the class cannot be used.
   */
  private static final transient ResourceBundle messageRes = ResourceBundle.getBundle("com.welvitor.exception.Resources");
  /**
   * The string values, not the constant names, are the bundle keys. Each code needs both a plain
   * entry and a "RESOLV_" entry, or initialize throws.
   */
  public static final String BEANSHELL_EVAL_ERROR = "BUSIOBJ_ERR001";
  public static final String BUSIOBJ_EXE_ERROR = "BUSIOBJ_ERR002";
  public static final String LOG_TYPE_FIND_ERROR = "SYSTEMLOGGER_ERROR001";
  public static final String LOG_BASE_ADD_ERROR = "SYSTEMLOGGER_ERROR002";
  public static final String LOG_SEQUENCE_ERROR = "SYSTEMLOGGER_ERROR003";
  public static final String LOG_STAFFONLINE_ADD_ERROR = "SYSTEMLOGGER_ERROR004";
  public static final String LOG_EXCEPTION_ADD_ERROR = "SYSTEMLOGGER_ERROR005";
  public static final String LOG_INTERFACE_ADD_ERROR = "SYSTEMLOGGER_ERROR006";
  public static final String LOG_TIMING_ADD_ERROR = "SYSTEMLOGGER_ERROR007";
  public static final String LOG_JMS_OPERATION_ERROR = "SYSTEMLOGGER_ERROR008";
  public static final String LOG_BASE_FIND_ERROR = "SYSTEMLOGGER_ERROR009";
  public static final String LOG_STAFFONLINE_FIND_ERROR = "SYSTEMLOGGER_ERROR010";
  public static final String LOG_EXCEPTION_FIND_ERROR = "SYSTEMLOGGER_ERROR011";
  public static final String LOG_INTERFACE_FIND_ERROR = "SYSTEMLOGGER_ERROR012";
  public static final String LOG_TIMING_FIND_ERROR = "SYSTEMLOGGER_ERROR013";
  public static final String SYSTEMLOGGER_JNDI_ERROR = "SYSTEMLOGGER_ERROR014";
  public static final String INTERFACE_EJB_ERROR = "SYSTEMLOGGER_ERROR015";
  public static final String SET_STACK_BLOB_ERROR = "SYSTEMLOGGER_ERROR016";
  public static final String LOG_TYPE_TRANSLATE_ERROR = "SYSTEMLOGGER_ERROR017";
  public static final String LOG_DTO_DATEREQUIRED_ERROR = "SYSTEMLOGGER_ERROR018";
  public static final String LOG_DELETE_ERROR = "SYSTEMLOGGER_ERROR019";
  public static final String LOG_BACKUP_ERROR = "SYSTEMLOGGER_ERROR020";
  public static final String LOG_DELETE_COUNT_ERROR = "SYSTEMLOGGER_ERROR021";
  public static final String MY_MENU_VALIDATE = "SYSTEMMYMENU_ERROR001";
  public static final String ADD_MY_MENU_ERROR = "SYSTEMMYMENU_ERROR002";
  public static final String DEL_MY_MENU_ERROR = "SYSTEMMYMENU_ERROR003";
  /**
   * The logger numbering picks up at 022 after the menu codes, so a new code must take an unused
   * number to avoid sharing another code's bundle entries.
   */
  public static final String LOG_STAFFONLINE_UPDATE_ERROR = "SYSTEMLOGGER_ERROR022";
  public static final String LOG_STAFFONLINE_SETLOGOUT_ERROR = "SYSTEMLOGGER_ERROR023";

  public UOSServiceError(String errorCode)
  {
    super(errorCode);
  }

  public void initialize(String errorCode) {
    // Example: code "BUSIOBJ_ERR001" reads key BUSIOBJ_ERR001 here and RESOLV_BUSIOBJ_ERR001 on
    // the next line. A code with no entry makes getString throw MissingResourceException; a null
    // code throws NullPointerException.
    setErrorMessage(messageRes.getString(errorCode));
    // If this lookup fails, the message set on the previous line stays in place when the exception
    // propagates.
    setErrorResolve(messageRes.getString("RESOLV_" + errorCode));
  }
}
