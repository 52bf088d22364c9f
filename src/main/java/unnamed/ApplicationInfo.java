/*
 * Supplies the loader's application settings from the configuration given at construction: the
 * update server list, password, whether updates are written, whether this is a server compilation,
 * and named properties, which saveProperty writes back through the same configuration. The server
 * list is fixed when the object is built, while the other options are looked up on every call. The
 * remaining members return fixed values and read no state.
 */
package unnamed;

import com.lanladex.loader2.service.ESystem;
import com.lanladex.loader2.service.IApplicationInfo;
import com.lanladex.loader2.service.IUpdater;
import com.lanladex.loader3.configuration.ILoaderConfiguration;

import java.io.File;

public final class ApplicationInfo implements IApplicationInfo {

   /**
    * Fallback used when the configuration has no updateserver option; the constructor assigns this
    * same array rather than a copy.
    */
   private static String[] defaultServers = new String[]{"203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4", "update.example", "update2.example", "update3.example", "update4.example"};

   private String[] servers;

   private ILoaderConfiguration configuration;

   public ApplicationInfo(ILoaderConfiguration configuration) {
      this.configuration = configuration;
      String server = this.configuration.getOption("updateserver");
      if (server != null) {
         // Entries are split on commas only, with no trimming, so "a, b" yields "a" and " b"; an
         // empty option yields a single empty entry.
         this.servers = server.split(",");
      } else {
         this.servers = defaultServers;
      }

   }

   public final String[] getServers() {
      return this.servers;
   }

   public final String getPassword() {
      return this.configuration.getOption("password");
   }

   public final boolean isWriteUpdate() {
      String writeUpdate = this.configuration.getOption("writeupdate");
      // True when the option is absent or equals "true" in any letter case; any other value, such
      // as "yes" or "false", gives false.
      return writeUpdate != null && !"true".equalsIgnoreCase(writeUpdate) ? false : true;
   }

   public final IUpdater checkUpdate() {
      return null;
   }

   public final File getBasePath() {
      return null;
   }

   @Override
   public final String getCompilationName() {
      return null;
   }

   public final IUpdater getInitialUpdater() {
      return null;
   }

   public final int getInstancePort() {
      return 0;
   }

   @Override
   public final String getProperty(String propName) {
      return this.configuration.getOption(propName);
   }

   public final int getRemoteVersionStamp() {
      return 0;
   }

   public final File getRoamingPath() {
      return null;
   }

   public final boolean isServerCompilation() {
      return this.configuration.isServerCompilation();
   }

   @Override
   public final ESystem getSystem() {
      return null;
   }

   public final int getVersion() {
      return 0;
   }

   public final boolean isBeta() {
      return false;
   }

   public final boolean isDevelopment() {
      return false;
   }

   public final boolean isInstalled() {
      return false;
   }

   public final boolean isOnline() {
      return false;
   }

   public final void notifyInstalled() {
   }

   @Override
   public final void saveProperty(String propName, String propValue) {
      this.configuration.setOption(propName, propValue);
   }

   public final void stopInstanceSocket() {
   }
}
