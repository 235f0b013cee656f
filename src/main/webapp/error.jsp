<%@ page contentType="text/html; charset=UTF-8" import="org.sf.mustruweb.CommonBean" %>
<% CommonBean cb = (CommonBean) request.getAttribute("cbean"); %>
<html>
<head><title>Error</title></head>
<body>
<p><%= cb.getMessage() %></p>
<form action="search" method="get">
  <input type="text" name="q" size="50" value="<%= cb.getQ() %>">
  <input type="hidden" name="type" value="SEARCH">
  <input type="hidden" name="pageInc" value="<%= cb.getPageInc() %>">
  <input type="submit" value="Search">
</form>
</body>
</html>
