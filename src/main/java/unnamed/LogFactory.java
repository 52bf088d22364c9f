package unnamed;

import org.slf4j.LoggerFactory;

public final class LogFactory {

  private LogFactory() {
  }

  public static Logger getLogger(Class<?> type) {
    return new Logger(LoggerFactory.getLogger(type));
  }
}
