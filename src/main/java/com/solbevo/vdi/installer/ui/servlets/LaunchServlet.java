package com.solbevo.vdi.installer.ui.servlets;

import com.solbevo.vdi.installer.ui.utils.Dict;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.jstl.core.Config;

import java.io.IOException;
import java.util.Locale;

/**
 * Entry page. "enable.download" and "enable.webclient" both default to true. Together they decide
 * between the main page, the installer, the web client and the help page.
 */
public class LaunchServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(LaunchServlet.class);
    
    private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

    protected static final long serialVersionUID = 1L;
    
    protected static final String MAIN_PAGE = "main.jsp"; //$NON-NLS-1$

    protected static final String HELP_PAGE = "/help.jsp"; //$NON-NLS-1$

    protected static final String WEB_CLIENT_PAGE = "/webclient/index.html"; //$NON-NLS-1$

    /*
     * (non-Javadoc)
     * 
     * @see
     * jakarta.servlet.http.HttpServlet#doGet(jakarta.servlet.http.HttpServletRequest
     * , jakarta.servlet.http.HttpServletResponse)
     */
    @Override
    public final void doGet(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // Set locale to JSTL
        Locale locale = request.getLocale();
        // Maps the browser locale to a supported candidate before JSTL uses it, so fmt tags on the
        // forwarded JSP format in that locale.
        locale = InstallerUtils.getCandidateLocale(locale);
        Config.set(request, Config.FMT_LOCALE, locale);

        // Get the properties
        Dict dict = InstallerUtils.getPortalResourceDict(request);
        
        // Check if download is enabled
        boolean enableDownload = InstallerUtils.getBoolean(dict, "enable.download", true); //$NON-NLS-1$
        if (log.isDebugEnabled())
        {
            log.debug("Enable download: " + enableDownload); //$NON-NLS-1$
        }

        // Check if web client is enabled
        boolean enableWebClient = InstallerUtils.getBoolean(dict, "enable.webclient", true); //$NON-NLS-1$
        if (log.isDebugEnabled())
        {
            log.debug("Enable web client: " + enableWebClient); //$NON-NLS-1$
        }
        
        // Get the download-all link
        String linkAll = InstallerUtils.replaceOldInstallerLinkIfNeeded(dict.get("link.download", //$NON-NLS-1$
                "https://downloads.example/clients")); //$NON-NLS-1$
        if (log.isDebugEnabled()) {
            log.debug("Download link URL is: " + linkAll); //$NON-NLS-1$
        }

        // Get the help link
        String linkHelp = dict.get("link.help", "https://docs.example/clients"); //$NON-NLS-1$ //$NON-NLS-2$
        if (log.isDebugEnabled())
        {
            log.debug("Help link URL is: " + linkHelp); //$NON-NLS-1$
        }
        
        // All settings are read before dispatch, so processRequest depends only on its arguments
        // and the request.
        processRequest(request, response, enableDownload, enableWebClient,
                linkAll, linkHelp, dict);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * jakarta.servlet.http.HttpServlet#doPost(jakarta.servlet.http.HttpServletRequest
     * , jakarta.servlet.http.HttpServletResponse)
     */
    @Override
    public final void doPost(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // POST is handled exactly like GET. Both methods are final, so subclasses extend behaviour
        // through redirect and launchURI instead.
        doGet(request, response);
    }

    private void processRequest(HttpServletRequest request,
            HttpServletResponse response, boolean enableDownload,
            boolean enableWebClient, String linkAll, String linkHelp, Dict dict)
            throws IOException, ServletException {

        // Check whether this request is HTML5 URI request. If so, just launch
        // the web client.
        if (enableWebClient && InstallerUtils.isURILaunch(request)) {
            // An HTML5 URI launch takes precedence over every other setting, but only while the
            // web client is enabled.
            launchURI(request, response);
            return;
        }

        // Get download link for current OS
        String linkInstaller = InstallerUtils.getInstallerLink(request, InstallerUtils.getClientOS(request));

        // Show main page if web client and download are both enabled
        if (enableDownload && enableWebClient) {
            // Both features enabled: forward to main.jsp with the installer, download-all and help
            // links as the request attributes "download", "all" and "help". The relative page name
            // resolves against the current request path.
            request.setAttribute("download", linkInstaller); //$NON-NLS-1$
            request.setAttribute("all", linkAll); //$NON-NLS-1$
            request.setAttribute("help", linkHelp); //$NON-NLS-1$
            request.getRequestDispatcher(MAIN_PAGE).forward(request, response);

            if (log.isDebugEnabled())
            {
                log.debug("Forward to the main page: " + MAIN_PAGE); //$NON-NLS-1$
            }
        } else if (enableDownload) {
            // Redirect to download page if only download is enabled
            redirect(response, linkInstaller);
            // Only download enabled: go straight to the installer link for the detected client OS.
            if (log.isDebugEnabled())
            {
                log.debug("Redirect to the download page: " + linkInstaller); //$NON-NLS-1$
            }
        } else if(enableWebClient) {
            // Redirect to web client
            String address = InstallerUtils.getAbsolutePath(WEB_CLIENT_PAGE,
                    request.getContextPath());
            // Only the web client enabled: send the browser to its index page under the context
            // path.
            redirect(response, address);
            if (log.isDebugEnabled())
            {
                log.debug("Redirect to the web client page: " + address); //$NON-NLS-1$
            }
        } else
        {
            // Redirect to help page
            String address = InstallerUtils.getAbsolutePath(HELP_PAGE,
                    request.getContextPath());
            // Neither feature enabled: the help page is the only destination left.
            redirect(response, address);
            if (log.isDebugEnabled())
            {
                log.debug("Forward to the admin help page: " + address); //$NON-NLS-1$
            }
        }
    }

    protected void forward(HttpServletRequest request,
            HttpServletResponse response, String destination)
            throws IOException, ServletException {
        // Use RequestDispatcher#forward() to send to another servlet or JSP.
        // The forward mechanism should only be used to send the request
        // internally within the same application
        RequestDispatcher rd = request.getRequestDispatcher(destination);
        rd.forward(request, response);
    }

    /**
     * Every redirect in this servlet passes through here, so an override changes all of them at
     * once.
     */
    protected void redirect(HttpServletResponse response, String destination)
            throws IOException, ServletException {
        response.sendRedirect(destination);
    }

    protected void launchURI(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        // The web client page under the context path, followed by "?" and the incoming query
        // string. For example, a query "a=1" becomes ".../webclient/index.html?a=1".
        StringBuffer address = new StringBuffer(
                InstallerUtils.getAbsolutePath(WEB_CLIENT_PAGE,
                        request.getContextPath()));
        address.append("?"); //$NON-NLS-1$
        address.append(request.getQueryString());
        redirect(response, address.toString());
    }

}
