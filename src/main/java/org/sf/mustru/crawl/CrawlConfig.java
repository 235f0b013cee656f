package org.sf.mustru.crawl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The crawl configuration: where the crawler keeps the Berkeley DB store and
 * the Lucene index. A system property of the same name overrides the file.
 */
public class CrawlConfig {
  /**
   * Relative to the working directory. When the file is missing or unreadable, only an error is
   * logged and the defaults apply.
   */
  public static final String CRAWLCONF_FILE = "conf/crawl.properties";

  private String dbDir;

  private String indexDir;

  private Logger logger = Logger.getLogger(CrawlConfig.class.getName());

  /**
   * Read the crawl configuration.
   * 
   * @param create
   *          create the data directories when they are missing
   */
  public CrawlConfig(boolean create) {
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream(CRAWLCONF_FILE)) {
      props.load(in);
    } catch (IOException e) {
      logger.error("Could not read " + CRAWLCONF_FILE + " " + e.getMessage());
    }
    // A system property wins over the file, which wins over the default, so a run can redirect
    // both directories without editing the file.
    dbDir = System.getProperty("dbDir", props.getProperty("dbDir", "data/db"));
    indexDir = System.getProperty("indexDir", props.getProperty("indexDir",
        "data/index"));
    if (create) {
      new File(dbDir).mkdirs();
      new File(indexDir).mkdirs();
    }
  }

  public String getDbDir() {
    return dbDir;
  }

  public String getIndexDir() {
    return indexDir;
  }
}
