/*
 * Gates requests on the enable.webclient entry of the portal resource dictionary, read through
 * InstallerUtils.getBoolean with true passed as its last argument. When the result is true, the
 * request continues down the filter chain unchanged. Otherwise the client is redirected to
 * index.jsp under the context path and the chain is not called.
 */
package com.solbevo.vdi.installer.ui.filters;

import com.solbevo.vdi.installer.ui.utils.Dict;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils;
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

public class WebClientFilter implements Filter {

    private static final Logger log = Logger.getLogger(WebClientFilter.class);

    @Override
    public void init(final FilterConfig config) throws ServletException
    {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException,
        ServletException {
        Dict dict = InstallerUtils.getPortalResourceDict((HttpServletRequest) request);
        boolean enableWebClient = InstallerUtils.getBoolean(dict, "enable.webclient", true); //$NON-NLS-1$

        if (log.isDebugEnabled())
        {
            log.debug("Enable web client: " + enableWebClient); //$NON-NLS-1$
        }
        if (!enableWebClient) {
            final HttpServletResponse httpServletResponse = (HttpServletResponse) response;
            // The target is built from /index.jsp and the request's context path by
            // InstallerUtils.getAbsolutePath. Returning here keeps the chain from also handling
            // the response.
            httpServletResponse.sendRedirect(InstallerUtils.getAbsolutePath("/index.jsp", ((HttpServletRequest) request).getContextPath())); //$NON-NLS-1$
            return;
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy()
    {
    }

}
