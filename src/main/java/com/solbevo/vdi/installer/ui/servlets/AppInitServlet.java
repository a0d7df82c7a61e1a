/*
 * Serves a GET endpoint that, given a matching token, runs HTMLAccessApp.init on the request and
 * prints the resulting configuration as plain text. The expected token is read from a local file
 * on every request and compared with the token parameter, ignoring case. A failed file read
 * answers 500, while a mismatch or any exception during the check, init or output answers 403.
 * POST requests are accepted but get an empty response.
 */
package com.solbevo.vdi.installer.ui.servlets;

import com.solbevo.vdi.installer.HTMLAccessApp;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;

public class AppInitServlet extends HttpServlet {

    private static final String TOKEN_PATH = "c:\\token.txt";
    
    private static final Logger LOGGER = Logger.getLogger(AppInitServlet.class);
    
    @Override
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String token = null;
        
        try {
            // The whole file, decoded with the platform default charset, is the token. Any
            // trailing line break in the file must therefore also appear in the parameter for it
            // to match.
            token = new String(Files.readAllBytes(Paths.get(TOKEN_PATH)));
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
            return;
        }
        
        try {
            // When the parameter is absent, t is null and the comparison below throws, which the
            // catch turns into a 403.
            String t = request.getParameter("token");
            if (t.equalsIgnoreCase(token)) {
                HTMLAccessApp.init(request);
                response.setContentType("text/plain");
                
                // With PROPERTIES null, only the three resource root lines are printed.
                if (HTMLAccessApp.PROPERTIES != null) {
                    for (Enumeration<String> names = (Enumeration<String>)HTMLAccessApp.PROPERTIES.propertyNames(); names.hasMoreElements();) {
                        String name = names.nextElement();
                        response.getWriter().println(name + " = " + HTMLAccessApp.PROPERTIES.getProperty(name));
                    }
                }
                response.getWriter().println("CUSTOM_RESOURCE_ROOT = " + HTMLAccessApp.CUSTOM_RESOURCE_ROOT);
                response.getWriter().println("CUSTOM_ICON_ROOT = " + HTMLAccessApp.CUSTOM_ICON_ROOT);
                response.getWriter().println("CUSTOM_BUNDLE_ROOT = " + HTMLAccessApp.CUSTOM_BUNDLE_ROOT);
            } else {
                response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
                return;
            }
            
        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
            return;
        }
    }

}
