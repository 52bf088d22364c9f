/*
 * Runs full updates through a local tinyproxy while an iptables rule resets direct loopback
 * connections to the update server from every user but the proxy's, so a finished update shows its
 * traffic went through the proxy. Each test gets a fresh server, rule and proxy, removed
 * afterwards, while the versions folder is built once for the class. Without the proxy binary or
 * the right to insert the rule, the tests are skipped rather than failed.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update through Debian's tinyproxy on 127.0.0.1, while a firewall rule (iptables, owner match) keeps
 * all but the proxy's user from reaching the update server directly. Needs root, tinyproxy and iptables,
 * which .ci/run installs.
 */
class ProxyTest {

  @TempDir
  static Path data;
  static Path versions;

  @TempDir
  Path dir;
  UpdateServer server;
  Process proxy;
  int proxyPort;
  List<String> rule;

  @BeforeAll
  static void createVersions() throws IOException {
    versions = Fixtures.versions(data);
  }

  /**
   * Returns the exit code, or -1 when the command can't be started at all, so a missing iptables
   * leads to a skip in the assumption below rather than an error.
   */
  private static int run(List<String> command) throws IOException, InterruptedException {
    try {
      return new ProcessBuilder(command).inheritIO().start().waitFor();
    } catch (IOException e) {
      return -1;
    }
  }

  @BeforeEach
  void startProxy() throws Exception {
    server = new UpdateServer(0, "secret", versions, 1, 0);
    // The same argument list serves insertion with -I and deletion with -D, so the teardown
    // removes exactly this rule.
    rule = List.of("OUTPUT", "-o", "lo", "-p", "tcp", "-d", "127.0.0.1", "--dport", Integer.toString(server.getPort()),
      "-m", "owner", "!", "--uid-owner", "tinyproxy", "-j", "REJECT", "--reject-with", "tcp-reset");
    List<String> insert = new ArrayList<>(List.of("iptables", "-I"));
    insert.addAll(rule);
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/tinyproxy")) && run(insert) == 0, "needs root, iptables, tinyproxy");
    // Binding port 0 yields a free local port, released again at once for tinyproxy to listen on.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      proxyPort = free.getLocalPort();
    }
    // BasicAuth makes the proxy demand the user and password the tests configure, and LogLevel
    // Connect writes the CONNECT lines the first test looks for.
    Path conf = Files.writeString(dir.resolve("tinyproxy.conf"), "User tinyproxy\nGroup tinyproxy\nPort " + proxyPort
      + "\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 60\nLogLevel Connect\nBasicAuth loader pw\n");
    proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true)
      .redirectOutput(dir.resolve("proxy.log").toFile()).start();
    // Probes up to 50 times, 100 ms apart, about 5 s in all, until the proxy accepts; if it never
    // does the test is skipped.
    for (int i = 0; ; i++) {
      try (Socket probe = new Socket("127.0.0.1", proxyPort)) {
        break;
      } catch (IOException e) {
        assumeTrue(i < 50, "tinyproxy did not start");
        Thread.sleep(100);
      }
    }
  }

  @AfterEach
  void stopProxy() throws Exception {
    // The rule is deleted and the proxy stopped only when a proxy process was started; the server
    // is closed in every case.
    if (proxy != null) {
      List<String> delete = new ArrayList<>(List.of("iptables", "-D"));
      delete.addAll(rule);
      run(delete);
      proxy.destroy();
    }
    server.close();
  }

  /** The start in a process of its own, with the proxy in its environment. */
  private Fixtures.Run startWithEnvironmentProxy(String password) throws Exception {
    // No proxy host is configured here, so the proxy can only be found through the http_proxy and
    // https_proxy variables set below, while user and password still come from the configuration.
    Path config = Fixtures.config(dir, "updateserver=127.0.0.1:" + server.getPort(), "http.useProxy=false",
      "http.proxyUser=loader", "http.proxyPassword=" + password);
    // A child JVM with the same class path is needed because the running JVM's environment
    // variables cannot be changed; its output and error go to files read after it exits.
    ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-cp", System.getProperty("java.class.path"), "unnamed.Main", config.toString())
      .redirectOutput(dir.resolve("out").toFile()).redirectError(dir.resolve("err").toFile());
    builder.environment().put("http_proxy", "http://127.0.0.1:" + proxyPort);
    builder.environment().put("https_proxy", "http://127.0.0.1:" + proxyPort);
    int exitCode = builder.start().waitFor();
    return new Fixtures.Run(exitCode, Files.readString(dir.resolve("out")), Files.readString(dir.resolve("err")));
  }

  @Test
  void configuredProxyWithUserAndPassword() throws Exception {
    Fixtures.Run run = Fixtures.start(Fixtures.config(dir, "updateserver=127.0.0.1:" + server.getPort(),
      "http.useProxy=true", "http.proxyHost=127.0.0.1", "http.proxyPort=" + proxyPort, "http.proxyUser=loader",
      "http.proxyPassword=pw"));
    assertEquals(0, run.exitCode(), run.err());
    assertTrue(run.out().contains("ran 2 helper"), run.out());
    // The proxy log must show a CONNECT to the server's port, proving the update used the tunnel.
    assertTrue(Files.readString(dir.resolve("proxy.log")).contains("CONNECT 127.0.0.1:" + server.getPort()));
  }

  @Test
  void lookUpFindsTheProxyOfTheEnvironment() throws Exception {
    Fixtures.Run run = startWithEnvironmentProxy("pw");
    assertEquals(0, run.exitCode(), run.err());
    assertTrue(run.out().contains("ran 2 helper"), run.out());
  }

  @Test
  void lookUpWithWrongUserFailsWithProxyUnavailable() throws Exception {
    Fixtures.Run run = startWithEnvironmentProxy("wrong");
    // A wrong password makes the proxy refuse, and the start ends with exit code 1 and the cause
    // on its error output.
    assertEquals(1, run.exitCode());
    assertTrue(run.err().contains("Could not connect to update server at 127.0.0.1:" + server.getPort()
      + "\n  caused by unnamed.ProxyUnavailableException"), run.err());
  }
}
