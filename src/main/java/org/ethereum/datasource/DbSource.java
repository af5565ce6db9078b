/*
 * Declares the contract for a named store that maps byte-array keys to values of type V: callers
 * set the name, call init, then read, write, batch-update, flush and close.
 */
package org.ethereum.datasource;

import java.util.Map;
import java.util.Set;

/**
 * A named key-value store with byte[] keys
 */
public interface DbSource<V> {

  void setName(String name);

  String getName();

  void init();

  boolean isAlive();

  void close();

  Set<byte[]> keys() throws RuntimeException;

  void updateBatch(Map<byte[], V> rows);

  void put(byte[] key, V val);

  V get(byte[] key);

  void delete(byte[] key);

  boolean flush();
}
