package com.lanladex.loader3.configuration;

public interface ILoaderConfiguration {

  /** The option's value, or null if it is not set. */
  String getOption(String name);

  /** Sets the option and stores the configuration; null removes it. */
  void setOption(String name, String value);

  boolean isServerCompilation();

  int getBuildNumber();
}
