package org.sf.mustru.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

/**
 * Access to the Berkeley DB environment and one open database at a time.
 */
public class DbTools {
  private Environment env;

  private Database db;

  private Logger logger = Logger.getLogger(DbTools.class.getName());

  /**
   * Open the environment in a directory, created when it is not read only.
   */
  public void openEnv(String dir, boolean readOnly) {
    EnvironmentConfig config = new EnvironmentConfig();
    config.setReadOnly(readOnly);
    // A read-only environment never creates its directory.
    config.setAllowCreate(!readOnly);
    try {
      // On failure the error is only logged, and env keeps its earlier value.
      env = new Environment(new File(dir), config);
    } catch (DatabaseException | IllegalArgumentException de) {
      logger.error("Could not open environment " + dir + ": " + de.getMessage());
    }
  }

  /**
   * Open a database, closing the one open before.
   * 
   * @param dups
   *          the database holds sorted duplicates
   */
  public void openDB(String name, boolean readOnly, boolean dups) {
    // Only one database is open at a time, so callers sharing this object lose the database they
    // had open.
    closeDB();
    DatabaseConfig config = new DatabaseConfig();
    config.setReadOnly(readOnly);
    config.setAllowCreate(!readOnly);
    config.setSortedDuplicates(dups);
    try {
      // On failure db stays null, and fetch then returns false.
      db = env.openDatabase(null, name, config);
    } catch (DatabaseException | IllegalArgumentException de) {
      logger.error("Could not open database " + name + ": " + de.getMessage());
    }
  }

  /**
   * Read the data stored under a key of the open database.
   * 
   * @return true if the key was found
   */
  public boolean fetch(String key, DatabaseEntry data) {
    if (db == null)
      return false;
    return db.get(null, entry(key), data, LockMode.DEFAULT) == OperationStatus.SUCCESS;
  }

  /**
   * Store data under a key of the open database.
   */
  public void insert(String key, DatabaseEntry data) {
    db.put(null, entry(key), data);
  }

  private static DatabaseEntry entry(String key) {
    // Keys are UTF-8 bytes in both fetch and insert, so a key written by one is found by the
    // other.
    return new DatabaseEntry(key.getBytes(StandardCharsets.UTF_8));
  }

  public void closeDB() {
    if (db != null)
      db.close();
    // Once db is null, calling again does nothing.
    db = null;
  }

  public void closeEnv() {
    // Databases are closed before their environment, as Berkeley DB requires.
    closeDB();
    if (env != null)
      env.close();
    env = null;
  }
}
