// Stand-in for the com.zterc.uos framework, which no registry serves: XML that can't be read or lacks a required value.
package com.zterc.uos.util.xml;

import com.zterc.uos.UOSError;
import com.zterc.uos.UOSException;

public class XMLDocException extends UOSException
{
  public XMLDocException(String detail)
  {
    super(new UOSError("XML_ERROR"), detail);
  }
}
