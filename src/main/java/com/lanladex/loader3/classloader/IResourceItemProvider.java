package com.lanladex.loader3.classloader;

import java.util.jar.Manifest;

public interface IResourceItemProvider {

  /** The resource at this path ("a/b/C.class"), or null. */
  IResourceItem getResource(String path);

  /** The manifest of the compilation's packages, or null. */
  Manifest getManifest();

  /** The resource at this path could not be used. */
  void notifyResourceDamaged(String path);
}
