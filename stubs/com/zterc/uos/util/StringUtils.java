// Stand-in for the com.zterc.uos framework, which no registry serves: string helpers.
package com.zterc.uos.util;

public class StringUtils
{
  public static String replace(String text, String from, String to)
  {
    return text.replace(from, to);
  }
}
