/*
 * Answers every GET with a 404, logging the requested URI at debug level first. Other methods fall
 * back to HttpServlet's default handling.
 */
package com.solbevo.vdi.installer.ui.servlets;

import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

public class NoRedirectServlet extends HttpServlet{

    private static final Logger log = Logger.getLogger(NoRedirectServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        if(log.isDebugEnabled())
        {
            log.debug("Received a request " + req.getRequestURI() + //$NON-NLS-1$
                    " and returning a 404 response."); //$NON-NLS-1$
        }
        // sendError lets the container produce its configured error page for 404 rather than an
        // empty body.
        resp.sendError(HttpURLConnection.HTTP_NOT_FOUND);
    }
}
