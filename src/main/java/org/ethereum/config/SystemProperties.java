/*
 * Gives one shared settings object whose data directory is read from the database.dir system
 * property on every call, falling back to the relative folder database.
 */
package org.ethereum.config;

/**
 * Settings of the data sources, read from Java system properties
 */
public class SystemProperties {

  private static final SystemProperties DEFAULT = new SystemProperties();

  public static SystemProperties getDefault() {
    return DEFAULT;
  }

  // Each data source keeps its folder under this directory
  public String databaseDir() {
    return System.getProperty("database.dir", "database");
  }
}
