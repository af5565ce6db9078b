/*
 * Runnable demo that opens the source example, writes two rows, applies one batch that adds cherry
 * and maps banana to null, then prints all three keys.
 */
package org.ethereum.datasource.lmdb;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the source "example" under database.dir, writes a few values and reads them back.
 */
public class Example {

  public static void main(String[] args) {
    LmdbDataSource source = new LmdbDataSource();
    source.setName("example");
    // The name must be set before init, since it picks the folder under database.dir.
    source.init();

    source.put("apple".getBytes(UTF_8), "red".getBytes(UTF_8));
    source.put("banana".getBytes(UTF_8), "yellow".getBytes(UTF_8));

    Map<byte[], byte[]> batch = new HashMap<>();
    batch.put("cherry".getBytes(UTF_8), "dark red".getBytes(UTF_8));
    // The tests expect a null value in a batch to delete the key, so banana prints as (none).
    batch.put("banana".getBytes(UTF_8), null);
    source.updateBatch(batch);

    for (String key : new String[] {"apple", "banana", "cherry"}) {
      byte[] value = source.get(key.getBytes(UTF_8));
      System.out.println(key + " = " + (value == null ? "(none)" : new String(value, UTF_8)));
    }
    source.close();
  }
}
