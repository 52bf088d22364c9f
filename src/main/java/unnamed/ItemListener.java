package unnamed;

/**
 * Takes the messages of the update stream.
 */
public interface ItemListener {

  void onVersionInfo(int version, int totalItems, String[] changedPaths);

  void onResourceReceived(ResourceInfo info);
}
