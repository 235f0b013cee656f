<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder, org.sf.mustruweb.*" %>
<%
  CommonBean cb = (CommonBean) request.getAttribute("cbean");
  AnswerBean ab = (AnswerBean) request.getAttribute("abean");
  String q = URLEncoder.encode(cb.getQ(), "UTF-8");
%>
<html>
<head><title>Answers</title><style>.hlight { background: yellow; }</style></head>
<body>
<form action="search" method="get">
  <input type="text" name="q" size="50" value="<%= cb.getQ().replaceAll("\"", "&quot;") %>">
  <input type="hidden" name="type" value="ASK">
  <input type="submit" value="Ask">
</form>
<%
  Answer[] answers = (ab == null || ab.getAnswers() == null) ? new Answer[0] : ab.getAnswers();
  for (Answer a : answers) {
%>
<p><%= a.getPassage() %><br>
<small><a href="open?p=<%= URLEncoder.encode(a.getFileName(), "UTF-8") %>&q=<%= q %>&start=<%= cb.getStart() %>&pageInc=<%= cb.getPageInc() %>"><%= a.getFileName() %></a>
- score <%= a.getScore() %></small></p>
<% } %>
</body>
</html>
