<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder, org.apache.lucene.search.highlight.SimpleHTMLEncoder, org.sf.mustruweb.*" %>
<%
  CommonBean cb = (CommonBean) request.getAttribute("cbean");
  DocBean db = (DocBean) request.getAttribute("dbean");
  String q = URLEncoder.encode(cb.getQ(), "UTF-8");
  String dockey = request.getParameter("dockey");
  String pageLink = "search?q=" + q + "&type=" + cb.getType() + "&pageInc=" + cb.getPageInc()
      + (dockey == null ? "" : "&dockey=" + URLEncoder.encode(dockey, "UTF-8"));
%>
<html>
<head><title>Search results</title><style>.hlight { background: yellow; }</style></head>
<body>
<form action="search" method="get">
  <input type="text" name="q" size="50" value="<%= cb.getQ().replaceAll("\"", "&quot;") %>">
  <input type="hidden" name="type" value="SEARCH">
  <input type="submit" value="Search">
</form>
<p><%= cb.getNumHits() %> hits
  <a href="search?q=<%= q %>&type=EXPAND&pageInc=<%= cb.getPageInc() %>">expand</a></p>
<% if (cb.getAlt().length() > 0) { %>
<p>Did you mean <a href="search?q=<%= URLEncoder.encode(cb.getAlt(), "UTF-8") %>&type=SEARCH"><%= cb.getAlt() %></a>?</p>
<% } %>
<%
  Doc[] docs = (db == null || db.getDocuments() == null) ? new Doc[0] : db.getDocuments();
  for (Doc d : docs) {
    String name = URLEncoder.encode(d.getFileName(), "UTF-8");
%>
<p><a href="open?p=<%= name %>&q=<%= q %>&start=<%= cb.getStart() %>&pageInc=<%= cb.getPageInc() %>"><%= SimpleHTMLEncoder.htmlEncode(d.getTitle().length() > 0 ? d.getTitle() : d.getFileName()) %></a><br>
<%= d.getContents() %><br>
<small><%= d.getFileName() %> - <%= d.getFormatFileLength() %> KB - <%= d.getFormatMdate() %> - score <%= d.getScore() %>
- <a href="search?q=<%= q %>&type=SIMILAR&dockey=<%= name %>">similar</a></small></p>
<% } %>
<p>
<% for (int p = cb.getStartPage(); p < cb.getNumPages() && p < cb.getStartPage() + 10; p++) {
     if (p == cb.getCurrentPage()) { %><b><%= p + 1 %></b>
<%   } else { %><a href="<%= pageLink %>&startPage=<%= cb.getStartPage() %>&currentPage=<%= p %>"><%= p + 1 %></a>
<%   } } if (cb.getStartPage() + 10 < cb.getNumPages()) { %>
<a href="<%= pageLink %>&startPage=<%= cb.getStartPage() + 10 %>&currentPage=<%= cb.getStartPage() + 10 %>">next</a>
<% } %>
</p>
</body>
</html>
