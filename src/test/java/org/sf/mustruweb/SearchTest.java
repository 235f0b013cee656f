/*
 * Tests the Search servlet's search, expand, similar and ask requests, and the OpenBrowser
 * servlet, against a small index built once from six files under target/test-files. index() writes
 * the files, points the dbDir and indexDir system properties at target/test-data, runs the
 * crawler, then initializes the shared servlet, and every test depends on that order. get() drives
 * doGet with a mocked request and collects the attributes it sets and its forward path into a map.
 * Separate tests call SearchQuestion tagging and SearchTools.bestPassages directly to check the
 * query words and the ranking.
 */
package org.sf.mustruweb;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.sf.mustru.crawl.Crawler;
import org.sf.mustru.search.SearchQuestion;
import org.sf.mustru.search.SearchTools;

/**
 * The jobs of the Search servlet, on an index that the crawler's stand-in
 * builds under target/.
 */
public class SearchTest {
  /**
   * Opening tag that wraps highlighted words in contents and passages; the assertions expect it
   * followed by the word and a closing span.
   */
  private static final String HL = "<span class=\"hlight\">";

  /**
   * Absolute, so the file names the crawler stores compare equal to those that path() builds.
   */
  private static File dir = new File("target/test-files").getAbsoluteFile();

  /**
   * One servlet instance serves all tests and both threads in search(), so init() runs once, in
   * index().
   */
  private static Search search = new Search();

  @BeforeClass
  public static void index() throws Exception {
    dir.mkdirs();
    // "Tolstoy" occurs only here, so a plain search for it gives one hit. Its words "aristocratic
    // families" and "Russia" link it to dostoevsky.txt for the expand and similar tests.
    write("tolstoy.txt", "Leo Tolstoy wrote the novel War and Peace. The novel "
        + "follows aristocratic families in Russia during the Napoleonic wars.");
    // Longer than 250 characters and without "tolstoy", so an expanded search reaches it only
    // through shared words, and its summary is the cut text ending in "...".
    write("dostoevsky.txt", "Fyodor Dostoevsky wrote Crime and Punishment. His "
        + "stories follow aristocratic families and the poor of Saint Petersburg "
        + "in Russia. He was sent to a prison camp in Siberia and came back to "
        + "write about faith, guilt and freedom in long books that are still read "
        + "today by many readers all over the world, in many languages.");
    write("peace.txt", "Peace came back to Russia after the war in the novel.");
    // Shares no content word with the Tolstoy text, so a similar-documents query must leave it
    // out; openFile also serves it back.
    write("garden.txt", "Tomatoes grow well in a sunny garden.");
    // The bold tags must come back escaped as text, not as markup.
    write("chekhov.txt", "Anton Chekhov wrote plays like <b>The Seagull</b>.");
    // Not a .txt file, yet search() expects it among the three "novel" hits.
    write("letter.eml", "Subject: Reading group\n\nWe read the novel next month.");
    // Set before the crawler runs, since CrawlConfig gives system properties precedence over
    // conf/crawl.properties.
    System.setProperty("dbDir", "target/test-data/db");
    System.setProperty("indexDir", "target/test-data/index");
    Crawler.main(new String[] { dir.getPath() });
    search.init();
  }

  private static void write(String name, String text) throws Exception {
    Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
  }

