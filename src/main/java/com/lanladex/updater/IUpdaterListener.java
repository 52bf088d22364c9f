package com.lanladex.updater;

public interface IUpdaterListener {

  /**
   * @param error null if the update succeeded
   */
  void updateFinished(Throwable error);

  void progress(int done, int total);
}
