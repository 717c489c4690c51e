// Stand-in for the com.zterc.uos framework, which no registry serves: the checked exception that carries a UOSError.
package com.zterc.uos;

public class UOSException extends Exception
{
  private UOSError error;

  public UOSException(UOSError error)
  {
    this(error, null);
  }

  public UOSException(UOSError error, String detail)
  {
    super(error.getErrorCode() + (error.getErrorMessage() == null ? "" : ": " + error.getErrorMessage())
          + (detail == null ? "" : " - " + detail));
    this.error = error;
  }

  public UOSError getError() {
    return error;
  }
}
