package com.solbevo.vdi.installer.resource;

import com.solbevo.vdi.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/* Helper class for statically loading the list of resources found from mimetype.properties file.
 * 
 */
public class ResourceTypes {
	/**
	 * Extension to resource type; filled once in the static block and only read afterwards.
	 */
	private static final Map<String, ResourceType> mimeTypes = new HashMap<String, ResourceType>();
	private static final Map<String, String> mimeTypeString = new HashMap<String, String>();
	private static final Logger LOGGER = Logger.getLogger(ResourceTypes.class);

	static {
		InputStream is = ResourceTypes.class.getClassLoader().getResourceAsStream("mimetype.properties");
		Properties properties = new Properties();
		// Built aside and copied in at the end so mimeTypes gets no partial entries when loading
		// fails.
		HashMap<String, ResourceType> tempMap = new HashMap<String, ResourceType>();

		try {
			// A missing mimetype.properties makes is null, and load then throws
			// NullPointerException, which this catch does not handle, so class initialization
			// fails.
			properties.load(is);

			Enumeration<String> names = (Enumeration<String>) properties.propertyNames();

			while (names.hasMoreElements()) {
				String name = names.nextElement();
				String property = properties.getProperty(name);

				// Form the list of mime types for a given type
				StringTokenizer st = new StringTokenizer(property, " ");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();

					// Create two hash maps. One for mapping extension to
					// resource type and another for extension to mime-type
					mimeTypeString.put(token, name);
					if (name.startsWith("image")) {
						tempMap.put(token, ResourceType.IMAGE);
					} else if (name.startsWith("text/html")) {
						tempMap.put(token, ResourceType.HTML);
					} else if (name.startsWith("text")) {
						tempMap.put(token, ResourceType.TEXT);
					} else if (name.startsWith("application/javascript")) {
						tempMap.put(token, ResourceType.JAVASCRIPT);
					} else if (name.startsWith("application/jsp")) {
						tempMap.put(token, ResourceType.SERVLET);
					} else if (name.startsWith("application/wasm")) {
					    tempMap.put(token, ResourceType.WASM);
					}
				}
			}
		} catch (IOException e) {
			LOGGER.warn("Unable to load the mimetypes.");
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOGGER.warn("Failed to close the input stream.");
				}
			}
		}
		mimeTypes.putAll(tempMap);
	}

    /**
     * @param ext
     * @return the resource type based on the extension  
     */
    public static ResourceType getType(String ext) {
        // Returns null for unknown extensions; callers treat null as uncached and not compressed.
        return mimeTypes.get(ext);
    }

    /**
     * @param ext
     * @return the mime type for the given extension . 
     */
    public static String getMimeType(String ext) {
        return mimeTypeString.get(ext);
    }
}
