package com.lanladex.updater;

/**
 * The server no longer serves this updater's protocol version.
 */
public class UpdaterTooOldException extends Exception {

  public UpdaterTooOldException(String message) {
    super(message);
  }
}
