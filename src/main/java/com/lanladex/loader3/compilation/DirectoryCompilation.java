/*
 * Keeps each version of a compilation as a directory tree under Program<id>, with the current
 * number in a version file beside them. getVersion reads that file on every call, so resources and
 * writes act on the version it names at that moment. A write builds the new tree in <version>.tmp
 * from the kept files and the new items, moves it into place, then records the number.
 */
package com.lanladex.loader3.compilation;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.ResourceItem;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A compilation in a directory: each version in {@code <basepath>/Program<id>/<version>/}, the
 * current version number in the file {@code version} beside them. No such file means version 0,
 * nothing installed.
 */
public final class DirectoryCompilation implements IWritableCompilation {

  private final byte compilationId;
  private final Path dir;
  private final Path versionFile;

  public DirectoryCompilation(File basePath, byte compilationId) {
    this.compilationId = compilationId;
    this.dir = new File(basePath, "Program" + compilationId).toPath();
    this.versionFile = dir.resolve("version");
  }

  @Override
  public byte getCompilationId() {
    return compilationId;
  }

  public int getVersion() {
    try {
      // The content is trimmed so a trailing newline does not break parseInt; non-numeric content
      // throws NumberFormatException.
      return Files.exists(versionFile) ? Integer.parseInt(Files.readString(versionFile).trim()) : 0;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public ICompilationResources getCompilationResources() {
    // The returned view stays bound to the version current at this call; a later write does not
    // move it.
    return new Resources(dir.resolve(Integer.toString(getVersion())));
  }

  @Override
  public void writeCompilation(ICompilationResources base, Set<String> changedPaths, Collection<IResourceItem> items,
                               int version) throws IOException {
    Path current = dir.resolve(Integer.toString(getVersion()));
    Path target = dir.resolve(Integer.toString(version));
    Path temp = dir.resolve(version + ".tmp");
    // Clearing a leftover temp tree first keeps files of an interrupted earlier write out of the
    // new version.
    delete(temp);
    if (Files.isDirectory(current)) {
      for (String path : list(current)) {
        // Each unchanged file is copied by reading it through base; a null changedPaths keeps
        // every file, and a path base cannot supply is dropped.
        IResourceItem item = changedPaths != null && changedPaths.contains(path) ? null : base.getResource(path);
        if (item != null) {
          write(temp, item);
        }
      }
    }
    // Written after the kept files, so an item whose path was also kept overwrites that copy.
    for (IResourceItem item : items) {
      write(temp, item);
    }
    Files.createDirectories(temp);
    delete(target);
    Files.move(temp, target);
    // Written last, so a failure before this point leaves the previous version current.
    Files.writeString(versionFile, Integer.toString(version));
  }

  private static void write(Path root, IResourceItem item) throws IOException {
    Path file = root.resolve(item.getPath());
    Files.createDirectories(file.getParent());
    Files.write(file, item.getData());
    // Restores the item's timestamp, which getResource later reports through lastModified.
    file.toFile().setLastModified(item.getTimestamp());
  }

  /** The paths of the files below root, with '/' between names. */
  private static List<String> list(Path root) throws IOException {
    try (Stream<Path> files = Files.walk(root)) {
      return files.filter(Files::isRegularFile)
        .map(f -> root.relativize(f).toString().replace(File.separatorChar, '/')).collect(Collectors.toList());
    }
  }

  private static void delete(Path root) throws IOException {
    if (Files.exists(root)) {
      try (Stream<Path> files = Files.walk(root)) {
        // Reverse order lists children before their parents, so each directory is empty when
        // deleted.
        for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
          Files.delete(f);
        }
      }
    }
  }

  /**
   * The files of one version.
   */
  private final class Resources implements ICompilationResources {

    private final Path root;

    Resources(Path root) {
      this.root = root;
    }

    @Override
    public IResourceItem getResource(String path) {
      File file = root.resolve(path).toFile();
      try {
        return file.isFile() ? new ResourceItem(path, Files.readAllBytes(file.toPath()), file.lastModified()) : null;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    /**
     * Drops the file and the record of the current version, so that the next start fetches the
     * whole compilation again.
     */
    @Override
    public void notifyResourceDamaged(String path) {
      try {
        Files.deleteIfExists(root.resolve(path));
        Files.deleteIfExists(versionFile);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
