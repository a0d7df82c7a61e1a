package com.solbevo.vdi.installer.ui.utils;

import com.solbevo.vdi.installer.resource.ResourceType;
import com.solbevo.vdi.logger.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * This class informs how to process the resource.
 */
public class ResourceUtil {

  private static final Logger         logger           = Logger.getLogger(ResourceUtil.class);
  /**
   * Types that are both gzip-compressed and given cache-control headers. The two lists currently
   * hold the same types but are consulted separately.
   */
  private static final List<ResourceType> gzipList = Arrays.asList(ResourceType.TEXT,
                                                           ResourceType.JAVASCRIPT, ResourceType.WASM);
  private static final List<ResourceType> cacheControlList = Arrays.asList(ResourceType.TEXT,
                                                           ResourceType.JAVASCRIPT, ResourceType.WASM);

  /**
   * Returns the text after the last dot, lower-cased. For example, "a/b.JS" gives "js", "noext"
   * gives "", and "dir.v1/file" gives "v1/file". A null uri throws.
   */
  public static String getExtension(String uri) {
    if (uri == null)
      throw new NullPointerException();
    if (uri.indexOf(".") < 0)
      return "";
    try {
      return uri.substring(uri.lastIndexOf(".") + 1).toLowerCase();
    } catch (Exception e) {
      logger.warn("Unabled to get the extension of " + uri + ".");
      return "";
    }
  }

  /**
   * Check if the resource should be compressed.
   * 
   * @param type
   *          the type of the resource
   * @return if the resource should be compressed
   */
  public static boolean gzipIt(ResourceType type) {
    return gzipList.contains(type);
  }

  /**
   * Check if the resource should be cached.
   * 
   * @param type
   *          the type of the resource
   * @return if the resource should be cached
   */
  public static boolean cacheControlIt(ResourceType type) {
    return cacheControlList.contains(type);
  }

}
