/*
 * Describes a compilation whose classes come from a RemoteItemProvider. It holds an id, a version
 * and a base path, builds class loaders that fetch resources through the provider, and defers
 * resource sets and diagnostics to the provider. Its values never change after construction.
 */
package unnamed;

import com.lanladex.loader3.classloader.LanladexClassLoader;
import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.IUpdatableCompilation;

import java.io.File;

public final class RemoteCompilation implements IUpdatableCompilation {

   private final RemoteItemProvider provider;

   private final byte compilationId;

   private final int version;

   private final File basePath;

   public RemoteCompilation(byte compilationId, int version, RemoteItemProvider provider, File basePath) {
      this.compilationId = compilationId;
      this.version = version;
      this.provider = provider;
      this.basePath = basePath;
   }

   @Override
   public final byte getCompilationId() {
      return this.compilationId;
   }

   public final int getVersion() {
      return this.version;
   }

   public final boolean isObfuscated() {
      return false;
   }

   @Override
   public final boolean isResolved() {
      return true;
   }

   public final ClassLoader createClassLoader(ClassLoader parent) {
      // The library directory combines id and version, so id 3 and version 120 give
      // Program3/lib.120 under the base path.
      File libPath = new File(this.basePath, "Program" + this.compilationId + "/lib." + this.version);
      return new LanladexClassLoader(parent, this.provider, libPath);
   }

   @Override
   public final ICompilationResources getCompilationResources() {
      // The provider returns its updated resources once a new version has been written, and the
      // base ones before that.
      return this.provider.getResources();
   }

   public final void diagnostics(StringBuilder sb) {
      sb.append("  Remote Compilation\n");
      sb.append("    Compilation: ");
      sb.append(this.getCompilationId());
      sb.append("\n    Build number: ");
      sb.append(this.getVersion());
      sb.append("\n    Base path: ");
      sb.append(this.basePath);
      sb.append("\n");
      this.provider.diagnostics(sb);
   }
}
