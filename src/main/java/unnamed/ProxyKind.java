package unnamed;

import com.github.markusbernhardt.proxy.ProxySearch;

/**
 * The places where ProxyFinder looks for the system's proxy.
 */
public enum ProxyKind {
  JAVA(ProxySearch.Strategy.JAVA),
  FIREFOX(ProxySearch.Strategy.FIREFOX),
  IE(ProxySearch.Strategy.IE),
  OS_DEFAULT(ProxySearch.Strategy.OS_DEFAULT),
  ENV_VAR(ProxySearch.Strategy.ENV_VAR);

  final ProxySearch.Strategy strategy;

  ProxyKind(ProxySearch.Strategy strategy) {
    this.strategy = strategy;
  }
}
