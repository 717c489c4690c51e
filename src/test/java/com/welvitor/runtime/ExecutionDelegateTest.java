/*
 * Drives the ExecutionDelegate and ExecutionSerializer singletons in-process with <Call> strings
 * built by call(), using the nested Service class as the business object. The tests cover decoding
 * of each parameter type code and encoding of the result, SystemException for broken calls,
 * business exceptions passing through unchanged, hot deploy from a class folder, and loading from
 * jars. The singletons keep their flags and paths between tests, so reset puts them back after
 * each one.
 */
package com.welvitor.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitor.exception.UOSServiceError;
import com.welvitor.exception.UOSServiceException;
import com.zterc.uos.exception.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

public class ExecutionDelegateTest
{
  /**
   * The binary name with '$', which is how a nested class is named when it is looked up by name;
   * the dotted form would not find it.
   */
  private static final String SERVICE = "com.welvitor.runtime.ExecutionDelegateTest$Service";

  public static class Base {
    private int id;
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
  }

  /**
   * Item inherits id from Base, and the expected output puts the inherited iid after Item's own
   * fields, so encoding also walks superclass properties.
   */
  public static class Item extends Base {
    private String name;
    private Date when;
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Date getWhen() { return when; }
    public void setWhen(Date when) { this.when = when; }
  }

  public static class Service {
    /**
     * Packs every decoded argument into the summary's name so one assertion checks them all: with
     * the first test's input, the name reads "1 2 1.5 2.5 true text v null 3 {x=y}", with n null
     * and m decoded from an o parameter into a map.
     */
    public Item[] echo(int i, long l, float f, double u, boolean b, String s, Date d, Item[] a, Item o, HashMap m, String n) {
      Item summary = new Item();
      summary.setName(i + " " + l + " " + f + " " + u + " " + b + " " + s + " " + m.get("k") + " " + n
          + " " + ((Object[])m.get("items"))[0] + " " + m.get("nested"));
      summary.setWhen(d);
      // a[0] carries only a name, so its null when comes out as <nwhen/> and its unset id as 0.
      return new Item[] {summary, a[0], o};
    }
    public long count(int n, long m) { return n + m; }
    public int[] twice(int[] values) { return new int[] {2 * values[0], 2 * values[1]}; }
    /**
     * A d parameter is converted to the declared java.sql type: the same text gives 2026-12-17 as
     * a Date and 2026-12-17 10:20:30.0 as a Timestamp.
     */
    public String sql(java.sql.Date d, java.sql.Timestamp t) { return d + " " + t; }
    public void fail() throws UOSServiceException {
      throw new UOSServiceException(new UOSServiceError(UOSServiceError.BUSIOBJ_EXE_ERROR));
    }
  }

  static String call(String service, String method, String params) {
    // The params are inserted unescaped, so they must already be XML; the first '>' is the end of
    // the Call start tag.
    return "<Call serviceName=\"" + service + "\" name=\"" + method + "\">" + params + "</Call>";
  }

  /** Compiles one class from its source into folder. */
  static void compile(File folder, String className, String source) throws Exception {
    // A fresh folder per call, with the file named after the simple class name, because javac
    // requires a public class to live in a file of that name.
    File file = new File(Files.createTempDirectory("src").toFile(), className.substring(className.lastIndexOf('.') + 1) + ".java");
    Files.write(file.toPath(), source.getBytes("UTF-8"));
    // Needs a JDK, since getSystemJavaCompiler gives null without one; a result of 0 means
    // success, and -d writes the class under its package folders inside folder.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", folder.getPath(), file.getPath()));
  }

  @After
  public void reset() {
    ExecutionDelegate.singleton().setHotDeploy_Flag(false);
    ExecutionDelegate.singleton().setBuizClass_Path("");
    ExecutionDelegate.singleton().setBuizzipPath("");
  }

