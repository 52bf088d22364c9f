package com.lanladex.loader3.classloader;

public interface IResourceItem {

  String getPath();

  byte[] getData();

  /** Modification time in ms. */
  long getTimestamp();
}
