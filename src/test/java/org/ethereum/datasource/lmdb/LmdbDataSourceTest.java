/*
 * Every test runs against a fresh source named test, opened in a new temporary database.dir before
 * the test and closed after it.
 */
package org.ethereum.datasource.lmdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LmdbDataSourceTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private LmdbDataSource source;

  private static byte[] b(String s) {
    // Uses the platform default charset, which is enough for these ASCII keys.
    return s.getBytes();
  }

  @Before
  public void open() {
    // The property is read at init, so setting it first points the store at a folder that
    // TemporaryFolder removes after each test, and tests never share data.
    System.setProperty("database.dir", dir.getRoot().getPath());
    source = new LmdbDataSource();
    source.setName("test");
    source.init();
  }

  @After
  public void close() {
    // Some tests have already closed the source by now, so a second close must not throw.
    source.close();
  }

  @Test
  public void initOpensFolderUnderDatabaseDirAndSecondInitKeepsData() {
    // LMDB keeps its records in data.mdb inside the folder named by the source.
    assertTrue(new File(dir.getRoot(), "test/data.mdb").isFile());
    source.put(b("k"), b("v"));
    // env is read directly; a second init on an open source must keep the same environment and its
    // data.
    Object env = source.env;
    source.init();
    assertSame(env, source.env);
    assertTrue(source.isAlive());
    assertArrayEquals(b("v"), source.get(b("k")));
  }

  @Test
  public void putThenGetAndMissingKeyReadsNull() {
    source.put(b("k"), b("v"));
    assertArrayEquals(b("v"), source.get(b("k")));
    assertNull(source.get(b("missing")));
  }

  @Test
  public void deleteRemovesKey() {
    source.put(b("k"), b("v"));
    source.delete(b("k"));
    assertNull(source.get(b("k")));
  }

  @Test
  public void updateBatchPutsDeletesAndSkipsNullOrEmptyKeys() {
    source.put(b("gone"), b("old"));
    Map<byte[], byte[]> rows = new HashMap<>();
    rows.put(b("a"), b("1"));
    rows.put(b("gone"), null);
    // Null and empty keys must be skipped without failing the batch, so only a and gone are
    // checked afterwards.
    rows.put(null, b("x"));
    rows.put(new byte[0], b("y"));
    source.updateBatch(rows);
    assertArrayEquals(b("1"), source.get(b("a")));
    assertNull(source.get(b("gone")));
  }

  @Test
  public void keysListsRemainingKeysByContent() {
    assertTrue(source.keys().isEmpty());
    source.put(b("a"), b("1"));
    source.put(b("b"), b("2"));
    source.put(b("c"), b("3"));
    source.delete(b("b"));
    Set<byte[]> keys = source.keys();
    assertEquals(2, keys.size());
    // byte[] uses identity equality, so these lookups with fresh arrays pass only if keys returns
    // a set that compares by content.
    assertTrue(keys.contains(b("a")));
    assertTrue(keys.contains(b("c")));
  }

  @Test
  public void flushCloseAndReopenKeepsData() {
    source.put(b("k"), b("v"));
    source.flush();
    source.close();
    assertFalse(source.isAlive());
    // Init after close reopens the same folder, so the flushed row is still there.
    source.init();
    assertArrayEquals(b("v"), source.get(b("k")));
  }

  @Test
  public void resetLeavesEmptyOpenStore() {
    source.put(b("k"), b("v"));
    source.reset();
    assertTrue(source.isAlive());
    assertNull(source.get(b("k")));
  }

  @Test
  public void readsDuringResetWaitForReopenedStore() throws Exception {
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread reader = new Thread(() -> {
      try {
        while (!Thread.interrupted()) source.get(b("k"));
      } catch (Throwable e) {
        failure.set(e);
      }
    });
    reader.start();
    for (int i = 0; i < 50; i++) source.reset();
    // Thread.interrupted clears the flag and ends the loop; join waits for the reader before its
    // failure is checked.
    reader.interrupt();
    reader.join();
    assertNull(failure.get());
  }

  @Test
  public void callsOnClosedStoreFailNotAlive() {
    source.close();
    // Every data call on a closed source must throw IllegalStateException, even an empty batch.
    assertThrows(IllegalStateException.class, () -> source.get(b("k")));
    assertThrows(IllegalStateException.class, () -> source.put(b("k"), b("v")));
    assertThrows(IllegalStateException.class, () -> source.delete(b("k")));
    assertThrows(IllegalStateException.class, () -> source.updateBatch(new HashMap<>()));
    assertThrows(IllegalStateException.class, () -> source.keys());
  }
}
