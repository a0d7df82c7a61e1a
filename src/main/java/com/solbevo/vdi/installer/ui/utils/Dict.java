package com.solbevo.vdi.installer.ui.utils;

import com.solbevo.vdi.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A settings dictionary read from "<name>.properties": the file of that name where it exists,
 * else the class-path resource of that name, else nothing. InstallerUtils caches Dicts per session
 * and reloads one whose generation is not currentGeneration.
 */
public class Dict {

  /**
   * volatile so a bump from any thread is seen by all requests; each bump marks every existing
   * Dict stale.
   */
  public static volatile int currentGeneration = 0;
  static final Logger log = Logger.getLogger(Dict.class);

  private final Properties properties = new Properties();
  private final int generation = currentGeneration;

  /**
   * Its callers pass no locale and no class loader: the class path is this class's.
   */
  public static Dict getInstance(String name, String locale, ClassLoader loader) {
    String resource = name + ".properties";
    Dict dict = new Dict();
    // A relative name resolves against the working directory; a file there wins over the
    // class-path resource.
    File file = new File(resource);
    try (InputStream is = file.isFile() ? new FileInputStream(file) : Dict.class.getClassLoader().getResourceAsStream(resource)) {
      // With neither, the Dict stays empty: get returns null or the given default.
      if (is != null)
        dict.properties.load(is);
    } catch (IOException e) {
      // A read failure is only logged; a Dict is still returned.
      log.warn("Failed to load " + resource + ", " + e.getMessage());
    }
    return dict;
  }

  public String get(String key) {
    return properties.getProperty(key);
  }

  public String get(String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  /**
   * The entries whose key starts with prefix, keys kept whole.
   */
  public Map<String, String> matchPrefix(String prefix) {
    Map<String, String> matches = new HashMap<>();
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith(prefix))
        matches.put(key, properties.getProperty(key));
    }
    return matches;
  }

  public int getGeneration() {
    return generation;
  }
}
