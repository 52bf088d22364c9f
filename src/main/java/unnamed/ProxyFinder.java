package unnamed;

import com.github.markusbernhardt.proxy.ProxySearch;
import java.net.ProxySelector;

/**
 * Looks up the system's proxy, in the order the kinds were added.
 */
public final class ProxyFinder {

  private final ProxySearch search = new ProxySearch();

  public void addKind(ProxyKind kind) {
    search.addStrategy(kind.strategy);
  }

  /**
   * @return the selector of the first kind that has settings, or null
   */
  public ProxySelector build() {
    return search.getProxySelector();
  }
}