  @Test
  public void executeDecodesEveryTypeAndEncodesTheResult() throws Exception {
    // Child element names start with a type letter followed by the property name: sname is String
    // name, iid int id, dwhen Date when, aitems an array, oItem an element of class Item.
    String xml = call(SERVICE, "echo", "<Param type=\"i\">1</Param><Param type=\"l\">2</Param>"
        + "<Param type=\"f\">1.5</Param><Param type=\"u\">2.5</Param><Param type=\"b\">true</Param>"
        + "<Param type=\"s\">text</Param><Param type=\"d\">2026-12-17 10:20:30</Param>"
        + "<Param type=\"a\"><oItem><sname>first</sname></oItem></Param>"
        + "<Param type=\"o\"><sname>bean</sname><iid>7</iid><dwhen>2026-01-02 03:04:05</dwhen></Param>"
        + "<Param type=\"o\"><sk>v</sk><aitems><iItem>3</iItem></aitems><onested><sx>y</sx></onested></Param><Param type=\"n\"/>");
    // The answer declares GBK even though UTF-8 is passed here; dates are written in the
    // yyyy-MM-dd HH:mm:ss form they were read in.
    assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?>\n<Output type=\"a\">"
        + "<oItem><sname>1 2 1.5 2.5 true text v null 3 {x=y}</sname><dwhen>2026-12-17 10:20:30</dwhen><iid>0</iid></oItem>"
        + "<oItem><sname>first</sname><nwhen/><iid>0</iid></oItem>"
        + "<oItem><sname>bean</sname><dwhen>2026-01-02 03:04:05</dwhen><iid>7</iid></oItem></Output>",
        ExecutionDelegate.singleton().execute(xml, "UTF-8").trim());
    // With a null encoding; split takes the line after the XML declaration, and 2 + 3 comes back
    // as 5 under the long code l.
    assertEquals("<Output type=\"l\">5</Output>", ExecutionDelegate.singleton().execute(
        call(SERVICE, "count", "<Param type=\"i\">2</Param><Param type=\"l\">3</Param>"), null).split("\n")[1]);
    assertEquals("<Output type=\"a\"><iItem>2</iItem><iItem>4</iItem></Output>", ExecutionDelegate.singleton().execute(
        call(SERVICE, "twice", "<Param type=\"a\"><iItem>1</iItem><iItem>2</iItem></Param>"), null).split("\n")[1]);
    assertEquals("<Output type=\"s\">2026-12-17 2026-12-17 10:20:30.0</Output>", ExecutionDelegate.singleton().execute(
        call(SERVICE, "sql", "<Param type=\"d\">2026-12-17 10:20:30</Param><Param type=\"d\">2026-12-17 10:20:30</Param>"), null).split("\n")[1]);
  }

  @Test
  public void executeObjectReturnsTheResultItself() throws Exception {
    // executeObject returns the method's own result, the boxed long, without any XML.
    assertEquals(Long.valueOf(5), ExecutionDelegate.singleton().executeObject(
        call(SERVICE, "count", "<Param type=\"i\">2</Param><Param type=\"l\">3</Param>"), null));
  }

  @Test
  public void failuresEndInSystemException() {
    // An unknown class, an unknown method, and text that is not a number for an int and for a
    // long.
    String[] calls = {call("no.Such", "x", ""), call(SERVICE, "missing", ""),
        call(SERVICE, "count", "<Param type=\"i\">x</Param><Param type=\"l\">1</Param>"),
        call(SERVICE, "count", "<Param type=\"i\">1</Param><Param type=\"l\">y</Param>")};
    for (int i = 0; i < calls.length; i++) {
      try {
        ExecutionDelegate.singleton().execute(calls[i], null);
        fail(calls[i]);
      }
      catch (Exception ex) {
        // Compares exact classes, so a subclass such as XMLDocException would fail this check.
        assertEquals(calls[i], SystemException.class, ex.getClass());
      }
    }
  }

  @Test
  public void businessExceptionReachesTheCaller() throws Exception {
    // Runs the same failing call through both entry points, execute on the first pass and
    // executeObject on the second.
    for (int i = 0; i < 2; i++) {
      try {
        if (i == 0)
          ExecutionDelegate.singleton().execute(call(SERVICE, "fail", ""), null);
        else
          ExecutionDelegate.singleton().executeObject(call(SERVICE, "fail", ""), null);
        fail();
      }
      catch (UOSServiceException ex) {
        // The texts come from UOSServiceError for BUSIOBJ_EXE_ERROR, which shows the caller gets
        // the business exception itself rather than a wrapper.
        assertEquals("The business object failed while executing.", ex.getError().getErrorMessage());
        assertEquals("Check the business method's parameters and its log.", ex.getError().getErrorResolve());
      }
    }
  }

  @Test
  public void hotDeployLoadsTheChangedClass() throws Exception {
    File folder = Files.createTempDirectory("classes").toFile();
    // The path ends with a separator, so it is used as a folder prefix.
    ExecutionDelegate.singleton().setBuizClass_Path(folder.getPath() + File.separator);
    ExecutionDelegate.singleton().setHotDeploy_Flag(true);
    String source = "package hot; public class Greeter { public String hello() { return \"%s\"; } }";
    compile(folder, "hot.Greeter", String.format(source, "one"));
    assertTrue(ExecutionDelegate.singleton().execute(call("hot.Greeter", "hello", ""), null).endsWith(">one</Output>"));
    compile(folder, "hot.Greeter", String.format(source, "two"));
    // The class recompiled with the same name now answers two, so with hot deploy on the delegate
    // does not reuse the class it loaded first.
    assertTrue(ExecutionDelegate.singleton().execute(call("hot.Greeter", "hello", ""), null).endsWith(">two</Output>"));
  }

  @Test
  public void classesAndResourcesLoadFromJars() throws Exception {
    File classes = Files.createTempDirectory("zipped").toFile();
    compile(classes, "zipped.Zipped", "package zipped; public class Zipped { public String hi() { return \"hi\"; } }");
    File lib = Files.createTempDirectory("lib").toFile();
    JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "biz.jar")));
    jar.putNextEntry(new ZipEntry("zipped/Zipped.class"));
    jar.write(Files.readAllBytes(new File(classes, "zipped/Zipped.class").toPath()));
    jar.putNextEntry(new ZipEntry("zipped/note.txt"));
    jar.write("beside".getBytes("UTF-8"));
    jar.close();
    // Points at the folder holding biz.jar, not at the jar itself.
    ExecutionDelegate.singleton().setBuizzipPath(lib.getPath());

    Class clazz = ExecutionSerializer.singleton().findDestClass("zipped.Zipped");
    // Loaded by FileClassLoader even with hot deploy off, because reset has left the flag false.
    assertSame(FileClassLoader.class, clazz.getClassLoader().getClass());
    // The resource stored beside the class in the jar is read through that same loader.
    InputStream in = clazz.getClassLoader().getResource("zipped/note.txt").openStream();
    assertEquals("beside", new String(in.readAllBytes(), "UTF-8"));
    in.close();
    ExecutionDelegate.singleton().setHotDeploy_Flag(true);
    assertTrue(ExecutionDelegate.singleton().execute(call("zipped.Zipped", "hi", ""), null).endsWith(">hi</Output>"));
    // Turning hot deploy on still loads the class from the jar through FileClassLoader.
    assertSame(FileClassLoader.class, ExecutionSerializer.singleton().findDestClass("zipped.Zipped").getClassLoader().getClass());
  }

  @Test
  public void mainsRunAndEnd() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures standard output so the printed text can be checked; finally restores it even if a
    // main throws.
    System.setOut(new PrintStream(printed));
    try {
      ExecutionSerializer.main(new String[0]);
      ExecutionDelegate.main(new String[0]);
    }
    finally {
      System.setOut(out);
    }
    // Only ExecutionSerializer.main prints anything, namely its class name; ExecutionDelegate.main
    // must run and return without printing.
    assertEquals("com.welvitor.runtime.ExecutionSerializer", printed.toString().trim());
  }
}
