// Stand-in for the com.zterc.uos framework, which no registry serves: the one date-time form of the XML calls.
package com.zterc.uos.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtilities
{
  private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
  private static DateUtilities m_instance = new DateUtilities();

  public static DateUtilities getInstance()
  {
    return m_instance;
  }

  public String format(Date date)
  {
    return new SimpleDateFormat(PATTERN).format(date);
  }

  public Date parse(String text) throws ParseException
  {
    return new SimpleDateFormat(PATTERN).parse(text);
  }
}
