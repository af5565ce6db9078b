/*
 * Stores byte-array keys and values in one LMDB database, kept in a subdirectory named after the
 * source inside the configured database directory. init opens the environment and database, close
 * syncs and releases them, and reset chains close, file deletion and init. Each data operation
 * takes the read lock of a shared read-write lock and checks that the environment is open, while
 * init, close and reset take the write lock. Data calls can therefore run alongside each other but
 * not during a lifecycle change. Failures in data operations are logged and rethrown.
 */
package org.ethereum.datasource.lmdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.ethereum.config.SystemProperties;
import org.ethereum.datasource.DbSource;
import org.ethereum.util.FileUtil;
import org.lmdbjava.ByteArrayProxy;
import org.lmdbjava.CursorIterable;
import org.lmdbjava.Dbi;
import org.lmdbjava.DbiFlags;
import org.lmdbjava.Env;
import org.lmdbjava.Txn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * LMDB data source based on LmdbJava
 */
public class LmdbDataSource implements DbSource<byte[]> {

  private static final Logger log = LoggerFactory.getLogger(LmdbDataSource.class);

  // Name of the single database opened in the environment
  private static final String DB_NAME = "main";

  /**
   * Falls back to the default properties when nothing is injected; it is read only to resolve the
   * database directory.
   */
  @Autowired
  SystemProperties config = SystemProperties.getDefault();

  /**
   * Names the subdirectory the data lives in, so setName must be called before init.
   */
  String name;
  Env<byte[]> env;
  Dbi<byte[]> db;

  // - read lock allows to run database operations simultaneously
  // - write lock ensures no database operations while the environment is opened or closed (e.g. during reset)
  private ReadWriteLock resetDbLock = new ReentrantReadWriteLock();

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void init() {
    // A second call while open does nothing; after close, env is null again, so init opens a fresh
    // environment.
    if (env != null) {
      return;
    }

    // Maximum database size (50 GB)
    long mapSize = 50 * 1024L * 1024 * 1024;

    resetDbLock.writeLock().lock();
    try {
      Path dbPath = getPath();
      Files.createDirectories(dbPath);
      // The store is capped at 53,687,091,200 bytes, with a single named database and at most 64
      // concurrent read transactions.
      env = Env.create(ByteArrayProxy.PROXY_BA)
              .setMaxReaders(64)
              .setMapSize(mapSize)
              .setMaxDbs(1)
              .open(dbPath.toFile());
      db = env.openDbi(DB_NAME, DbiFlags.MDB_CREATE);
      log.info("LmdbDataSource opened: {} mapSize: {}", dbPath, mapSize);
    } catch (IOException e) {
      // Directory creation failures are turned into an unchecked exception, so callers of init do
      // not handle IOException.
      log.error("", e);
      throw new RuntimeException("Can't initialize lmdb database", e);
    } finally {
      resetDbLock.writeLock().unlock();
    }
  }

  @Override
  public boolean isAlive() {
    return env != null && !env.isClosed();
  }

  private void checkAlive() {
    if (!isAlive()) {
      throw new IllegalStateException("LmdbDataSource: " + name + " is not alive");
    }
  }

  @Override
  public void close() {
    log.info("LmdbDataSource close: {}", name);
    if (!isAlive()) return;

    resetDbLock.writeLock().lock();
    try {
      // A forced sync pushes committed data to disk before closing; the inner finally still closes
      // the environment if the sync throws.
      try {
        env.sync(true);
      } finally {
        env.close();
      }
    } finally {
      // These are cleared even when sync or close throws, so isAlive reports false afterwards and
      // a later init reopens the store.
      env = null;
      db = null;
      resetDbLock.writeLock().unlock();
    }
  }

  @Override
  public Set<byte[]> keys() throws RuntimeException {
    resetDbLock.readLock().lock();
    try {
      checkAlive();
      // byte[] has no content equality, so the set compares keys the way LMDB orders them
      Set<byte[]> ret = new TreeSet<>(ByteArrayProxy::compareArrays);
      try (Txn<byte[]> txn = env.txnRead(); CursorIterable<byte[]> it = db.iterate(txn)) {
        for (CursorIterable.KeyVal<byte[]> kv : it) {
          ret.add(kv.key());
        }
      }
      return ret;
    } catch (Throwable e) {
      log.error("", e);
      throw e;
    } finally {
      resetDbLock.readLock().unlock();
    }
  }

  @Override
  public void updateBatch(Map<byte[], byte[]> rows) {
    resetDbLock.readLock().lock();
    log.info("updateBatch: name={} rows={}", name, rows.size());
    try {
      checkAlive();
      // All rows share one write transaction, so the whole batch becomes visible at commit. If any
      // put or delete throws, the transaction is closed without commit and none of the batch is
      // kept.
      try (Txn<byte[]> txn = env.txnWrite()) {
        rows.forEach((k, v) -> {
          // A null value means delete, and rows with a null or empty key are skipped. For example,
          // {a=1, b=null} stores a and removes b.
          if (v == null) {
            if (k != null && k.length > 0) {
              db.delete(txn, k);
            }
          } else {
            if (k != null && k.length > 0) {
              db.put(txn, k, v);
            }
          }
        });
        txn.commit();
      }
    } catch (Throwable e) {
      log.error("", e);
      throw e;
    } finally {
      resetDbLock.readLock().unlock();
    }
  }

  @Override
  public void put(byte[] k, byte[] v) {
    resetDbLock.readLock().lock();
    try {
      checkAlive();
      // Unlike updateBatch, this uses the Dbi convenience call, which runs and commits its own
      // write transaction for this single pair.
      db.put(k, v);
    } catch (Throwable e) {
      log.error("", e);
      throw e;
    } finally {
      resetDbLock.readLock().unlock();
    }
  }

  @Override
  public byte[] get(byte[] k) {
    resetDbLock.readLock().lock();
    try {
      checkAlive();
      try (Txn<byte[]> txn = env.txnRead()) {
        // Returns null when the key is absent.
        return db.get(txn, k);
      }
    } catch (Throwable e) {
      log.error("", e);
      throw e;
    } finally {
      resetDbLock.readLock().unlock();
    }
  }

  @Override
  public void delete(byte[] k) {
    resetDbLock.readLock().lock();
    try {
      checkAlive();
      db.delete(k);
    } catch (Throwable e) {
      log.error("", e);
      throw e;
    } finally {
      resetDbLock.readLock().unlock();
    }
  }

  /**
   * The files are deleted only after close() has released the environment; init() then recreates
   * an empty database. The write lock is held throughout, so no operation sees the store closed.
   */
  public void reset() {
    resetDbLock.writeLock().lock();
    try {
      close();
      FileUtil.recursiveDelete(getPath().toString());
      init();
    } finally {
      resetDbLock.writeLock().unlock();
    }
  }

  @Override
  public boolean flush() {
    // When the environment is closed nothing is synced, and in either case the result is false.
    if (isAlive()) {
      resetDbLock.readLock().lock();
      try {
        env.sync(true);
      } catch (Throwable e) {
        log.error("", e);
        throw e;
      } finally {
        resetDbLock.readLock().unlock();
      }
    }
    return false;
  }

  private Path getPath() {
    // For example, a databaseDir of db and a name of state resolve to db/state.
    return Paths.get(config.databaseDir(), name);
  }
}
