/*
 * Declares one operation that opens a connection, possibly throwing ConnectionException.
 */
package unnamed;

public interface ConnectionOpener {

  void open(ConnectionProvider provider, PacketWriter writer, PacketReader reader) throws ConnectionException;
}
