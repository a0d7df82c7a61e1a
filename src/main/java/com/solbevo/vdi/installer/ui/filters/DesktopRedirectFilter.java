/*
 * Answers every request it filters with a redirect and never calls the rest of the chain. The
 * target swaps the legacy desktop page for the web client page, keeps the query string, and
 * appends the desktop route fragment.
 */
package com.solbevo.vdi.installer.ui.filters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Filter implementation to handle External Desktop redirection from old URL to the new URL
 */
public class DesktopRedirectFilter implements Filter {

	private static final String LEGACY_DESKTOP_URL = "/desktop/index.html";
	private static final String NEW_CLIENT_BASE_URL = "/webclient/index.html";
	private static final String DESKTOP_SUFFIX = "#/desktop";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// no-op
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String desktopUrl = getRedirectPath(
				(HttpServletRequest) servletRequest);
		// The chain is never invoked, so no downstream filter or servlet sees these requests.
		response.sendRedirect(desktopUrl);
	}

	@Override
	public void destroy() {
		// no-op
	}
	
	/**
	 * Performs redirection from history url to new url
	 * @param request Servlet Request
	 * @return redirection URI
	 */
	private String getRedirectPath(HttpServletRequest request) {
			String requestURI = request.getRequestURI();
			String query = request.getQueryString();
			// Example: "/portal/desktop/index.html" with query "a=1" becomes
			// "/portal/webclient/index.html?a=1#/desktop". A URI that does not contain the legacy
			// path is left as it is but still gets the query and the fragment.
			requestURI = requestURI.replace(LEGACY_DESKTOP_URL, NEW_CLIENT_BASE_URL);
			StringBuffer buffer =  new StringBuffer(requestURI);
			if(query != null) {
				buffer.append("?");
				buffer.append(query);
			}
			// The fragment goes after the query, as URL syntax requires, and the browser uses it
			// to open the desktop view.
			buffer.append(DESKTOP_SUFFIX);
			return buffer.toString();
			
		}
}
