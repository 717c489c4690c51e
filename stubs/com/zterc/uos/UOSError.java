// Stand-in for the com.zterc.uos framework, which no registry serves: an error code with its message and resolve text.
package com.zterc.uos;

import java.io.Serializable;

public class UOSError implements Serializable
{
  private String errorCode;
  private String errorMessage;
  private String errorResolve;

  public UOSError(String errorCode)
  {
    this.errorCode = errorCode;
    initialize(errorCode);
  }

  /** Subclasses fill the message and resolve text for the code here. */
  public void initialize(String errorCode) {
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorResolve() {
    return errorResolve;
  }

  public void setErrorResolve(String errorResolve) {
    this.errorResolve = errorResolve;
  }
}
