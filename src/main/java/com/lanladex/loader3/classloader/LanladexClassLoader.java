/*
 * Defines classes from bytes fetched through an IResourceItemProvider, and resolves native
 * libraries to files in one folder. The inherited loadClass asks the parent loader first, so
 * findClass only sees classes the parent cannot supply.
 */
package com.lanladex.loader3.classloader;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Loads the classes of a compilation from its resource provider, and native libraries from its
 * library folder.
 */
public final class LanladexClassLoader extends ClassLoader {

  private final IResourceItemProvider provider;
  private final File libPath;

  public LanladexClassLoader(ClassLoader parent, IResourceItemProvider provider, File libPath) {
    super(parent);
    this.provider = provider;
    this.libPath = libPath;
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    String path = name.replace('.', '/') + ".class";
    IResourceItem item = provider.getResource(path);
    if (item == null) {
      throw new ClassNotFoundException(name);
    }
    int dot = name.lastIndexOf('.');
    // Each package is defined once, when its first class is loaded, with the spec and
    // implementation attributes of the manifest's main attributes; with no manifest, or for a
    // class in the default package, no package is defined here.
    if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
      Manifest manifest = provider.getManifest();
      if (manifest != null) {
        Attributes attr = manifest.getMainAttributes();
        definePackage(name.substring(0, dot), attr.getValue(Attributes.Name.SPECIFICATION_TITLE),
          attr.getValue(Attributes.Name.SPECIFICATION_VERSION), attr.getValue(Attributes.Name.SPECIFICATION_VENDOR),
          attr.getValue(Attributes.Name.IMPLEMENTATION_TITLE), attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION),
          attr.getValue(Attributes.Name.IMPLEMENTATION_VENDOR), null);
      }
    }
    byte[] data = item.getData();
    try {
      return defineClass(name, data, 0, data.length);
    } catch (ClassFormatError e) {
      // A malformed class file is reported to the provider before the error goes on to the caller.
      provider.notifyResourceDamaged(path);
      throw e;
    }
  }

  @Override
  protected String findLibrary(String libname) {
    // mapLibraryName adds the platform's prefix and suffix, e.g. "foo" becomes libfoo.so on Linux;
    // null makes the JVM search its usual library path.
    File lib = new File(libPath, System.mapLibraryName(libname));
    return lib.isFile() ? lib.getAbsolutePath() : null;
  }
}
