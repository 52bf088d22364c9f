package com.lanladex.loader3.compilation;

import com.lanladex.loader3.classloader.IResourceItem;

/**
 * The resources of one version of a compilation.
 */
public interface ICompilationResources {

  /** The resource at this path, or null. */
  IResourceItem getResource(String path);

  /** The resource at this path could not be used: it must be fetched again. */
  void notifyResourceDamaged(String path);
}
