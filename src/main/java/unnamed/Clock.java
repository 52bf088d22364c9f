package unnamed;

/**
 * Time source of the session layer. now() is in ms on the same base as currentTimeMillis().
 */
public final class Clock {

  private Clock() {
  }

  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  public static long now() {
    return currentTimeMillis();
  }

  public static long nanoTime() {
    return System.nanoTime();
  }
}
