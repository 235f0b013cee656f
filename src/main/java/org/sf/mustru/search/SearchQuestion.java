package org.sf.mustru.search;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.tokenize.SimpleTokenizer;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Searcher;
import org.sf.mustru.utils.Constants;

/**
 * Runs a question against the index: the words of the question are tagged
 * with their parts of speech, and its nouns, verbs, adjectives, entities and
 * bigrams make up the query.
 */
public class SearchQuestion {
  private POSTaggerME tagger;

  private Searcher searcher;

  // the words and phrases of the last question
  private String[] nouns = new String[0];

  private String[] verbs = new String[0];

  private String[] adjectives = new String[0];

  private String[] bigrams = new String[0];

  private String[] entities = new String[0];

  private Logger logger = Logger.getLogger(SearchQuestion.class.getName());

  /**
   * Load the English part of speech model.
   */
  public SearchQuestion() {
    // The model is read from the classpath root. A read failure is only logged.
    try (InputStream in = SearchQuestion.class
        .getResourceAsStream("/en-pos-maxent.bin")) {
      tagger = new POSTaggerME(new POSModel(in));
    } catch (IOException ie) {
      logger.error("Could not load the part of speech model " + ie.getMessage());
    }
  }

  /**
   * Return the hits of a question; nouns weigh most, entities and bigrams are
   * phrases.
   */
  public Hits getHits(String question) throws IOException {
    if (searcher == null)
      searcher = SearchTools.getSearcher(Constants.getINDEXDIR(), false);
    tag(question);
    // For "Who wrote the famous novel War and Peace in Russia?" this builds: novel^2 War^2 Peace^2
    // Russia^2 wrote famous "War and Peace" "Russia" "famous novel" "novel War".
    StringBuilder query = new StringBuilder();
    append(query, nouns, "", "^2 ");
    append(query, verbs, "", " ");
    append(query, adjectives, "", " ");
    append(query, entities, "\"", "\" ");
    append(query, bigrams, "\"", "\" ");
    return searcher.search(SearchTools.parse(query.toString()));
  }

  private static void append(StringBuilder query, String[] words,
      String before, String after) {
    // Escaping keeps characters such as ? or quotes in a word from being read as query syntax.
    for (String word : words)
      query.append(before).append(QueryParser.escape(word)).append(after);
  }

  /**
   * Sort the words of a question by their parts of speech.
   */
  private void tag(String question) {
    String[] tokens = SimpleTokenizer.INSTANCE.tokenize(question);
    // There is one tag per token, in the same order, so tags[i] belongs to tokens[i].
    String[] tags = tagger.tag(tokens);
    ArrayList<String> n = new ArrayList<String>(), v = new ArrayList<String>(), a = new ArrayList<String>();
    ArrayList<String> b = new ArrayList<String>(), e = new ArrayList<String>();
    String entity = null;
    for (int i = 0; i < tokens.length; i++) {
      // NNP also starts with NN, so proper nouns count as nouns as well as being collected into
      // entities.
      if (tags[i].startsWith("NN"))
        n.add(tokens[i]);
      else if (tags[i].startsWith("VB"))
        v.add(tokens[i]);
      else if (tags[i].startsWith("JJ"))
        a.add(tokens[i]);
      // Two content words side by side make a bigram, such as famous novel. A stop word or
      // conjunction between them breaks the pair.
      if (i > 0 && isContent(tags[i - 1]) && isContent(tags[i]))
        b.add(tokens[i - 1] + " " + tokens[i]);

      // a run of proper nouns, which a conjunction may join
      if (tags[i].startsWith("NNP"))
        entity = (entity == null) ? tokens[i] : entity + " " + tokens[i];
      else if (entity != null && tags[i].equals("CC") && i + 1 < tokens.length
          && tags[i + 1].startsWith("NNP"))
        entity = entity + " " + tokens[i];
      else if (entity != null) {
        // Any other token ends the run. A CC joins only when a proper noun follows, so War and
        // Peace is one entity while a trailing and is dropped.
        e.add(entity);
        entity = null;
      }
    }
    // A run that reaches the last token is never closed inside the loop.
    if (entity != null)
      e.add(entity);
    // The fields are replaced whole, so the getters show only the last question.
    nouns = n.toArray(new String[0]);
    verbs = v.toArray(new String[0]);
    adjectives = a.toArray(new String[0]);
    bigrams = b.toArray(new String[0]);
    entities = e.toArray(new String[0]);
  }

  private static boolean isContent(String tag) {
    return tag.startsWith("NN") || tag.startsWith("VB") || tag.startsWith("JJ");
  }

  public String[] getNouns() {
    return nouns;
  }

  public String[] getVerbs() {
    return verbs;
  }

  public String[] getAdjectives() {
    return adjectives;
  }

  public String[] getBigrams() {
    return bigrams;
  }

  public String[] getEntities() {
    return entities;
  }
}
