/*
 * Redirects every request it sees rather than passing it down the filter chain, so no later filter
 * or servlet runs for it. The redirect target is the request's own URI plus its query string. When
 * the URI contains /webclient/ but does not name index.html, that segment is expanded to
 * /webclient/index.html.
 */
package com.solbevo.vdi.installer.ui.filters;

import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class ShortenRedirectFilter implements Filter {

    private static final String LANDING_URL_FRAGMENT = "/webclient/"; //$NON-NLS-1$
    private static final String SHORTEN_PART = "index.html"; //$NON-NLS-1$
    private static final String NEW_CLIENT_BASE_URL = "/webclient/index.html"; //$NON-NLS-1$
    private static final Logger LOGGER = Logger.getLogger(ShortenRedirectFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The filter chain is never invoked. sendRedirect answers with a 302 whose Location is the
        // rebuilt path.
        response.sendRedirect(getRedirectPath((HttpServletRequest) servletRequest));
    }

    @Override
    public void destroy()
    {
    }

    private String getRedirectPath(HttpServletRequest hsRequest) {

        String requestURI = hsRequest.getRequestURI();
        String query = hsRequest.getQueryString();

        LOGGER.trace("Entering redirect filter");

        // Example: /ctx/webclient/ contains the fragment and lacks index.html, so it becomes
        // /ctx/webclient/index.html. String.replace rewrites every occurrence of the fragment, not
        // just the first.
        if (requestURI.contains(LANDING_URL_FRAGMENT) && !requestURI.contains(SHORTEN_PART)) {
            LOGGER.trace("shorten general url detected");
            requestURI = requestURI.replace(LANDING_URL_FRAGMENT,NEW_CLIENT_BASE_URL);

        }
        StringBuffer sbAddress = new StringBuffer(requestURI);
        // The query is appended only when present. So /ctx/webclient/?a=1 redirects to
        // /ctx/webclient/index.html?a=1, while a request without a query gets no trailing question
        // mark.
        if (query != null) {
            sbAddress.append("?"); //$NON-NLS-1$
            sbAddress.append(query);
        }
        return sbAddress.toString();
    }
}
