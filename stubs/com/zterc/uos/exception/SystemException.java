// Stand-in for the com.zterc.uos framework, which no registry serves: the UOSException for unexpected failures.
package com.zterc.uos.exception;

import com.zterc.uos.UOSError;
import com.zterc.uos.UOSException;

public class SystemException extends UOSException
{
  public SystemException(Throwable cause)
  {
    this(String.valueOf(cause));
    initCause(cause);
  }

  public SystemException(String detail)
  {
    super(new UOSError("SYSTEM_ERROR"), detail);
  }
}
