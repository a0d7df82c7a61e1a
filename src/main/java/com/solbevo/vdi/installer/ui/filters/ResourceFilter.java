package com.solbevo.vdi.installer.ui.filters;

import com.solbevo.vdi.installer.resource.ResourceType;
import com.solbevo.vdi.installer.resource.ResourceTypes;
import com.solbevo.vdi.installer.ui.servlets.GZipResponseWrapper;
import com.solbevo.vdi.installer.ui.utils.ResourceUtil;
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

// This is the filter for the static resource files WARNING: A filter is applied to both static and dynamic content
// like jsps & jsf in that specified path.

public class ResourceFilter implements Filter {
	private static final Logger LOGGER = Logger.getLogger(ResourceFilter.class);
	/**
	 * One year for cacheable static types.
	 */
	public static final String CACHE_CONTROL = "private, max-age=31536000";
	/**
	 * Images are re-checked after 60 seconds so replaced custom icons show up soon.
	 */
	public static final String IMAGE_CACHE_CONTROL = "private, max-age=60";
	public static final String NO_CACHE_CONTROL = "no-cache, no-store, must-revalidate";

	public ResourceFilter() {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		LOGGER.trace("Entering doFilter");
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String ext = ResourceUtil.getExtension(httpRequest.getRequestURI());
		ResourceType type = ResourceTypes.getType(ext);

		// Cache control for static resources
		if (ResourceUtil.cacheControlIt(type)) {
			httpResponse.addHeader("Cache-Control", CACHE_CONTROL);
		} else if (ResourceType.IMAGE.equals(type)) {
			httpResponse.addHeader("Cache-Control", IMAGE_CACHE_CONTROL);
		} else {
			// no-cache control for servlets like jsps & jsf
			httpResponse.addHeader("Cache-Control", NO_CACHE_CONTROL);
		}

		// Both the client's gzip support and the type rule must agree.
		if (acceptGZip(httpRequest) && ResourceUtil.gzipIt(type)) {
			// This is where we zip the content
			GZipResponseWrapper wrapper = new GZipResponseWrapper(httpResponse);
			chain.doFilter(request, wrapper);
			// Must run after the chain so the compressed output is completed and written.
			wrapper.finishResponse();
		} else {
			chain.doFilter(request, response);
		}
		LOGGER.trace("Exiting doFilter");
	}

	private boolean acceptGZip(HttpServletRequest httpRequest) {
		String acceptEncoding = httpRequest.getHeader("Accept-Encoding");

		// Any "gzip" substring counts, including "gzip;q=0".
		return (acceptEncoding != null && acceptEncoding.indexOf("gzip") != -1);
	}

	/* Exposed only for configuration */
	@Override
	public void init(FilterConfig fConfig) throws ServletException {
	}
}
