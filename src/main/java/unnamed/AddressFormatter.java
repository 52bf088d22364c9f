/*
 * Joins the targets' toString forms with ", "; an empty array gives an empty string.
 */
package unnamed;

public final class AddressFormatter {

  private AddressFormatter() {
  }

  /** "host:port, host:port" */
  public static String format(SocketTarget[] targets) {
    StringBuilder sb = new StringBuilder();
    for (SocketTarget target : targets) {
      sb.append(sb.length() == 0 ? "" : ", ").append(target);
    }
    return sb.toString();
  }
}
