/*
 * Serves search and question requests: doGet reads the query text "q" and a "type" parameter, gets
 * Lucene hits from one of four sources, and fills a paging bean from the request's page
 * parameters. It then builds either an answer bean of highlighted passages or a document bean of
 * highlighted snippets, and forwards to a JSP. init opens the Berkeley DB environment, the index
 * searcher and the doc-type table once; destroy closes them. The query, the question object and
 * the noun patterns live in fields, so a request's steps must run in order: hits, then cbean, then
 * the answer or doc bean.
 */
package org.sf.mustruweb;

import com.sleepycat.je.DatabaseEntry;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.sf.mustru.crawl.CrawlConfig;
import org.sf.mustru.docs.IndexableDoc;
import org.sf.mustru.search.SearchQuery;
import org.sf.mustru.search.SearchQuestion;
import org.sf.mustru.search.SearchTools;
import org.sf.mustru.utils.Constants;
import org.sf.mustru.utils.DbTools;
import org.sf.mustru.utils.StringTools;

/**
 * Servlet that runs search and question requests and forwards the results
 * to the JSP pages.
 *  
 */
public final class Search extends HttpServlet {
  static final long serialVersionUID = 7225456138146845275L;

  // the query string
  private String q;

  /**
   * Produces hits for SEARCH requests; its getAlt value is also copied into the common bean for
   * every request type.
   */
  private SearchQuery sQuery;

  /**
   * Produces hits for ASK requests; createAbean then reads its nouns, verbs, adjectives, bigrams
   * and entities to pick and highlight passages.
   */
  private SearchQuestion sQuestion;

  /**
   * Opened once in init and used only for EXPAND and SIMILAR requests; it stays null if
   * getSearcher threw.
   */
  private Searcher is;

  /**
   * Holds the environment opened in init; createAbean and createDbean each open a named database
   * on it and close it again.
   */
  private DbTools dbt;

  /**
   * Rebuilt on each ASK request in createAbean, with entry i compiled from noun i, so hiliter can
   * pair nounPatterns[i] with nouns[i].
   */
  private Pattern[] nounPatterns;

  private Logger logger;

  /**
   * Maps the index's "type" field value to the IndexableDoc class name used to decode a stored
   * record; it is left empty if the file cannot be read.
   */
  Properties dprops = null;

  /**
   * Strips a trailing underscore-and-digits suffix from a key, e.g. "notes.txt_3" becomes
   * "notes.txt"; the $ anchor makes the lazy \d+? still take every trailing digit.
   */
  private static Pattern trimPattern = Pattern.compile("(_\\d+?)$");

  /**
   * Set up log4j and Lucene.
   */
  public void init() {
    // Logging is configured first so that the later steps can report failures.
    PropertyConfigurator.configure(Constants.LOG4J_FILE);
    logger = Logger.getLogger(Search.class.getName());
    CrawlConfig crawlConfig = new CrawlConfig(false);
    // The directories must be set in Constants before DbTools and getSearcher read them through
    // the getters.
    Constants.setDBDIR(crawlConfig.getDbDir());
    Constants.setINDEXDIR(crawlConfig.getIndexDir());
    dbt = new DbTools();
    dbt.openEnv(Constants.getDBDIR(), true);
    // Publishes the opened environment through Constants.
    Constants.setDbt(dbt);
    try {
      is = SearchTools.getSearcher(Constants.getINDEXDIR(), false);
    } catch (IOException ie) {
      logger.error("IO Error " + ie.getMessage());
    }
    sQuestion = new SearchQuestion();
    sQuery = new SearchQuery();

    // set up list of class objects
    try {
      // Created before loading, so dprops is non-null even when the file cannot be read.
      dprops = new Properties();
      FileInputStream in = new FileInputStream(Constants.DOCTYPES_FILE);
      dprops.load(in);
      in.close();
    } catch (IOException e) {
      logger.error("Could not read " + Constants.DOCTYPES_FILE + " "
          + e.getMessage());
    }

  }

