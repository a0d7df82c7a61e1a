/*
 * Adds security headers to every response before passing the request down the chain. The
 * Content-Security-Policy header follows the flag and the custom text that HTMLAccessApp.init
 * loaded, and falls back to the built-in policy. The Referrer-Policy header is set only when
 * InstallerUtils reports that this is not a connection server; its value comes from
 * InstallerUtils.getReferrerPolicy, where "OFF" suppresses the header and null selects the
 * default.
 */
package com.solbevo.vdi.installer.ui.filters;

import com.solbevo.vdi.installer.HTMLAccessApp;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class CSPFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(HTMLAccessApp.class);
    /**
     * The built-in policy sent when no custom header is configured: default-src 'none' blocks any
     * resource kind not listed, and 'wasm-unsafe-eval' allows WebAssembly compilation.
     */
    public static final String CSP_HEADER = 
                                    "base-uri 'self';\n" + 
                                    "child-src 'self' blob:;\n" +
                                    "connect-src 'self' wss:;\n" +
                                    "default-src 'none';\n" +
                                    "font-src 'self';\n" +
                                    "form-action 'none';\n" +
                                    "frame-src 'self' blob:;\n" +
                                    "img-src 'self' data: blob:;\n" +
                                    "media-src 'self' blob:;\n" +
                                    "script-src 'self' 'wasm-unsafe-eval';\n" +
                                    "style-src 'self' 'unsafe-inline';\n" +
                                    "frame-ancestors 'self';\n" +
                                    "worker-src 'self';\n" +
                                    "object-src 'self' blob:;\n" +
                                    "manifest-src 'none'\n";

    public static final String REFERRER_POLICY_HEADER = "strict-origin-when-cross-origin";

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        HttpServletResponse response = (HttpServletResponse) servletResponse;
        if (HTMLAccessApp.ENABLE_CSP) {
            LOGGER.debug("Portal CSP is enabled");
            // A custom header replaces the built-in policy entirely; the two are not merged.
            String value = HTMLAccessApp.CUSTOM_CSP_HEADER == null ? CSP_HEADER : HTMLAccessApp.CUSTOM_CSP_HEADER;
            LOGGER.debug("Portal CSP header to: " + value);
            response.setHeader("Content-Security-Policy", value);
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Portal CSP is disabled");
        }
        final boolean isConnectionServer = InstallerUtils.isConnectionServer();
        if (!isConnectionServer) {
            final HttpServletRequest request = (HttpServletRequest) servletRequest;
            final String referrerPolicy = InstallerUtils.getReferrerPolicy(request, response);
            // Only the exact text "OFF" turns the header off; null selects the default
            // strict-origin-when-cross-origin.
            if (!"OFF".equals(referrerPolicy)) {
                LOGGER.debug("Portal Referrer-Policy is enabled");
                final String value = referrerPolicy == null ? REFERRER_POLICY_HEADER : referrerPolicy;
                LOGGER.debug("Portal Referrer-Policy header to: " + value);
                response.setHeader("Referrer-Policy", value);
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Portal Referrer-Policy is disabled");
            }
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Portal Referrer-Policy is not enabled in Connection Server");
        }
        // The headers are set before the chain runs, so they are already on the response before
        // any downstream code writes the body.
        filterChain.doFilter(servletRequest, servletResponse);
    }
}
