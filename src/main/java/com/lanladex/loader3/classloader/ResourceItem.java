/*
 * Holds a resource's path, bytes and timestamp as given; getData returns the very array the
 * constructor received, so callers share it.
 */
package com.lanladex.loader3.classloader;

public final class ResourceItem implements IResourceItem {

  private final String path;
  private final byte[] data;
  private final long timestamp;

  public ResourceItem(String path, byte[] data, long timestamp) {
    this.path = path;
    this.data = data;
    this.timestamp = timestamp;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public byte[] getData() {
    return data;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }
}
