package org.sf.mustru.search;

import java.io.IOException;
import java.io.StringReader;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.similar.MoreLikeThis;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.sf.mustru.docs.IndexableDoc;
import org.sf.mustru.utils.Constants;
import org.sf.mustru.utils.DbTools;

import com.sleepycat.je.DatabaseEntry;

/**
 * Functions shared by the search and question requests: searchers, query
 * expansion, similar documents and the ranking of passages.
 */
public class SearchTools {
  // the number of best hits whose words widen an expanded query
  private static final int EXPAND_HITS = 3;

  private static IndexReader reader;

  /**
   * Return a searcher over the index directory.
   * 
   * @param inMemory
   *          load the index into memory first
   */
  public static Searcher getSearcher(String indexDir, boolean inMemory)
      throws IOException {
    Directory dir = FSDirectory.getDirectory(indexDir);
    // The in-memory copy is taken once, and later index changes are not seen by that searcher.
    return new IndexSearcher(inMemory ? new RAMDirectory(dir) : dir);
  }

  /**
   * Parse a query on the contents field.
   * 
   * @throws IOException
   *           if the query cannot be parsed
   */
  static Query parse(String q) throws IOException {
    try {
      // ParseException becomes IOException, so callers handle one checked exception.
      return new QueryParser("contents", new StandardAnalyzer()).parse(q);
    } catch (ParseException pe) {
      throw new IOException("Query parse error " + pe.getMessage());
    }
  }

  /**
   * Widen a query with the most telling words of its best hits.
   */
  public static Query expandQuery(String q) throws IOException {
    Query query = parse(q);
    BooleanQuery expanded = new BooleanQuery();
    // Every clause is SHOULD, so the original query stays one clause among the expansions and its
    // own hits still match.
    expanded.add(query, BooleanClause.Occur.SHOULD);
    IndexReader reader = reader();
    DbTools dbt = Constants.getDbt();
    // The shared DbTools holds one open database. This call replaces whatever was open on it, and
    // none is open afterwards.
    dbt.openDB("EXTRACT_FILES_DB", true, false);
    // At most EXPAND_HITS hits come back, fewer when fewer documents match.
    ScoreDoc[] best = new IndexSearcher(reader).search(query, null,
        EXPAND_HITS).scoreDocs;
    for (int i = 0; i < best.length; i++) {
      // The stored key field names the database entry that holds the document's text.
      String key = reader.document(best[i].doc).get("key");
      expanded.add(like(reader, contents(key, dbt)), BooleanClause.Occur.SHOULD);
    }
    dbt.closeDB();
    return expanded;
  }

  /**
   * Return a query for the documents like the one stored under a key.
   */
  public static Query similarDocs(String dockey, DbTools dbt)
      throws IOException {
    dbt.openDB("EXTRACT_FILES_DB", true, false);
    String text = contents(dockey, dbt);
    // The database is closed before the query is built, since the text is already copied out.
    dbt.closeDB();
    return like(reader(), text);
  }

  /**
   * Return the reader over the index that weighs the words of a text and
   * names the indexed files, opened once.
   */
  public static synchronized IndexReader reader() throws IOException {
    // Opened on first use and kept from then on. Synchronized so that concurrent first calls open
    // only one reader.
    if (reader == null)
      reader = IndexReader.open(Constants.getINDEXDIR());
    return reader;
  }

  /**
   * Return a query of the most telling words of a text.
   */
  private static Query like(IndexReader reader, String text)
      throws IOException {
    MoreLikeThis mlt = new MoreLikeThis(reader);
    mlt.setFieldNames(new String[] { "contents" });
    // a small index holds a word in few documents, often once in a text
    mlt.setMinDocFreq(1);
    mlt.setMinTermFreq(1);
    return mlt.like(new StringReader(text));
  }

  /**
   * Return the text stored under a key of the open database, "" if none.
   */
  private static String contents(String key, DbTools dbt) {
    DatabaseEntry data = new DatabaseEntry();
    // A missing key, or no open database, gives "" rather than an error.
    if (!dbt.fetch(key, data))
      return "";
    IndexableDoc idoc = new IndexableDoc().getBdbBinding().entryToObject(data);
    return idoc.getContents().toString();
  }

  /**
   * Rank the sentences of a text by how many of the words and phrases of a
   * question each holds, best first. At least two entries are returned.
   */
  public static String[] bestPassages(String text, String[] nouns,
      String[] verbs, String[] adjectives, String[] bigrams, String[] entities) {
    ArrayList<Pattern> patterns = new ArrayList<Pattern>();
    // Pattern.quote makes a phrase match literally, and the word boundaries stop war from matching
    // inside award.
    for (String[] words : new String[][] { nouns, verbs, adjectives, bigrams,
        entities })
      for (String word : words)
        patterns.add(Pattern.compile("\\b" + Pattern.quote(word) + "\\b",
            Pattern.CASE_INSENSITIVE));

    ArrayList<String> sentences = new ArrayList<String>();
    final HashMap<String, Integer> scores = new HashMap<String, Integer>();
    BreakIterator bi = BreakIterator.getSentenceInstance(Constants.locale);
    bi.setText(text);
    // Each pass takes the text between two sentence boundaries. DONE ends the loop, so empty text
    // gives no sentences.
    for (int s = bi.first(), e = bi.next(); e != BreakIterator.DONE; s = e, e = bi
        .next()) {
      String sentence = text.substring(s, e).trim().replaceAll("\\s+", " ");
      int score = 0;
      // A score counts the distinct words or phrases found, not their occurrences. With the noun
      // Tolstoy and the entity War and Peace, "Tolstoy wrote War and Peace." scores 2.
      for (Pattern p : patterns)
        if (p.matcher(sentence).find())
          score++;
      sentences.add(sentence);
      scores.put(sentence, score);
    }
    // List.sort is stable, so sentences with equal scores keep their order in the text. Identical
    // sentences share one map entry and one score.
    sentences.sort((a, b) -> scores.get(b) - scores.get(a));
    // Empty text gives two empty strings, and a single sentence is repeated.
    while (sentences.size() < 2)
      sentences.add(sentences.isEmpty() ? "" : sentences.get(0));
    return sentences.toArray(new String[sentences.size()]);
  }
}
