/*
 * Builds test data on disk and runs the loader's start in this JVM: two compiled versions of a
 * small program, a properties configuration, and a start whose standard output and error are
 * captured and returned with its exit code.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.tools.ToolProvider;

/**
 * Test data: a versions folder of a small program, configurations, and runs of the start.
 */
final class Fixtures {

  /** Version 2 changes Hello, adds Helper and 0.txt to 3.txt (sorted before app/), keeps keep.txt, removes readme.txt. */
  static Path versions(Path root) throws IOException {
    Path versions = root.resolve("versions");
    // getSystemJavaCompiler returns null on a runtime without a compiler, so these fixtures need a
    // JDK.
    compile(versions.resolve("1"), "package app; public class Hello { public static void main(String[] a) { } }");
    // Version 2's main prints its package's implementation version and Helper.NAME, which the
    // tests expect to read "ran 2 helper" after an update.
    compile(versions.resolve("2"), "package app; public class Hello { public static void main(String[] a) {"
      + " System.out.println(\"ran \" + Hello.class.getPackage().getImplementationVersion() + \" \" + Helper.NAME); } }"
      + " class Helper { static String NAME = \"helper\"; }");
    Files.writeString(versions.resolve("1/readme.txt"), "old");
    for (String version : List.of("1", "2")) {
      Files.writeString(versions.resolve(version + "/keep.txt"), "same");
    }
    for (int i = 0; i < 4; i++) {
      Files.writeString(versions.resolve("2/" + i + ".txt"), "data " + i);
    }
    return versions;
  }

  private static void compile(Path out, String source) throws IOException {
    // The source goes to a sibling folder such as versions/1-src, so the version folder receives
    // only the compiled classes under app/.
    Path src = Files.createDirectories(out.resolveSibling(out.getFileName() + "-src")).resolve("Hello.java");
    Files.writeString(src, source);
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.toString()) != 0) {
      throw new IOException("could not compile " + source);
    }
  }

  /** A loader.properties for compilation 1, app.Hello, in dir/install; the lines add or replace options. */
  static Path config(Path dir, String... lines) throws IOException {
    // Defaults come first, so later lines replace a repeated key such as http.useProxy;
    // backslashes in the path become slashes because a properties file treats a backslash as an
    // escape.
    StringBuilder text = new StringBuilder("password=secret\nhttp.useProxy=never\ncompilationid=1\nmainclass=app.Hello\n")
      .append("basepath=").append(dir.resolve("install").toString().replace('\\', '/')).append('\n');
    for (String line : lines) {
      text.append(line).append('\n');
    }
    return Files.writeString(Files.createDirectories(dir).resolve("loader.properties"), text);
  }

  /** Output of one start. */
  record Run(int exitCode, String out, String err) {
  }

  static Run start(Path config) throws InterruptedException {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ByteArrayOutputStream e = new ByteArrayOutputStream();
    // The process-wide streams are swapped for capture and restored in finally even when Main.run
    // throws; output of other threads during the run is captured too.
    System.setOut(new PrintStream(o, true));
    System.setErr(new PrintStream(e, true));
    try {
      return new Run(Main.run(new String[] {config.toString()}), o.toString(), e.toString());
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
  }
}
