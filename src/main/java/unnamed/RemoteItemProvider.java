/*
 * Drives a remote update of a compilation and serves class resources while the update runs.
 * startUpdate opens a loader session with a worker and blocks until the server reports its
 * version. The session then calls back with resources, errors and completion; each is stored under
 * this object's monitor and followed by notifyAll so that waiting callers check again. getResource
 * answers from downloaded items, then from unchanged base resources, and otherwise requests the
 * path and waits. On completion a differing version is written out, after which lookups go to the
 * newly written resources.
 */
package unnamed;

import com.lanladex.loader3.classloader.IResourceItem;
import com.lanladex.loader3.classloader.IResourceItemProvider;
import com.lanladex.loader3.classloader.ResourceItem;
import com.lanladex.loader3.compilation.ICompilationResources;
import com.lanladex.loader3.compilation.IWritableCompilation;
import com.lanladex.loader3.configuration.ILoaderConfiguration;
import com.lanladex.updater.IUpdaterListener;
import com.lanladex.updater.UpdaterTooOldException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class RemoteItemProvider implements PausableHandler, ErrorListener, ItemListener, IResourceItemProvider, Thread.UncaughtExceptionHandler {

   private final ApplicationInfo serverInfo;

   private final ICompilationResources baseResources;

   private final HashMap items;

   private final IWritableCompilation compilation;

   private final int protocolVersion;

   private final IUpdaterListener listener;

   private LoaderSession loaderSession;

   private final String sessionId;

   private final ILoaderConfiguration configuration;

   private ConnectionError connectionError;

   private Response updateError;

   private Throwable failure;

   /**
    * -1 means no version has been reported yet; startUpdate waits until it changes.
    */
   private int remoteVersion = -1;

   private int localVersion;

   private int totalItems;

   private Manifest manifest;

   /**
    * Paths the server reported as changed; while this is null, getResource never uses the base
    * resources.
    */
   private HashSet changedPaths;

   private boolean finished;

   private int updatedCount;

   private ICompilationResources updatedResources;

   private Set damagedResources;

   public RemoteItemProvider(ICompilationResources baseResources, IWritableCompilation compilation, ILoaderConfiguration configuration, ApplicationInfo serverInfo, IUpdaterListener listener, int protocolVersion) {
      this.baseResources = baseResources;
      this.compilation = compilation;
      this.configuration = configuration;
      this.serverInfo = serverInfo;
      this.listener = listener;
      this.items = new HashMap();
      // A fresh random id for each provider, included in connection error messages and
      // diagnostics.
      this.sessionId = UUID.randomUUID().toString();
      this.protocolVersion = protocolVersion;
   }

   public final int startUpdate(int localVersion) {
      try {
         this.localVersion = localVersion;
         Worker driverWorker = new Worker("Loader Driver");
         Session session = new Session(new ServerSelector(this.serverInfo), "loader", driverWorker, (byte)0);
         driverWorker.setHandler(this);
         this.loaderSession = new LoaderSession(session);
         this.updatedCount = 0;
         this.loaderSession.start(this, this.compilation.getCompilationId(), localVersion, this.configuration.getBuildNumber(), this.sessionId, this.protocolVersion);

         synchronized(this) {
            // checkErrors runs before each wait, so a connection error, failure or update error
            // ends the wait by throwing instead of blocking.
            while(this.remoteVersion == -1) {
               this.checkErrors();
               this.wait();
            }

            return this.remoteVersion;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public IResourceItem getResource(String path) {
      try {
         // Once a new version is written, every lookup goes straight to the written resources.
         if (this.updatedResources != null) {
            return this.updatedResources.getResource(path);
         }
         synchronized(this) {
            IResourceItem item = (IResourceItem)this.items.get(path);
            if (item != null) {
               return item;
            } else {
               // A path outside the changed set is the same in both versions, so the local copy is
               // served; changed paths, and all paths when the set is null, go to the server.
               if (this.changedPaths != null && !this.changedPaths.contains(path)) {
                  item = this.baseResources.getResource(path);
                  if (item != null) {
                     return item;
                  }
               }

               // After completion no request is sent, and the loop below ends at once.
               if (!this.finished) {
                  this.loaderSession.request(path);
               }

               try {
                  // Waits until the item arrives or the update finishes; an error found by
                  // checkErrors leaves by exception.
                  while(!this.checkErrors()) {
                     this.wait();
                     item = (IResourceItem)this.items.get(path);
                     if (item != null) {
                        return item;
                     }
                  }
               } catch (UpdaterTooOldException e) {
               }

               if (this.updatedResources != null) {
                  return this.updatedResources.getResource(path);
               } else {
                  return null;
               }
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public final ICompilationResources getResources() {
      return this.updatedResources != null ? this.updatedResources : this.baseResources;
   }

   @Override
   public final void onVersionInfo(int version, int totalItems, String[] changedPaths) {
      synchronized(this) {
         assert version != -1;
         this.remoteVersion = version;
         Manifest man = new Manifest();
         Attributes attr = man.getMainAttributes();
         // String.valueOf(1.0) gives "1.0"; the implementation version is the remote one, for
         // example "57".
         attr.put(Attributes.Name.MANIFEST_VERSION, String.valueOf(1.0));
         attr.put(Attributes.Name.IMPLEMENTATION_VERSION, String.valueOf(this.remoteVersion));
         this.manifest = man;
         if (changedPaths != null) {
            this.changedPaths = new HashSet();
            for(String changedPath : changedPaths) {
               this.changedPaths.add(changedPath);
            }
         }

         this.totalItems = totalItems;
         this.notifyAll();
      }
   }

   @Override
   public final void onConnectionError(ConnectionError connectionError) {
      synchronized(this) {
         this.connectionError = connectionError;
         this.notifyAll();
      }

      this.listener.updateFinished(connectionError);
   }

   @Override
   public void uncaughtException(Thread t, Throwable ex) {
      synchronized(this) {
         this.failure = ex;
         this.notifyAll();
      }

      this.listener.updateFinished(ex);
   }

   @Override
   public final void onUpdateError(Response errorResponse) {
      synchronized(this) {
         this.updateError = errorResponse;
         this.notifyAll();
      }

      this.listener.updateFinished(errorResponse);
   }

   @Override
   public final void onResourceReceived(ResourceInfo info) {
      ResourceItem item = new ResourceItem(info.getPath(), info.getData(), info.getTimestamp());
      synchronized(this) {
         // updatedCount counts distinct paths, so a resource that is sent twice is not counted
         // again.
         Object old = this.items.put(info.getPath(), item);
         if (old == null) {
            ++this.updatedCount;
         }

         this.notifyAll();
      }

      this.listener.progress(this.updatedCount, this.totalItems);
   }

   private boolean checkErrors() throws UpdaterTooOldException {
      try {
         // Errors are checked in the order connection, failure, update; when there are none, the
         // method returns whether the update has finished.
         if (this.connectionError != null) {
            throw this.connectionError.toException("connection problem: loader sessionId '" + this.sessionId + "', local v " + this.localVersion + " remote v " + this.remoteVersion + ", total items to update " + this.totalItems + ", updated " + this.updatedCount);
         } else if (this.failure != null) {
            throw new RuntimeException(this.toString(), this.failure);
         } else if (this.updateError != null) {
            // An updater version error becomes the checked UpdaterTooOldException, which rethrow
            // lets escape without a declaration.
            if (this.updateError instanceof UpdaterVersionError) {
               UpdaterVersionError ex = (UpdaterVersionError)this.updateError;
               throw new UpdaterTooOldException("updater version " + ex.getUpdaterVersion() + " is too old, minimum required is " + ex.getMinimumVersion());
            } else {
               throw new RuntimeException(this.updateError);
            }
         } else {
            return this.finished;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Override
   public final void onFinished(boolean ping) {
      // A ping completion does nothing; only the final completion writes the new version and
      // closes the session.
      if (!ping) {
         try {
            try {
               this.checkErrors();
               if (this.localVersion != this.remoteVersion) {
                  try {
                     this.writeCompilation();
                  } catch (IOException e) {
                     System.out.println("Could not save new version");
                     e.printStackTrace();
                     throw e;
                  }
               }
            } finally {
               // The finally block marks the provider finished and wakes waiters even when the
               // check or the write throws, so getResource callers stop waiting.
               synchronized(this) {
                  this.finished = true;
                  this.notifyAll();
               }

               this.loaderSession.close();
            }

            this.listener.updateFinished(null);
         } catch (UpdaterTooOldException e) {
            this.listener.updateFinished(e);
         } catch (IOException e) {
            this.listener.updateFinished(e);
         }
      }

   }

   private void writeCompilation() throws IOException {
      // Writing needs writeupdate enabled, a compilation and a positive remote version; otherwise
      // the downloaded items stay in memory and keep serving lookups.
      if (this.serverInfo.isWriteUpdate() && this.compilation != null && this.remoteVersion > 0) {
         this.compilation.writeCompilation(this.baseResources, this.changedPaths, this.items.values(), this.remoteVersion);
         System.out.println("New version written");
         synchronized(this) {
            this.updatedResources = this.compilation.getCompilationResources();
            if (this.updatedResources != null) {
               // Paths reported damaged before the write are replayed to the new resources.
               if (this.damagedResources != null) {
                  Iterator it = this.damagedResources.iterator();

                  while(it.hasNext()) {
                     this.updatedResources.notifyResourceDamaged((String)it.next());
                  }
               }

               // Items and changedPaths are dropped because getResource now checks
               // updatedResources before reading them.
               this.items.clear();
               this.changedPaths = null;
            }
         }

      }
   }

   public final void diagnostics(StringBuilder sb) {
      sb.append("    Remote Item Provider");
      if (this.loaderSession != null) {
         sb.append("\n      Loader Server: ");
         sb.append(this.loaderSession.getServer());
      }

      sb.append("\n      Loader sessionId: ");
      sb.append(this.sessionId);
      sb.append("\n      Downloaded Resources: ");
      sb.append(this.items.size());
      sb.append("\n      Finished: ");
      sb.append(this.finished);
      sb.append("\n");
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      this.diagnostics(sb);
      return sb.toString();
   }

   public Manifest getManifest() {
      return this.manifest;
   }

   public void notifyResourceDamaged(String resourcePath) {
      // The base resources are always told; the updated set is told directly, or later through the
      // saved set if it does not exist yet.
      this.baseResources.notifyResourceDamaged(resourcePath);
      synchronized(this) {
         if (this.updatedResources == null) {
            if (this.damagedResources == null) {
               this.damagedResources = new HashSet();
            }

            this.damagedResources.add(resourcePath);
         } else {
            this.updatedResources.notifyResourceDamaged(resourcePath);
         }

      }
   }

   // rethrows any throwable without declaring checked exceptions
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Never returns normally; the RuntimeException return type lets callers write throw
      // rethrow(t), and T is inferred as unchecked, so checked exceptions pass through.
      throw (T) thrown;
   }

}
