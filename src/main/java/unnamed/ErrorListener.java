package unnamed;

/**
 * Another name of ResponseHandler.
 */
public interface ErrorListener extends ResponseHandler {
}
