/*
 * Runs the loader end to end through Fixtures.start against a local UpdateServer serving version
 * folders built once by Fixtures.versions, then checks the exit code, the output and the files
 * left under install/Program1. Each test gets a fresh directory for config and install and starts
 * its own server, which is closed after the test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start against the update server stand-in: update, run, damaged resources, errors, several servers.
 */
class UpdateTest {

  @TempDir
  static Path data;
  static Path versions;

  @TempDir
  Path dir;
  UpdateServer server;

  @BeforeAll
  static void createVersions() throws IOException {
    versions = Fixtures.versions(data);
  }

  /**
   * Closes whichever server the test last assigned, so every test must assign one, and a test that
   * starts a second server closes the first itself.
   */
  @AfterEach
  void stopServer() throws IOException {
    server.close();
  }

  /**
   * Port 0 picks a free port and pause is the milliseconds before each streamed file. The
   * updateserver line comes first, so extra lines follow it, even another updateserver.
   */
  private Path serve(int minimumProtocol, long pause, String... lines) throws IOException {
    server = new UpdateServer(0, "secret", versions, minimumProtocol, pause);
    String[] all = Stream.concat(Stream.of("updateserver=127.0.0.1:" + server.getPort()), Stream.of(lines))
      .toArray(String[]::new);
    return Fixtures.config(dir, all);
  }

  private void installVersion1() throws IOException {
    Path program = Files.createDirectories(dir.resolve("install/Program1"));
    try (Stream<Path> files = Files.walk(versions.resolve("1"))) {
      // Iterating through the stream's iterator lets Files.copy throw IOException from the loop
      // body, which a forEach lambda could not.
      for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        Path target = program.resolve("1").resolve(versions.resolve("1").relativize(f));
        Files.createDirectories(target.getParent());
        Files.copy(f, target);
      }
    }
    // The tests read this version file back to see whether an update was written.
    Files.writeString(program.resolve("version"), "1");
  }

  private Path installed(String path) {
    return dir.resolve("install/Program1").resolve(path);
  }

  @Test
  void updatesFromVersion1To2AndRunsIt() throws Exception {
    Path config = serve(1, 0);
    installVersion1();
    Fixtures.Run run = Fixtures.start(config);
    assertEquals(0, run.exitCode(), run.err());
    // The count is 6/6 rather than the 7/7 of a fresh install, because the server streams only
    // files missing from or differing in version 1.
    assertTrue(run.out().contains("Progress 6/6\n"), run.out());
    assertTrue(run.out().contains("Update finished"), run.out());
    assertTrue(run.out().contains("ran 2 helper"), run.out());
    assertEquals("2", Files.readString(installed("version")));
    assertTrue(Files.exists(installed("2/app/Helper.class")));
    assertEquals("same", Files.readString(installed("2/keep.txt")));
    assertEquals("data 3", Files.readString(installed("2/3.txt")));
    assertFalse(Files.exists(installed("2/readme.txt")));

    // Local and remote are now both version 2, so the server finds no changed file and no progress
    // is printed.
    run = Fixtures.start(config);
    assertEquals(0, run.exitCode(), run.err());
    assertFalse(run.out().contains("Progress"), run.out());
    assertTrue(run.out().contains("ran 2 helper"), run.out());
  }

  @Test
  void writeUpdateFalseWritesNothing() throws Exception {
    Path config = serve(1, 0, "writeupdate=false");
    installVersion1();
    Fixtures.Run run = Fixtures.start(config);
    assertEquals(0, run.exitCode(), run.err());
    assertTrue(run.out().contains("ran 2 helper"), run.out());
    // Version 2 ran from the stream only, with nothing saved.
    assertEquals("1", Files.readString(installed("version")));
    assertFalse(Files.exists(installed("2")));
  }

  @Test
  void classNotPresentLocallyIsFetchedWhileTheStreamIsOpen() throws Exception {
    // Hello and Helper come last in the stream; asked for, they come first
    Fixtures.Run run = Fixtures.start(serve(1, 200));
    assertEquals(0, run.exitCode(), run.err());
    // With 200 ms before each file, Helper ran before the fourth of seven files arrived, so the
    // server's queue moved the requested classes forward.
    assertTrue(run.out().indexOf("ran 2 helper") < run.out().indexOf("Progress 4/7"), run.out());
    assertEquals("2", Files.readString(installed("version")));
  }

  @Test
  void damagedClassIsReportedAndFetchedAgain() throws Exception {
    Path config = serve(1, 0);
    assertEquals(0, Fixtures.start(config).exitCode());
    Files.write(installed("2/app/Hello.class"), new byte[] {1, 2, 3});

    // The server compares its own version folders, not the installed files, so it sends nothing
    // and the loader reads the damaged class.
    Fixtures.Run run = Fixtures.start(config);
    assertEquals(1, run.exitCode());
    assertTrue(run.err().contains("Truncated class file"), run.err());
    // The version file is deleted, so the next start fetches everything, as on a fresh install.
    assertFalse(Files.exists(installed("version")));

    run = Fixtures.start(config);
    assertEquals(0, run.exitCode(), run.err());
    assertTrue(run.out().contains("Progress 7/7\n"), run.out());
    assertTrue(run.out().contains("ran 2 helper"), run.out());
  }

  @Test
  void errorsAreReportedWithNonZeroExit() throws Exception {
    Fixtures.Run run = Fixtures.start(serve(1, 0, "updateserver=127.0.0.1:1"));
    assertEquals(1, run.exitCode());
    assertTrue(run.err().contains("Could not connect to update server at 127.0.0.1:1"), run.err());

    // Same server with a wrong password: its handshake fails, and it answers the next packet with
    // a reset saying "handshake failed".
    run = Fixtures.start(Fixtures.config(dir, "updateserver=127.0.0.1:" + server.getPort(), "password=wrong"));
    assertEquals(1, run.exitCode());
    assertTrue(run.err().contains("handshake failed"), run.err());
    // Closed here because serve replaces the field, and AfterEach closes only the last server.
    server.close();

    // The expected text assumes Main.PROTOCOL_VERSION is 3.
    run = Fixtures.start(serve(Main.PROTOCOL_VERSION + 1, 0));
    assertEquals(1, run.exitCode());
    assertTrue(run.err().contains("updater version 3 is too old, minimum required is 4"), run.err());
  }

  @Test
  void firstServerThatConnectsIsUsed() throws Exception {
    // The server is built directly so the config can list the unreachable port 1 before it, which
    // makes the loader fall back to the second address.
    server = new UpdateServer(0, "secret", versions, 1, 0);
    Fixtures.Run run = Fixtures.start(Fixtures.config(dir, "updateserver=127.0.0.1:1,127.0.0.1:" + server.getPort()));
    assertEquals(0, run.exitCode(), run.err());
    assertTrue(run.out().contains("ran 2 helper"), run.out());
  }
}
