/*
 * Loads the properties file once in the constructor, which throws IOException if it cannot be
 * read, and serves options from memory; each setOption rewrites the whole file.
 */
package com.lanladex.loader3.configuration;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The loader's configuration in a properties file, written back on every setOption.
 */
public final class PropertiesConfiguration implements ILoaderConfiguration {

  private final File file;
  private final Properties properties = new Properties();

  public PropertiesConfiguration(File file) throws IOException {
    this.file = file;
    try (Reader in = Files.newBufferedReader(file.toPath())) {
      properties.load(in);
    }
  }

  @Override
  public String getOption(String name) {
    return properties.getProperty(name);
  }

  @Override
  public synchronized void setOption(String name, String value) {
    if (value == null) {
      properties.remove(name);
    } else {
      properties.setProperty(name, value);
    }
    try (Writer out = Files.newBufferedWriter(file.toPath())) {
      properties.store(out, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public boolean isServerCompilation() {
    // Only "true", in any case, gives true; a missing option gives false.
    return Boolean.parseBoolean(getOption("servercompilation"));
  }

  @Override
  public int getBuildNumber() {
    String buildNumber = getOption("buildnumber");
    // A non-numeric build number throws NumberFormatException.
    return buildNumber == null ? 0 : Integer.parseInt(buildNumber.trim());
  }
}
