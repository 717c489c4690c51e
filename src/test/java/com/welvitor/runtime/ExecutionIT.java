/*
 * Integration tests against a running server, reached both by HTTP POST to /runtime/execute and by
 * a remote EJB client. They check answers and error statuses, commit and rollback of
 * userTransaction calls through Probe, the remote setters and getters, and hot deploy as seen over
 * HTTP. The server keeps its delegate state between tests, so reset clears it over the remote
 * interface.
 */
package com.welvitor.runtime;

import static com.welvitor.runtime.ExecutionDelegateTest.call;
import static com.welvitor.runtime.ExecutionDelegateTest.compile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitor.exception.UOSServiceError;
import com.welvitor.exception.UOSServiceException;
import com.welvitor.runtime.ejb.ExecutionFactoryHome;
import com.welvitor.runtime.ejb.ExecutionFactoryRemote;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

import org.junit.After;
import org.junit.Test;

/** Runs against the server that `mvn verify` starts, in whichever tier its arguments choose. */
public class ExecutionIT
{
  private static final String SERVER = "http://127.0.0.1:8080";

  /** A business class that records how the transaction it runs in ends. */
  public static class Probe {
    public String commit() throws NamingException { watch(); return "done"; }
    public String fail() throws Exception { watch(); throw new UOSServiceException(new UOSServiceError(UOSServiceError.BUSIOBJ_EXE_ERROR)); }
    public String status() { return System.getProperty("probe.status"); }
    private void watch() throws NamingException {
      TransactionSynchronizationRegistry registry =
          (TransactionSynchronizationRegistry)new InitialContext().lookup("java:comp/TransactionSynchronizationRegistry");
      registry.registerInterposedSynchronization(new Synchronization() {
        public void beforeCompletion() { }
        public void afterCompletion(int status) { System.setProperty("probe.status", String.valueOf(status)); }
      });
    }
  }

  static String post(String body, int status) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)new URL(SERVER + "/runtime/execute").openConnection();
    connection.setDoOutput(true);
    OutputStream out = connection.getOutputStream();
    out.write(body.getBytes("UTF-8"));
    out.close();
    // The body serves as the assertion message, so a wrong status shows which call caused it.
    assertEquals(body, status, connection.getResponseCode());
    // HttpURLConnection throws from getInputStream on error statuses, so the error page has to be
    // read from the error stream.
    InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
    // Decoded as GBK, the encoding the answers declare; ASCII text reads the same either way.
    return new String(in.readAllBytes(), "GBK");
  }

  static ExecutionFactoryRemote remote() throws Exception {
    Properties properties = new Properties();
    properties.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.client.RemoteInitialContextFactory");
    properties.put(Context.PROVIDER_URL, SERVER + "/tomee/ejb");
    // Looks up the home over the OpenEJB remote context factory at the server's /tomee/ejb address
    // and creates a new remote for each call of this method.
    return ((ExecutionFactoryHome)new InitialContext(properties).lookup("ejb/uos/service/ExecutionFactoryEJB")).create();
  }

  @After
  public void reset() throws Exception {
    ExecutionFactoryRemote remote = remote();
    remote.setHotDeploy_Flag(false);
    remote.setBuizClass_Path("");
  }

  @Test
  public void postedCallsAnswerOutputOrAnErrorStatus() throws Exception {
    String concat = call("java.lang.String", "concat", "<Param type=\"s\">world</Param>");
    assertTrue(post(concat, 200).endsWith("<Output type=\"s\">world</Output>"));
    // An unknown method ends in status 500 whose page carries the NoSuchMethodException text.
    assertTrue(post(call("java.lang.String", "nope", ""), 500).contains("NoSuchMethodException: nope"));
    // An empty body is not XML, so the answer is an XML_ERROR with status 500.
    assertTrue(post("", 500).contains("XML_ERROR"));
    // The same call works again after both failures, so an error does not leave the server unable
    // to serve.
    assertTrue(post(concat, 200).endsWith("<Output type=\"s\">world</Output>"));
  }

  @Test
  public void transactionCommitsOrRollsBack() throws Exception {
    ExecutionFactoryRemote remote = remote();
    // The server reads classes from this machine's target/test-classes, so server and tests must
    // share one file system.
    remote.setBuizClass_Path(new File("target/test-classes").getAbsolutePath() + File.separator);
    remote.setHotDeploy_Flag(true);
    String probe = "com.welvitor.runtime.ExecutionIT$Probe";
    // replaceFirst places the attribute in the Call start tag, giving <Call serviceName="..."
    // name="commit" userTransaction="true">.
    post(call(probe, "commit", "").replaceFirst(">", " userTransaction=\"true\">"), 200);
    assertTrue(post(call(probe, "status", ""), 200).endsWith(">" + Status.STATUS_COMMITTED + "</Output>"));
    // The business exception gives status 500 and has to roll the transaction back, which the
    // following status call checks.
    assertTrue(post(call(probe, "fail", "").replaceFirst(">", " userTransaction=\"true\">"), 500).contains("The business object failed"));
    assertTrue(post(call(probe, "status", ""), 200).endsWith(">" + Status.STATUS_ROLLEDBACK + "</Output>"));
  }

  @Test
  public void remoteClientRunsCallsAndHotDeploys() throws Exception {
    ExecutionFactoryRemote remote = remote();
    // executeObject over the remote client returns the plain String, with no XML around it.
    assertEquals("world", remote.executeObject(call("java.lang.String", "concat", "<Param type=\"s\">world</Param>"), null));
    File folder = Files.createTempDirectory("classes").toFile();
    remote.setBuizClass_Path(folder.getPath() + File.separator);
    remote.setHotDeploy_Flag(true);
    // The getters return exactly the values just set on the server.
    assertEquals(folder.getPath() + File.separator, remote.getBuizClass_Path());
    assertTrue(remote.getHotDeploy_Flag());
    String source = "package hot; public class Greeter { public String hello() { return \"%s\"; } }";
    // The folder is a local temporary directory, so this also needs the server to see this
    // machine's files.
    compile(folder, "hot.Greeter", String.format(source, "one"));
    assertTrue(post(call("hot.Greeter", "hello", ""), 200).endsWith(">one</Output>"));
    compile(folder, "hot.Greeter", String.format(source, "two"));
    assertTrue(post(call("hot.Greeter", "hello", ""), 200).endsWith(">two</Output>"));
  }
}
