/*
 * Reads a portal properties file to fill the public static settings that other classes read
 * directly: the custom resource, icon and bundle roots used for rebranding, the raw properties,
 * and the Content-Security-Policy switch and header text. init may run at startup with no request,
 * or later with a request, in which case it also clears the session's cached bundles.
 * getResouceBundle then picks a localized bundle for each session. It prefers a properties file
 * under the custom bundle root that matches the request locale, falls back to the packaged bundle,
 * and caches the result in the session attributes "rb" or "prb".
 */
package com.solbevo.vdi.installer;

import com.solbevo.vdi.installer.ui.utils.InstallerUtils;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class HTMLAccessApp {
    private final static String PORTAL_LINKS = "portal-links-web-client.properties";
    private final static String BASE_NAME = "com.solbevo.vdi.installer.i18n.bundle";
    
    /**
     * These settings keep their defaults until init finds the portal properties file; a null root
     * means rebranded resources are not served.
     */
    public static String CUSTOM_RESOURCE_ROOT = null;
    public static String CUSTOM_ICON_ROOT = null;
    public static String CUSTOM_BUNDLE_ROOT = null;
    public static boolean ENABLE_CSP = true;
    public static String CUSTOM_CSP_HEADER = null;
    public static Properties PROPERTIES = null;

    private static final Logger LOGGER = Logger.getLogger(HTMLAccessApp.class);
    /**
     * Lower-cased OS name, used only to choose which messages the failure path in init logs.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();

    // In this method, we setup a root folder for customization files.
    public static void init(HttpServletRequest request) {
	try {
	    String portalLocation = InstallerUtils.determinePortalResourceLocation();
	    // An empty location means none was found, so the COBRANDING environment variable is used
	    // instead; if that is also unset, portalLocation becomes null and the File constructor
	    // throws, which the outer catch logs.
	    if ("".equalsIgnoreCase(portalLocation)) {
		LOGGER.warn("Can not get the " + PORTAL_LINKS + " parent dir.  Using pre-defined environment var");
		portalLocation = System.getenv("COBRANDING");
		LOGGER.info("COBRANDING is " + portalLocation);
	    }

	    File portalResource = new File(new File(portalLocation), PORTAL_LINKS);
	    // When the file is absent, every static setting keeps whatever value it had before this
	    // call.
	    if (portalResource.exists()) {
	        PROPERTIES = new Properties();
	        try (FileInputStream fis = new FileInputStream(portalResource)) {
	            PROPERTIES.load(fis);
	        } catch (IOException e) {
	            LOGGER.error("Failed to load " + portalResource.getPath() + " because: " + e.getMessage());
	            // Rethrowing sends control to the outer catch, which skips the remaining settings;
	            // PROPERTIES has already been replaced by the new object at that point.
	            throw e;
	        }
	        
	        // Boolean.valueOf is true only for "true" in any case, so a missing key or any other
	        // value disables rebranding.
	        boolean rebrandEnable = Boolean.valueOf(PROPERTIES.getProperty("rebrand.enable"));
	        if (rebrandEnable) {
	            String cobrandingLoc = PROPERTIES.getProperty("cobranding.location");
	            // An enabled rebrand with no location leaves the three roots at their previous
	            // values.
	            if (cobrandingLoc == null || "".equalsIgnoreCase(cobrandingLoc)) {
	        	LOGGER.warn("Failed to get cobranding.location value");
	            } else {
	        	CUSTOM_RESOURCE_ROOT = cobrandingLoc;
	        	// Example: a cobranding.location of C:\brand gives icon root C:\brand\icons and
	        	// bundle root C:\brand\bundle, both made absolute.
	        	CUSTOM_ICON_ROOT = new File(new File(CUSTOM_RESOURCE_ROOT), "icons").getAbsolutePath();
	        	CUSTOM_BUNDLE_ROOT = new File(new File(CUSTOM_RESOURCE_ROOT), "bundle").getAbsolutePath();
	            }
	        } else {
	            CUSTOM_RESOURCE_ROOT = null;
	            CUSTOM_ICON_ROOT = null;
	            CUSTOM_BUNDLE_ROOT = null;
	        }
	        
	        // Dropping the cached bundles makes the next getResouceBundle call for this session
	        // reload them under the new bundle root.
	        if (request != null) {
	            request.getSession().setAttribute("rb", null);
	            request.getSession().setAttribute("prb", null);
	        }
	        
	        // CSP stays on unless the value is exactly "false"; a missing key, "FALSE" or any
	        // other text keeps it enabled.
	        ENABLE_CSP = !"false".equals(PROPERTIES.getProperty("enableCSP"));
                // A missing key leaves null here, which CSPFilter takes as a signal to send its
                // built-in policy.
                CUSTOM_CSP_HEADER = PROPERTIES.getProperty("content-security-policy");
                LOGGER.info("Portal enableCSP is: " + ENABLE_CSP);
                LOGGER.info("Portal content-security-policy is: " + CUSTOM_CSP_HEADER);
	    } else {
	        LOGGER.info(portalResource.getPath() + " does not exist");
	    }
	} catch (Exception e) {
	    if (OS.indexOf("win") >= 0) {
	        LOGGER.error("Failed to init cobranding root");
	        LOGGER.error(e.getMessage(), e);
	    } else {
	        LOGGER.info("COBRANDING is not supported on Linux");
	    }
	    
	    LOGGER.error("Failed to init portal CSP root, because: " + e.getMessage());
	}
    }
    
    public static ResourceBundle getResouceBundle(HttpServletRequest request) {
        ResourceBundle rb = (ResourceBundle)request.getSession().getAttribute("rb");
        PropertyResourceBundle prb = (PropertyResourceBundle)request.getSession().getAttribute("prb");
        // A cached packaged bundle wins over a cached custom one; on a miss, the code below stores
        // one of them and the method calls itself once to return it.
        if (rb != null) {
            return rb;
        }
        if (prb != null) {
            return prb;
        }
        
        Locale locale = request.getLocale();

        if (CUSTOM_BUNDLE_ROOT != null) {
            try {
        	// <bundle name>_<language code>
        	ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
        	// The base name is empty because only the locale fallback order is needed, from most
        	// specific to root; for example, fr_CA gives fr_CA, fr, ROOT.
        	List<Locale> candidateLocales = control.getCandidateLocales("", locale);
        	
        	File bundle = findBundle(candidateLocales, control);
        	
        	if (bundle != null) {
        	    try (InputStream fis = new FileInputStream(bundle)) {
        	        prb = new PropertyResourceBundle(fis);
        	        request.getSession().setAttribute("prb", prb);
        	    } catch (IOException e) {
        	        LOGGER.error("Failed to load " + bundle.getPath() + " because: " + e.getMessage());
        	        throw e;
        	    }
        	} else {
        	    LOGGER.info("Failed to get customized bundles.  Ignore it.");
        	}
            } catch (Exception e) {
        	LOGGER.error(e.getMessage(), e);
        	// Any failure, including the rethrown IOException, clears prb so that the finally
        	// block falls back to the packaged bundle.
        	prb = null;
            } finally {
        	if (prb == null) {
        	    // The finally block also runs on success, so the packaged bundle is stored only
        	    // when no custom file was loaded.
        	    request.getSession().setAttribute("rb", ResourceBundle.getBundle(BASE_NAME, locale));
        	}
            }
        } else {
            request.getSession().setAttribute("rb", ResourceBundle.getBundle(BASE_NAME, locale));
        }
        
        // The recursive call returns the bundle just stored in the session; a
        // MissingResourceException from getBundle would propagate before this point.
        return getResouceBundle(request);
    }

    /**
     * Builds one file name per candidate locale and returns the first that exists under
     * CUSTOM_BUNDLE_ROOT, or null if none does. For example, fr_CA tries bundle_fr_CA.properties,
     * then bundle_fr.properties, then bundle.properties.
     */
    private static File findBundle(List<Locale> candidateLocales, ResourceBundle.Control control) {
        for (int index = 0; index < candidateLocales.size(); index++) {
    	// <bundle name>_<language code>
    	String bundleName = control.toBundleName("bundle", candidateLocales.get(index));
            String resourceName = control.toResourceName(bundleName, "properties");
            
            File candidate = new File(new File(CUSTOM_BUNDLE_ROOT), resourceName);
            
            if (candidate.exists()) {
        	return candidate;
            }
        }
        
        return null;
    }
}