  /** Runs a request through doGet and returns the attributes it set. */
  private static Map<String, Object> get(String... params) throws Exception {
    HttpServletRequest request = mock(HttpServletRequest.class);
    Map<String, Object> attributes = new HashMap<String, Object>();
    // Parameters alternate name and value, so "q","novel" stubs getParameter("q") to return
    // "novel". Unstubbed names return null, which is how the missing-type and missing-query cases
    // are built.
    for (int i = 0; i < params.length; i += 2)
      when(request.getParameter(params[i])).thenReturn(params[i + 1]);
    // Copies each setAttribute call into the map so the beans can be read after doGet.
    doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1))).when(
        request).setAttribute(anyString(), any());
    // Records the path given to getRequestDispatcher as "forward" and returns a mock dispatcher
    // whose forward does nothing.
    when(request.getRequestDispatcher(anyString())).thenAnswer(a -> {
      attributes.put("forward", a.getArgument(0));
      return mock(RequestDispatcher.class);
    });
    search.doGet(request, mock(HttpServletResponse.class));
    return attributes;
  }

  private static Doc[] docs(Map<String, Object> attributes) {
    return ((DocBean) attributes.get("dbean")).getDocuments();
  }

  private static String path(String name) {
    return new File(dir, name).getPath();
  }

  @Test
  public void search() throws Exception {
    Map<String, Object> result = get("q", "novel", "type", "SEARCH");
    assertEquals("/WEB-INF/documents.jsp", result.get("forward"));
    Doc[] docs = docs(result);
    // "novel" occurs in tolstoy.txt, peace.txt and letter.eml only.
    assertEquals(3, docs.length);
    HashSet<String> names = new HashSet<String>();
    for (Doc doc : docs) {
      names.add(doc.getFileName());
      assertTrue(doc.getContents().toString().contains(HL + "novel</span>"));
      assertFalse(doc.getFormatFileLength().isEmpty());
      assertFalse(doc.getFormatMdate().isEmpty());
    }
    assertTrue(names.contains(path("letter.eml")));

    // With one hit per page and currentPage 1, the page holds the second hit of the first search,
    // so hit order must not change between requests.
    Doc[] second = docs(get("q", "novel", "type", "SEARCH", "pageInc", "1",
        "currentPage", "1"));
    assertEquals(1, second.length);
    assertEquals(docs[1].getFileName(), second[0].getFileName());

    // "tolstoi" matches nothing, and SearchQuery replaces it with the closest indexed word, giving
    // the alternative "tolstoy".
    CommonBean cbean = (CommonBean) get("q", "tolstoi", "type", "SEARCH").get(
        "cbean");
    assertEquals(0, cbean.getNumHits());
    assertEquals("tolstoy", cbean.getAlt());

    // An empty or missing query, or a missing type, sends the user back to index.html.
    assertEquals("index.html", get("q", "", "type", "SEARCH").get("forward"));
    assertEquals("index.html", get("type", "SEARCH").get("forward"));
    assertEquals("index.html", get("q", "novel").get("forward"));

    // markup in a document is shown as text
    assertEquals("Anton " + HL + "Chekhov</span> wrote plays like "
        + "&lt;b&gt;The Seagull&lt;/b&gt;.", docs(get("q", "chekhov", "type",
        "SEARCH"))[0].getContents().toString());

    // a second user's request waits until the first one is done
    Thread other = new Thread(() -> {
      try {
        get("q", "tolstoy", "type", "SEARCH");
      } catch (Exception e) {
      }
    });
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getParameter("q")).thenReturn("novel");
    // The first time doGet reads the type, this answer starts the other request and waits at most
    // a second for it, so the two requests overlap. If the servlet holds the other back, the join
    // simply times out and this request goes on.
    when(request.getParameter("type")).thenAnswer(a -> {
      if (other.getState() == Thread.State.NEW) {
        other.start();
        other.join(1000);
      }
      return "SEARCH";
    });
    when(request.getRequestDispatcher(anyString())).thenReturn(
        mock(RequestDispatcher.class));
    search.doGet(request, mock(HttpServletResponse.class));
    // Waits for the other request so that it finishes before the test does.
    other.join();
    ArgumentCaptor<Object> cbean2 = ArgumentCaptor.forClass(Object.class);
    // verify requires exactly one cbean attribute on this request, and that bean must still hold
    // this request's query.
    verify(request).setAttribute(eq("cbean"), cbean2.capture());
    assertEquals("novel", ((CommonBean) cbean2.getValue()).getQ());
  }

  @Test
  public void ask() throws Exception {
    Map<String, Object> result = get("q",
        "Who wrote the novel War and Peace in Russia?", "type", "ASK");
    assertEquals("/WEB-INF/answers.jsp", result.get("forward"));
    Answer[] answers = ((AnswerBean) result.get("abean")).getAnswers();
    HashSet<String> files = new HashSet<String>(), passages = new HashSet<String>();
    for (Answer answer : answers) {
      files.add(answer.getFileName());
      // HashSet.add returns false for a repeated passage, so any duplicate fails the assertion
      // with that passage as the message.
      assertTrue(answer.getPassage(), passages.add(answer.getPassage()));
    }
    assertTrue(files.containsAll(Arrays.asList(path("tolstoy.txt"),
        path("peace.txt"))));
    // The best passage must highlight the noun "novel" and each word of the entity "War and
    // Peace".
    assertTrue(answers[0].getPassage().contains(HL + "novel</span> " + HL
        + "War</span> and " + HL + "Peace</span>"));

    answers = ((AnswerBean) get("q", "Who wrote plays?", "type", "ASK").get(
        "abean")).getAnswers();
    assertEquals("Anton Chekhov wrote " + HL + "plays</span> like "
        + "&lt;b&gt;The Seagull&lt;/b&gt;.", answers[0].getPassage());
  }

  @Test
  public void questionTagging() throws Exception {
    // getHits runs against the shared index, then the getters return the word lists left by this
    // question.
    SearchQuestion question = new SearchQuestion();
    question.getHits("Who wrote the famous novel War and Peace in Russia?");
    assertArrayEquals(new String[] { "novel", "War", "Peace", "Russia" },
        question.getNouns());
    assertArrayEquals(new String[] { "wrote" }, question.getVerbs());
    assertArrayEquals(new String[] { "famous" }, question.getAdjectives());
    // "and" joins War and Peace because it is a conjunction followed by a proper noun; "in" ends
    // that run, and the end of the tokens after "?" closes "Russia".
    assertArrayEquals(new String[] { "War and Peace", "Russia" }, question
        .getEntities());
    // Only adjacent content words pair up, so the conjunction keeps "War and" out and the
    // determiner separates "wrote" from "famous".
    assertArrayEquals(new String[] { "famous novel", "novel War" }, question
        .getBigrams());
  }

  @Test
  public void passageRanking() {
    String[] nouns = { "Tolstoy" }, none = {}, entities = { "War and Peace" };
    // Scores: "Tolstoy wrote War and Peace." matches both words for 2, "Tolstoy was born in
    // Russia." matches one for 1, "Gardens grow." matches none; the sort puts the highest first.
    assertArrayEquals(new String[] { "Tolstoy wrote War and Peace.",
        "Tolstoy was born in Russia.", "Gardens grow." }, SearchTools
        .bestPassages("Gardens grow. Tolstoy wrote War and Peace. Tolstoy was "
            + "born in Russia.", nouns, none, none, none, entities));
    // A single sentence is repeated to reach the minimum of two entries.
    assertArrayEquals(new String[] { "Gardens grow.", "Gardens grow." },
        SearchTools.bestPassages("Gardens grow.", nouns, none, none, none,
            entities));
  }

  @Test
  public void expand() throws Exception {
    // A plain search finds only the Tolstoy file, while the expanded query adds the telling words
    // of its best hits and must also reach dostoevsky.txt.
    assertEquals(1, docs(get("q", "tolstoy", "type", "SEARCH")).length);
    Doc[] docs = docs(get("q", "tolstoy", "type", "EXPAND"));
    assertEquals(path("tolstoy.txt"), docs[0].getFileName());
    Doc dostoevsky = null;
    for (Doc doc : docs)
      if (doc.getFileName().equals(path("dostoevsky.txt")))
        dostoevsky = doc;
    // no snippet matches: the summary is the text cut near 250 characters
    String summary = dostoevsky.getContents().toString();
    // The text is cut near 250 characters at a word boundary, and the trailing dots keep it under
    // the 260 bound.
    assertTrue(summary.length() < 260 && summary.endsWith("..."));
  }

  @Test
  public void similar() throws Exception {
    // dockey is the key the document is stored under, which here is the file's path.
    Doc[] docs = docs(get("q", "tolstoy", "type", "SIMILAR", "dockey",
        path("tolstoy.txt")));
    // The source document ranks first because it shares every word with itself.
    assertEquals(path("tolstoy.txt"), docs[0].getFileName());
    HashSet<String> names = new HashSet<String>();
    for (Doc doc : docs)
      names.add(doc.getFileName());
    assertTrue(names.contains(path("dostoevsky.txt")));
    // garden.txt shares no content word with the Tolstoy text.
    assertFalse(names.contains(path("garden.txt")));
  }

  @Test
  public void openFile() throws Exception {
    OpenBrowser open = new OpenBrowser();
    open.init();
    HttpServletRequest request = mock(HttpServletRequest.class);
    HttpServletResponse response = mock(HttpServletResponse.class);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies each byte into out, so the served file can be compared as text.
    when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
      public void write(int b) {
        out.write(b);
      }

      public boolean isReady() {
        return true;
      }

      public void setWriteListener(WriteListener listener) {
      }
    });
    when(request.getParameter("p")).thenReturn(path("garden.txt"));
    open.doGet(request, response);
    verify(response).setContentType("text/plain");
    assertEquals("Tomatoes grow well in a sunny garden.", out.toString("UTF-8"));

    // a file that was not indexed forwards to the error page with the message
    request = mock(HttpServletRequest.class);
    RequestDispatcher dispatcher = mock(RequestDispatcher.class);
    // pom.xml was not crawled; q, start and pageInc are set so the error page keeps the search
    // context.
    when(request.getParameter("p")).thenReturn("pom.xml");
    when(request.getParameter("q")).thenReturn("war");
    when(request.getParameter("start")).thenReturn("0");
    when(request.getParameter("pageInc")).thenReturn("10");
    when(request.getRequestDispatcher("error.jsp")).thenReturn(dispatcher);
    open.doGet(request, response);
    verify(dispatcher).forward(request, response);
    ArgumentCaptor<Object> cbean = ArgumentCaptor.forClass(Object.class);
    verify(request).setAttribute(eq("cbean"), cbean.capture());
    assertEquals("Could not read file: pom.xml", ((CommonBean) cbean.getValue())
        .getMessage());
    assertEquals("war", ((CommonBean) cbean.getValue()).getQ());
    // The failed request wrote nothing, so out still holds only the garden text.
    assertEquals("Tomatoes grow well in a sunny garden.", out.toString("UTF-8"));
  }
}
