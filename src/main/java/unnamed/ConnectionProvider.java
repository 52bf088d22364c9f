/*
 * Declares one operation that acquires a Connection for a writer and reader.
 */
package unnamed;

public interface ConnectionProvider {

  Connection acquireConnection(PacketWriter writer, PacketReader reader) throws ConnectionException;
}
