<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, com.solbevo.vdi.installer.HTMLAccessApp" %>
<% ResourceBundle rb = HTMLAccessApp.getResouceBundle(request); %>
<!DOCTYPE html>
<html>
<head><title><%= rb.getString("title") %></title></head>
<body>
<h1><%= rb.getString("title") %></h1>
<ul>
  <li><a id="download" href="${download}"><%= rb.getString("install") %></a></li>
  <li><a id="webclient" href="webclient/index.html"><%= rb.getString("webclient") %></a></li>
  <li><a id="all" href="${all}"><%= rb.getString("downloadAll") %></a></li>
  <li><a id="help" href="${help}"><%= rb.getString("help") %></a></li>
</ul>
</body>
</html>
