package unnamed;

/**
 * Logger of the loader. Messages take {} placeholders; hands on to SLF4J.
 */
public final class Logger {

  private final org.slf4j.Logger target;

  Logger(org.slf4j.Logger target) {
    this.target = target;
  }

  public void debug(String msg, Object... args) {
    target.debug(msg, args);
  }

  public void info(String msg, Object... args) {
    target.info(msg, args);
  }

  public void warn(String msg, Object... args) {
    target.warn(msg, args);
  }

  public void error(String msg, Object... args) {
    target.error(msg, args);
  }
}
