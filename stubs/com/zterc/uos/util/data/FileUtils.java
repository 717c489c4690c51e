// Stand-in for the com.zterc.uos framework, which no registry serves: file helpers.
package com.zterc.uos.util.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils
{
  public static byte[] load(String fileName) throws IOException
  {
    return Files.readAllBytes(Paths.get(fileName));
  }
}