  // synchronized: the query, the question and the noun patterns are kept in
  // fields of the one servlet instance
  public synchronized void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException {
    // Kept in a field because snippet reads the query text later in the same request.
    q = request.getParameter("q");
    // request contains either SEARCH, EXPAND, SIMILAR, or ASK
    String requestType = request.getParameter("type");

    // without a query or a request type, show the search form
    if (q == null || q.equals("") || requestType == null) {
      RequestDispatcher dispatcher = request.getRequestDispatcher("index.html");
      try {
        dispatcher.forward(request, response);
      } catch (IOException ie) {
        logger.error("IO Error: Could not forward to index.html: "
            + ie.getMessage());
      }

      return;
    }

    // Stays null for an unknown type or after an IO error; the bean builders treat null as no
    // hits.
    Hits hits = null;
    try {
      if (requestType.equals("SEARCH")) {
        hits = sQuery.getHits(q);
      } else if (requestType.equals("ASK")) {
        hits = sQuestion.getHits(q);
      } else if (requestType.equals("EXPAND")) {
        // EXPAND runs an expanded form of the query text directly on the searcher.
        hits = is.search(SearchTools.expandQuery(q));
      } else if (requestType.equals("SIMILAR")) {
        // SIMILAR ignores q's content and builds a query from the document named by the "dockey"
        // parameter.
        hits = is.search(SearchTools.similarDocs(request.getParameter("dockey"),
            dbt));
      }
    } catch (IOException ie) {
      logger.error("IO Error: Could not fetch hits" + ie.getMessage());
    }

    // The common bean is built first because its start and pageInc values drive the loops in
    // createAbean and createDbean.
    CommonBean cbean = createCbean(request, hits);
    request.setAttribute("cbean", cbean);
    try {
      // sQuestion is null only after destroy has run.
      if (requestType.equals("ASK") && sQuestion != null) {
        AnswerBean abean = createAbean(hits, cbean);
        request.setAttribute("abean", abean);
      } else {
        DocBean dbean = createDbean(hits, cbean);
        request.setAttribute("dbean", dbean);
      }
    } catch (IOException ie) {
      logger
          .error("IO Error: Could not create doc/answer bean: " + ie.getMessage());
    }

    String address = requestType.equals("ASK") ? "/WEB-INF/answers.jsp"
        : "/WEB-INF/documents.jsp";
    RequestDispatcher dispatcher = request.getRequestDispatcher(address);
    try {
      dispatcher.forward(request, response);
    } catch (IOException ie) {
      logger.error("IO Error: Could not forward request: " + ie.getMessage());
    }
  }

  private CommonBean createCbean(HttpServletRequest request, Hits hits) {
    CommonBean cbean = new CommonBean();
    // A null hits object counts as zero hits, giving zero pages and an empty range.
    int hitsLen = (hits != null) ? hits.length() : 0;
    cbean.setQ(this.q);
    cbean.setNumHits(hitsLen);
    cbean.setAlt(sQuery.getAlt());
    int pageInc = (request.getParameter("pageInc") == null) ? 10
        : Integer.parseInt(request.getParameter("pageInc"));
    cbean.setPageInc(pageInc);
    int numPages = hitsLen / pageInc;
    // Rounds the page count up: 25 hits with pageInc 10 gives 2 full pages plus 1, so 3 pages.
    numPages = numPages + ((hitsLen % pageInc) == 0 ? 0 : 1);
    cbean.setNumPages(numPages);
    int startPage = (request.getParameter("startPage") == null) ? 0
        : Integer.parseInt(request.getParameter("startPage"));
    // A startPage equal to numPages is kept; only larger values reset to 0.
    if (startPage > numPages)
      startPage = 0;
    cbean.setStartPage(startPage);
    int currentPage = (request.getParameter("currentPage") == null) ? 0
        : Integer.parseInt(request.getParameter("currentPage"));
    if (currentPage > numPages)
      currentPage = 0;
    cbean.setCurrentPage(currentPage);
    // Example: currentPage 2 with pageInc 10 gives start 20; with 25 hits end is clipped to 25.
    int start = currentPage * pageInc;
    cbean.setStart(start);
    int end = (start + pageInc < hitsLen) ? start + pageInc : hitsLen;
    cbean.setEnd(end);
    cbean.setType(request.getParameter("type"));
    return cbean;
  }

