/*
 * Serves rebranded icons, locale text files and the favicon from the custom resource root that
 * HTMLAccessApp.init configured. When no root is set, when the requested file is missing, or when
 * a locale file ends in the rebrand-disabled suffix, the request goes on to the packaged
 * resources. It also sets the WebAssembly content type for .wasm requests, whether or not
 * rebranding is on. init prefixes the context path so the prefix checks match the full request
 * URI.
 */
package com.solbevo.vdi.installer.ui.filters;

import com.solbevo.vdi.installer.HTMLAccessApp;
import com.solbevo.vdi.installer.resource.ResourceType;
import com.solbevo.vdi.installer.resource.ResourceTypes;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CustomizedResource implements Filter {
    private static String FAVICON_ICO = "/favicon.ico";
    private static String ICON_PREFIX = "/webclient/icons";
    private static String TEXT_PREFIX = "/webclient/locale";
    private static String REBRAND_DISABLED_SUFFIX = "_rebrandDisabled.json";
    
    // Size of buffer to read/write content
    private static final int BUFFER_SIZE = 1024;

    static final Logger LOGGER = Logger.getLogger(CustomizedResource.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
	// Example: with context path "/portal", ICON_PREFIX becomes "/portal/webclient/icons".
	ICON_PREFIX = filterConfig.getServletContext().getContextPath() + ICON_PREFIX;
	TEXT_PREFIX = filterConfig.getServletContext().getContextPath() + TEXT_PREFIX;
	LOGGER.info("ICON_PREFIX: " + ICON_PREFIX + ", TEXT_PREFIX: " + TEXT_PREFIX);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
	    throws IOException, ServletException {
	HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
	HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
	String uri = httpRequest.getRequestURI();

	String ext = ResourceUtil.getExtension(httpRequest.getRequestURI());

	ResourceType type = ResourceTypes.getType(ext);
	// This runs before the rebranding check, so .wasm files get their content type even when no
	// custom root is set.
	if (ResourceType.WASM.equals(type)) {
	    httpResponse.setContentType("application/wasm");
	}

	if (HTMLAccessApp.CUSTOM_RESOURCE_ROOT == null) {
	    filterChain.doFilter(servletRequest, servletResponse);
	    return;
	}

	if (uri.startsWith(ICON_PREFIX) || uri.startsWith(TEXT_PREFIX) || uri.endsWith(FAVICON_ICO)) {
	    // Only the last path segment is used; for example, "/portal/webclient/icons/sub/logo.png"
	    // looks up logo.png directly in the icon root.
	    String fileName = uri.substring(uri.lastIndexOf("/") + 1);
	    Path resource = null;
	    if (uri.startsWith(ICON_PREFIX)) {
		resource = Paths.get(HTMLAccessApp.CUSTOM_ICON_ROOT, fileName);
	    } else if (uri.startsWith(TEXT_PREFIX)) {
		// Files ending in "_rebrandDisabled.json" always come from the packaged application.
		if (uri.endsWith(REBRAND_DISABLED_SUFFIX)) {
		    // customized theme disabled, just using default theme and location for whitelabel feature
		    filterChain.doFilter(servletRequest, servletResponse);
		    return;
		} else {
		    // Locale text files are read from the resource root itself, not from a subfolder.
		    resource = Paths.get(HTMLAccessApp.CUSTOM_RESOURCE_ROOT, fileName);
		}
	    } else if (uri.endsWith(FAVICON_ICO)) {
		resource = Paths.get(HTMLAccessApp.CUSTOM_RESOURCE_ROOT, FAVICON_ICO);
	    }

	    // A custom file that is missing falls back to the packaged resource through the chain.
	    if (Files.exists(resource)) {
		try {
		    httpResponse.setContentType(ResourceTypes.getMimeType(ext));
		    try (InputStream is = Files.newInputStream(resource)) {
			OutputStream os = httpResponse.getOutputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			int byteRead;
			// Copies the file 1024 bytes at a time until read returns -1. The chain is not called,
			// so this file is the whole response.
			while ((byteRead = is.read(buf)) > 0) {
			    os.write(buf, 0, byteRead);
			}
			os.flush();
		    }
		} catch (Exception e) {
		    LOGGER.error(e.getMessage(), e);
		    // The error is logged and rethrown so that the container handles the failed response.
		    throw e;
		}
	    } else {
		filterChain.doFilter(servletRequest, servletResponse);
	    }
	} else {
	    filterChain.doFilter(servletRequest, servletResponse);
	}
    }

    @Override
    public void destroy() {
    }
}
