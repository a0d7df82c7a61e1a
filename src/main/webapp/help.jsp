<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, com.solbevo.vdi.installer.HTMLAccessApp" %>
<% ResourceBundle rb = HTMLAccessApp.getResouceBundle(request); %>
<!DOCTYPE html>
<html>
<head><title><%= rb.getString("title") %></title></head>
<body>
<h1><%= rb.getString("title") %></h1>
<p><%= rb.getString("disabled") %></p>
</body>
</html>