  private AnswerBean createAbean(Hits hits, CommonBean cbean)
      throws IOException {
    AnswerBean abean = new AnswerBean();
    if (hits == null) {
      abean.setAnswers(null);
      return abean;
    }
    ArrayList<Answer> alist = new ArrayList<Answer>();
    Matcher matcher = null;
    // Answers are read only from the files database, opened before the loop and closed after it.
    dbt.openDB("EXTRACT_FILES_DB", true, false);

    // compile patterns for use in the hiliter
    String[] qnouns = sQuestion.getNouns();
    nounPatterns = new Pattern[qnouns.length];
    for (int i = 0; i < qnouns.length; i++) {
      nounPatterns[i] = Pattern.compile(qnouns[i], Pattern.CASE_INSENSITIVE);
    }
    // Digests of passages already added on this page, used to drop repeated passages across
    // documents.
    ArrayList<String> digests = new ArrayList<String>();
    int numPageHits = 0;
    int inc = 0;
    // Runs from start towards the end of all hits; the page limit is enforced by the break below,
    // not by cbean's end.
    for (int i = cbean.getStart(); i < hits.length(); i++) {
      Document doc = hits.doc(i);
      String key = doc.get("key");
      DatabaseEntry data = new DatabaseEntry();
      // Keys missing from the database are skipped and do not count towards the page.
      if (dbt.fetch(key, data)) {
        IndexableDoc idoc = new IndexableDoc();
        idoc = idoc.getBdbBinding().entryToObject(data);
        String line = idoc.getContents().toString();
        // Probably be good to include title and summary...
        String passage[] = SearchTools.bestPassages(line, sQuestion.getNouns(),
            sQuestion.getVerbs(), sQuestion.getAdjectives(), sQuestion
                .getBigrams(), sQuestion.getEntities());
        matcher = trimPattern.matcher(key);
        if (matcher != null)
          key = matcher.replaceFirst("");
        // The # of passages to include (max 2)
        inc = 0;
        int j;
        // Takes up to two passages; a passage whose digest was already seen stops this document,
        // so its second passage is not tried. Example: passage 0 new and passage 1 repeated adds
        // one answer and leaves j at 1.
        for (j = 0; j < 2; j++) {
          String digest = StringTools.shaDigest(passage[j]);

          // check for previous entries for that document;
          if (digests.indexOf(digest) == -1) {
            digests.add(digest);
            Answer answer = new Answer();
            answer.setFileName(key);
            // Escaping comes before highlighting so the span tags inserted by hiliter stay as
            // markup.
            passage[j] = hiliter(escapeHtml(passage[j]), sQuestion.getNouns());
            answer.setPassage(passage[j]);
            // Both passages of a document carry the same hit score.
            answer.setScore(hits.score(i));
            alist.add(answer);
            inc = inc + 1;
          } else
            break;
        }
        // check the number of pages; only documents whose passages were all
        // added are counted
        if (j == 2) {
          numPageHits++;
          if (numPageHits >= cbean.getPageInc())
            break;
        }
      }
    }

    Answer[] answers = new Answer[alist.size()];
    alist.toArray(answers);
    abean.setAnswers(answers);
    dbt.closeDB();
    return abean;
  }

  private DocBean createDbean(Hits hits, CommonBean cbean) throws IOException {
    DocBean dbean = new DocBean();
    if (hits == null) {
      dbean.setDocuments(null);
      return dbean;
    }
    // these formatters are not shared...
    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM,
        Constants.locale);
    NumberFormat nf = NumberFormat.getInstance(Constants.locale);
    // One decimal place, so a length of 12345 bytes becomes 12.345 and prints as "12.3" in an
    // English locale.
    nf.setMaximumFractionDigits(1);
    nf.setMinimumFractionDigits(1);

