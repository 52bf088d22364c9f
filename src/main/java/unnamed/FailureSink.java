/*
 * Declares a single operation that receives a failure as a Throwable.
 */
package unnamed;

public interface FailureSink {

  void fail(Throwable e);
}
