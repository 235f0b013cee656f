/*
 * STAND-IN for the desktop search engine's crawler, which is not part of this
 * web front end. It fills what the Search servlet reads from a folder of
 * files: a TextDoc for each file, stored under its absolute path in
 * EXTRACT_FILES_DB (EXTRACT_MESSAGES_DB for .eml files, of type "email"), and
 * a Lucene index with the fields key, type and contents, in the directories
 * that CrawlConfig names. Usage: Crawler FOLDER
 */
package org.sf.mustru.crawl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.sf.mustru.docs.TextDoc;
import org.sf.mustru.utils.Constants;
import org.sf.mustru.utils.DbTools;

import com.sleepycat.je.DatabaseEntry;

public class Crawler {
  private static Pattern subjectPattern = Pattern.compile("(?m)^Subject:[ \\t]*(.*)$");

  public static void main(String[] args) throws IOException {
    PropertyConfigurator.configure(Constants.LOG4J_FILE);
    Logger logger = Logger.getLogger(Crawler.class.getName());
    CrawlConfig crawlConfig = new CrawlConfig(true);
    DbTools dbt = new DbTools();
    dbt.openEnv(crawlConfig.getDbDir(), false);
    IndexWriter writer = new IndexWriter(FSDirectory.getDirectory(crawlConfig
        .getIndexDir()), new StandardAnalyzer(), true,
        IndexWriter.MaxFieldLength.UNLIMITED);
    List<Path> files;
    try (Stream<Path> walk = Files.walk(Paths.get(args[0]))) {
      files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
    }
    for (Path path : files) {
      File file = path.toFile().getAbsoluteFile();
      String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
      boolean email = file.getName().endsWith(".eml");
      TextDoc doc = new TextDoc();
      doc.setFileName(file.getPath());
      doc.setContents(new StringBuffer(text));
      Matcher subject = subjectPattern.matcher(text);
      doc.setTitle(email && subject.find() ? subject.group(1) : text.trim()
          .split("\n", 2)[0]);
      if (email)
        doc.setFileType("email");
      doc.setFileLength(file.length());
      doc.setMdate(file.lastModified());

      DatabaseEntry data = new DatabaseEntry();
      doc.getBdbBinding().objectToEntry(doc, data);
      dbt.openDB(email ? "EXTRACT_MESSAGES_DB" : "EXTRACT_FILES_DB", false, false);
      dbt.insert(doc.getFileName(), data);

      Document ldoc = new Document();
      ldoc.add(new Field("key", doc.getFileName(), Field.Store.YES,
          Field.Index.NOT_ANALYZED));
      ldoc.add(new Field("type", doc.getFileType(), Field.Store.YES,
          Field.Index.NOT_ANALYZED));
      ldoc.add(new Field("contents", text, Field.Store.NO, Field.Index.ANALYZED));
      writer.addDocument(ldoc);
      logger.info("Indexed " + doc.getFileName());
    }
    writer.optimize();
    writer.close();
    dbt.closeEnv();
  }
}
