package com.lanladex.loader3.compilation;

import com.lanladex.loader3.classloader.IResourceItem;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A compilation stored on disk, to which a new version can be written.
 */
public interface IWritableCompilation {

  byte getCompilationId();

  /**
   * Writes a version and makes it the current one: the base's resources, less the changed paths,
   * and the updated items.
   * @param changedPaths the paths of base that are replaced or removed
   */
  void writeCompilation(ICompilationResources base, Set<String> changedPaths, Collection<IResourceItem> items,
                        int version) throws IOException;

  /** The resources of the current version. */
  ICompilationResources getCompilationResources();
}
