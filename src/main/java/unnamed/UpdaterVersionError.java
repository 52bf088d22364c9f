package unnamed;

/**
 * The server's answer to an updater whose protocol version is below the minimum it serves.
 */
public class UpdaterVersionError extends Response {

  private final int updaterVersion;
  private final int minimumVersion;

  public UpdaterVersionError(int updaterVersion, int minimumVersion) {
    super("updater version " + updaterVersion + " below " + minimumVersion, false);
    this.updaterVersion = updaterVersion;
    this.minimumVersion = minimumVersion;
  }

  public final int getUpdaterVersion() {
    return updaterVersion;
  }

  public final int getMinimumVersion() {
    return minimumVersion;
  }
}