    ArrayList<Doc> dlist = new ArrayList<Doc>();
    int numPageHits = 0;
    for (int i = cbean.getStart(); i < hits.length(); i++) {
      Document doc = hits.doc(i);
      String key = doc.get("key");
      String ftype = doc.get("type");
      DatabaseEntry data = new DatabaseEntry();
      // Email hits are read from the messages database, all other types from the files database,
      // opened anew for each hit.
      String dbname = (ftype.equalsIgnoreCase("email")) ? "EXTRACT_MESSAGES_DB"
          : "EXTRACT_FILES_DB";
      dbt.openDB(dbname, true, false);
      if (dbt.fetch(key, data)) {
        // Closed right after a successful fetch, before the record is decoded.
        dbt.closeDB();
        try {
          Doc document = new Doc();
          // Falls back to TextDoc when the type has no entry or an empty one.
          String docClass = dprops.getProperty(ftype);
          if (docClass == null || docClass.equals(""))
            docClass = "org.sf.mustru.docs.TextDoc";
          Class docType = Class.forName(docClass);
          IndexableDoc idoc = (IndexableDoc) docType.newInstance();
          // The binding of the concrete class decodes the stored record.
          idoc = idoc.getBdbBinding().entryToObject(data);

          String contents = idoc.getContents().toString();
          // Characters are filtered and the text clipped to 5000 characters before snippet runs
          // the highlighter over it.
          contents = StringTools.filterChars(contents);
          // clip the contents
          if (contents.length() > 5000)
            contents = contents.substring(0, 5000);
          // The contents are replaced by the HTML snippet before copying, so the Doc receives the
          // snippet, not the full text.
          idoc.setContents(new StringBuffer(snippet(contents)));
          this.copyBean(idoc, document);
          // The modification date is treated as milliseconds since the epoch.
          document.setFormatFileLength(nf.format(document.getFileLength() / 1000.0));
          document.setFormatMdate(df.format(new Date(document.getMdate())));
          document.setScore(hits.score(i));
          dlist.add(document);
          // Only documents that were built without error count towards the page limit.
          numPageHits++;
          if (numPageHits >= cbean.getPageInc())
            break;
        } catch (ClassNotFoundException ce) {
          logger.error("Could not get doc class : " + ce.getMessage());
        } catch (InstantiationException ie) {
          logger
              .error("Could not instantiate doc class: " + ie.getMessage());
        } catch (IllegalAccessException ae) {
          logger.error("Could not access class: " + ae.getMessage());
        }
      }
    }
    Doc[] docs = new Doc[dlist.size()];
    dlist.toArray(docs);
    dbean.setDocuments(docs);
    return dbean;
  }

  /**
   * Copies values from one JavaBean to another, with the same property names.
   * 
   * @param source
   *          The source bean
   * @param target
   *          The target bean
   */
  private void copyBean(Object source, Object target) {
    PropertyDescriptor[] sourceProperties = null;
    PropertyDescriptor[] targetProperties = null;

    // Identify the property descriptors for the source and target classes
    try {
      // Properties are matched by name only; the first target with the same name is used and the
      // search then stops.
      sourceProperties = Introspector.getBeanInfo(source.getClass())
          .getPropertyDescriptors();
      targetProperties = Introspector.getBeanInfo(target.getClass())
          .getPropertyDescriptors();
    } catch (IntrospectionException ie) {
      logger.error("Introspection error " + ie.getMessage());
    }

    // Copy "getters" from the source to "setters" on the target
    try {
      // One argument array is reused for every setter call.
      Object value[] = new Object[1];

      for (int i = 0; i < sourceProperties.length; i++) {
        String name = sourceProperties[i].getName();
        for (int j = 0; j < targetProperties.length; j++) {
          if (!targetProperties[j].getName().equals(name)) {
            continue;
          }
          Method read = sourceProperties[i].getReadMethod();
          Method write = targetProperties[j].getWriteMethod();
          // Properties without a getter on the source or a setter on the target are skipped; an
          // exception from any call stops the copying of the remaining properties.
          if (read != null && write != null) {
            // A null argument array invokes the getter with no arguments.
            value[0] = read.invoke(source, null);
            write.invoke(target, value);
          }
          break;
        }
      }
    } catch (IllegalAccessException ie) {
      logger.error("Illegal access error " + ie.getMessage());
    } catch (InvocationTargetException ie) {
      logger.error("Invocation error: " + ie.getMessage());
    }
  }

  /**
   * Return the relevant portions (snippets) of the document containing the
   * search terms.
   * 
   * @param text
   * @return an HTML-formatted body of text, containing highlighted matches.
   * @throws IOexception
   *           if the text cannot be tokenized.
   */
  private String snippet(String text) throws IOException {
    return snippet(text, null);
  }

  /**
   * Return the relevant portions (snippets) of the document containing the
   * search terms.
   * 
   * @param text
   * @return an HTML-formatted body of text, containing highlighted matches.
   * @throws IOexception
   *           if the text cannot be tokenized.
   */
  private String snippet(String text, String[] stopwords) throws IOException {
    StandardAnalyzer sAnalyzer;
    // Without stop words the analyzer's default stop set is used.
    if (stopwords == null)
      sAnalyzer = new StandardAnalyzer();
    else
      sAnalyzer = new StandardAnalyzer(stopwords);
    // The query text is run through the same analyzer as the document text, so the terms are
    // normalized alike.
    Token tokens[] = extractTokens(sAnalyzer, q);
    StringBuffer queryString = new StringBuffer();
    Query query;
    // watch out for tokens of size < 3
    for (int i = 0; i < tokens.length; i++) {
      if (tokens[i].termText().length() >= 3) {
        if (queryString.length() > 0)
          queryString.append(" OR ");
        queryString.append(tokens[i].termText());
      }
    }
    // The field name matches the one used for the token stream below, so the scorer finds the
    // query terms in it.
    QueryParser qp = new QueryParser("contents", sAnalyzer);

    String result = "";
    try {
      if (queryString.length() > 0) {
        query = qp.parse(queryString.toString());
        QueryScorer qScorer = new QueryScorer(query);
        SimpleHTMLFormatter formatter = new SimpleHTMLFormatter(
            "<span class=\"hlight\">", "</span>");
        Highlighter highlighter = new Highlighter(formatter,
            new SimpleHTMLEncoder(), qScorer);
        // Fragments of about 80 characters; up to three of the best are joined with "...<br>", and
        // SimpleHTMLEncoder escapes the text around the highlight spans.
        Fragmenter fragmenter = new SimpleFragmenter(80);
        highlighter.setTextFragmenter(fragmenter);
        TokenStream tokenStream = sAnalyzer.tokenStream("contents",
            new StringReader(text));
        result = highlighter.getBestFragments(tokenStream, text, 3, "...<br>");
      }
    } catch (ParseException pe) {
      logger.error("Query parse error " + pe.getMessage());
    }
    // With no usable terms or no matching fragment, the escaped output of StringTools.fillin is
    // returned instead.
    return (result.length() == 0) ? escapeHtml(StringTools.fillin(text, 250,
        true, '.', 3)) : result;
  }

  /**
   * Highlight a range of nouns in the passage.
   * 
   * @param passage
   *          the String which is used to return the answer (could be a phrase,
   *          sentence or even paragraph).
   * @param nouns
   *          the nouns which make up the answer
   * @return the passage with the nouns highlighted
   */
  private String hiliter(String passage, String[] nouns) {
    // Nouns shorter than three characters are not highlighted.
    for (int i = 0; i < nouns.length; i++) {
      if (nouns[i].length() >= 3) {
        String replace = "<span class=\"hlight\">" + escapeHtml(nouns[i])
            + "</span>";
        // Every case-insensitive match is replaced by the noun's own spelling, so noun "paris"
        // turns "PARIS" into a span around "paris"; quoteReplacement keeps any $ or \ in it
        // literal.
        passage = nounPatterns[i].matcher(passage).replaceAll(
            Matcher.quoteReplacement(replace));
      }
    }
    return passage;
  }

  /**
   * Escapes the five HTML-special characters, the single quote as a numeric reference, and copies
   * every other character unchanged.
   */
  private static String escapeHtml(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '&': sb.append("&amp;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Extracts the tokens in the sentence which will be used to match against the
   * sentence in the index.
   * 
   * @param analyzer
   *          the analyser which used to extract tokens
   * @param text
   *          the query to extract tokens from
   */
  private static Token[] extractTokens(Analyzer analyzer, String text)
      throws IOException {
    TokenStream stream = analyzer.tokenStream("contents", new StringReader(
        text));
    ArrayList<Token> tokenList = new ArrayList<Token>();
    Token token = null;
    // next() returns null once the stream is exhausted.
    while ((token = stream.next()) != null)
      tokenList.add(token);
    Token tokens[] = new Token[tokenList.size()];
    for (int i = 0; i < tokens.length; i++)
      tokens[i] = tokenList.get(i);
    return tokens;
  }

  /**
   * Drops the query helpers, closes the searcher if init opened one, then closes the database
   * environment.
   */
  public void destroy() {
    sQuestion = null;
    sQuery = null;
    try {
      if (is != null)
        is.close();
    } catch (IOException ie) {
      logger.error("IO Error: Could not close searcher " + ie.getMessage());
    }
    dbt.closeEnv();
  }
}
