/*
 * Wraps a UOSServiceError as a UOSException, optionally carrying a cause's message.
 */
package com.welvitor.exception;

import com.zterc.uos.UOSException;

public class UOSServiceException extends UOSException
{
	public UOSServiceException(UOSServiceError uoserror) {
    super(uoserror);
  }
  public UOSServiceException(UOSServiceError uoserror, Exception e) {
    // Only the cause's message is kept, not the cause itself; a null e throws
    // NullPointerException.
    super(uoserror, e.getMessage());
  }
}
