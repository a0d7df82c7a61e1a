package com.solbevo.vdi.installer.resource;

/**
 * Enumeration which stores various file extensions & few servlets to be returned from server.
 */
public enum ResourceType {
    /**
     * Each constant's comment states its caching and compression rule as applied by
     * ResourceFilter.
     */
    IMAGE, /*
            * Cache the respective image Content-Type. Don't GZip it
            */
    TEXT, /*
           * Cache the respective text Content-Type. GZip it
           */
    JAVASCRIPT, /*
                 * Cache in multiple format (JS & minified JS) GZip it
                 */
    WASM, // Cache and zip it
    /**
     * Must be matched before TEXT in ResourceTypes, since "text/html" also starts with "text".
     */
    HTML, /*
           * Don't cache it. GZip it
           */
    SERVLET, /*
              * Don't cache & don't GZip it
              */
    OTHERS
}
