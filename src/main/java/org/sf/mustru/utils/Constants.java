package org.sf.mustru.utils;

import java.util.Locale;

/**
 * Names of the configuration files, the data directories and the objects
 * shared by the servlets.
 */
public final class Constants {
  public static final String LOG4J_FILE = "conf/log4j.properties";

  public static final String MIMETYPES_FILE = "conf/mimetypes.properties";

  public static final String DOCTYPES_FILE = "conf/doctypes.properties";

  /**
   * Sets the sentence boundaries used for passages, so changing it changes which passages are
   * ranked.
   */
  public static Locale locale = Locale.getDefault();

  // the Berkeley DB and Lucene index directories
  private static String DBDIR;

  private static String INDEXDIR;

  /**
   * One DbTools is shared by all callers. Because it holds one open database, opening another
   * closes the one open before.
   */
  private static DbTools dbt;

  public static String getDBDIR() {
    return DBDIR;
  }

  public static void setDBDIR(String dbdir) {
    DBDIR = dbdir;
  }

  public static String getINDEXDIR() {
    // Null until set, and searchers and readers open this directory.
    return INDEXDIR;
  }

  public static void setINDEXDIR(String indexdir) {
    INDEXDIR = indexdir;
  }

  public static DbTools getDbt() {
    return dbt;
  }

  public static void setDbt(DbTools dbtools) {
    dbt = dbtools;
  }
}
