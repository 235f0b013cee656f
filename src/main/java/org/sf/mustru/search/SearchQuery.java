package org.sf.mustru.search;

import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.RAMDirectory;
import org.sf.mustru.utils.Constants;

/**
 * Runs a search query against the index and finds a spelling alternative for
 * the words that are not in it.
 */
public class SearchQuery {
  private IndexSearcher searcher;

  private SpellChecker spell;

  // the spelling alternative of the last query
  private String alt = "";

  private Logger logger = Logger.getLogger(SearchQuery.class.getName());

  /**
   * Return the hits of a query on the contents of the documents.
   */
  public Hits getHits(String q) throws IOException {
    // Runs on the first call only. The spell index is an in-memory copy of the contents words at
    // that moment and is never rebuilt.
    if (searcher == null) {
      searcher = (IndexSearcher) SearchTools.getSearcher(Constants
          .getINDEXDIR(), false);
      // the spell index holds the words of the index
      spell = new SpellChecker(new RAMDirectory());
      spell.indexDictionary(new LuceneDictionary(searcher.getIndexReader(),
          "contents"));
    }
    // Set before the search, so the alternative is kept even when parsing the query fails.
    alt = alternative(q);
    return searcher.search(SearchTools.parse(q));
  }

  /**
   * Return the query with each word that is not in the index replaced by the
   * closest one that is, "" if no word was replaced.
   */
  private String alternative(String q) throws IOException {
    StringBuilder sb = new StringBuilder();
    int last = 0;
    // Words are analysed, so they are lowercased and stop words are never checked. For example,
    // tolstoi comes back as tolstoy.
    TokenStream stream = new StandardAnalyzer().tokenStream("contents",
        new StringReader(q));
    for (Token token = stream.next(); token != null; token = stream.next()) {
      String word = token.termText();
      if (spell.exist(word))
        continue;
      String[] similar = spell.suggestSimilar(word, 1);
      if (similar.length == 0)
        continue;
      logger.debug("Did you mean " + similar[0] + " for " + word);
      // Offsets copy the text between replaced words unchanged, which keeps spacing and
      // punctuation.
      sb.append(q, last, token.startOffset()).append(similar[0]);
      last = token.endOffset();
    }
    // last stays 0 only when nothing was replaced, because every token ends past offset 0.
    return (last == 0) ? "" : sb.append(q.substring(last)).toString();
  }

  public String getAlt() {
    return alt;
  }
}
