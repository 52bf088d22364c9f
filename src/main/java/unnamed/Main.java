package unnamed;

import com.lanladex.loader3.compilation.DirectoryCompilation;
import com.lanladex.loader3.configuration.PropertiesConfiguration;
import com.lanladex.updater.IUpdaterListener;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The start: {@code unnamed.Main <loader.properties> [program args]}. Updates the compilation from
 * the configured update servers, runs its main class with the program args, and prints the
 * diagnostics once the update has finished or failed. Exits with 1 on a failure.
 * <p>
 * Besides the updater's options, the configuration names the compilation: {@code basepath},
 * {@code compilationid} and {@code mainclass}.
 */
public final class Main {

  /** The updater's protocol version, sent with the start of the update. */
  static final int PROTOCOL_VERSION = 3;

  private Main() {
  }

  public static void main(String[] args) throws InterruptedException {
    if (args.length < 1) {
      System.err.println("usage: unnamed.Main <loader.properties> [program args]");
      System.exit(2);
    }
    System.exit(run(args));
  }

  static int run(String[] args) throws InterruptedException {
    Listener listener = new Listener();
    RemoteItemProvider provider = null;
    RemoteCompilation remote = null;
    Throwable failure = null;
    try {
      PropertiesConfiguration configuration = new PropertiesConfiguration(new File(args[0]));
      File basePath = new File(configuration.getOption("basepath"));
      DirectoryCompilation compilation = new DirectoryCompilation(basePath,
        Byte.parseByte(configuration.getOption("compilationid")));
      provider = new RemoteItemProvider(compilation.getCompilationResources(), compilation, configuration,
        new ApplicationInfo(configuration), listener, PROTOCOL_VERSION);
      remote = new RemoteCompilation(compilation.getCompilationId(), provider.startUpdate(compilation.getVersion()),
        provider, basePath);
      Class<?> mainClass = remote.createClassLoader(Main.class.getClassLoader())
        .loadClass(configuration.getOption("mainclass"));
      mainClass.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    } catch (InvocationTargetException e) {
      failure = e.getCause();
    } catch (Exception | LinkageError e) {
      failure = e;
    }
    if (remote != null) {
      Throwable updateFailure = listener.await();
      failure = failure != null ? failure : updateFailure;
    }
    StringBuilder sb = new StringBuilder("Diagnostics\n");
    if (remote != null) {
      remote.diagnostics(sb);
    } else if (provider != null) {
      provider.diagnostics(sb);
    }
    System.out.print(sb);
    if (failure == null) {
      return 0;
    }
    System.err.println("Error: " + failure.getMessage());
    for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) {
      System.err.println("  caused by " + cause);
    }
    return 1;
  }

  /**
   * Prints the progress, and keeps the first result of the update.
   */
  private static final class Listener implements IUpdaterListener {

    private final CountDownLatch finished = new CountDownLatch(1);
    private Throwable error;

    @Override
    public synchronized void updateFinished(Throwable error) {
      if (finished.getCount() > 0) {
        this.error = error;
        System.out.println(error == null ? "Update finished" : "Update failed");
        finished.countDown();
      }
    }

    @Override
    public void progress(int done, int total) {
      System.out.println("Progress " + done + "/" + total);
    }

    Throwable await() throws InterruptedException {
      finished.await();
      return error;
    }
  }
}
