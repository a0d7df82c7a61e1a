/*
 * Serves the installer web UI from servlet requests. It reads portal settings through Dict objects
 * cached in each HTTP session, detects the client OS from the User-Agent header, picks an
 * installer download link and builds JSON for the page. determinePortalResourceLocation finds the
 * portal customization directory on first use and keeps it in a static field, and an empty value
 * there means the lookup failed, which isConnectionServer reports. getCurrentDict is the single
 * path to the session cache, and getWebClientInfo combines it with getFeatureState, getClientOS
 * and getInstallerLink to assemble one response.
 */
package com.solbevo.vdi.installer.ui.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * All members are static. Shared state lives in the static portalResourceLocation field and in
 * session attributes.
 */
public class InstallerUtils {

  /**
   * Session attribute that holds the Map from dict name to Dict, which getCurrentDict reuses
   * across requests of the same session.
   */
  public static final String PORTAL_DICT_CACHE_ATTR = "installer.portal.dict.cache";
  static final Logger log                           = Logger.getLogger(InstallerUtils.class);
  /**
   * Used when no configured link exists, and as the replacement value in
   * replaceOldInstallerLinkIfNeeded.
   */
  public static final String DEFAULT_INSTALLER_LINK = "https://downloads.example/info/clients/current";
  /**
   * A configured link equal to this exact string is swapped for DEFAULT_INSTALLER_LINK before it
   * is returned.
   */
  public static final String OLD_INSTALLER_LINK = "https://downloads.example/info/clients/legacy";
  /**
   * getFeatureState reports Dict keys that start with this prefix, with the prefix removed.
   */
  private static final String FEATURE_PREFIX = "feature.";

  /**
   * Client platforms recognized by getClientOS. UNKNOWN is returned when the User-Agent is missing
   * or matches none of the checks.
   */
  public static enum OS{
    WIN32,
    WIN64,
    WINMOBILE,
    LINUX64,
    LINUX32,
    ANDROID,
    IOS,
    CHROMEOS,
    MAC,
    UNKNOWN;
    @Override
    public String toString() {
      // Uses Locale.ROOT so the result does not depend on the server's default locale.
      // getInstallerLink builds dict keys from it, so WIN64 gives link.win64.
      return name().toLowerCase(Locale.ROOT);
    }

  }

  /**
   * null until determinePortalResourceLocation first runs. After that it holds either the resolved
   * path ending in /portal, or an empty string when the lookup failed.
   */
  private static String portalResourceLocation = null;
  /**
   * Lowercase parameter names that mark a request as a URI launch. isURILaunch lowercases each
   * incoming name before comparing, so any casing matches.
   */
  protected static final String[] URI_LAUNCH_PARAMS    = { "samlart",
                                                           "username",
                                                           "tokenusername",
                                                           "domainname",
                                                           "desktopid",
                                                           "desktopname",
                                                           "desktopprotocol",
                                                           "action",
                                                           "applicationid",
                                                           "applicationname",
                                                           "unauthenticatedaccessenabled",
                                                           "unauthenticatedaccessaccount",
                                                           "spid",
                                                           "relayinfo",
                                                           "user"
  };



  /**
   * Determines the portal resource location from the application data location, looked up
   * reflectively through AdminUtils.getAppdataLocation(). Falls back to an empty string when the
   * lookup is not available.
   *
   * @return portal resource location
   */
  public static String determinePortalResourceLocation() {
    // Only the first call does the reflective lookup. Later calls reuse the result, including the
    // empty-string failure value.
    if (portalResourceLocation == null) {
      try {
        // Loading by name means a missing AdminUtils class shows up at runtime as
        // ClassNotFoundException, which is only logged as a warning.
        Class clazz = Class.forName("com.solbevo.vdi.common.admin.AdminUtils");
        Method method = clazz.getDeclaredMethod("getAppdataLocation");
        // Invoked with a null target, so getAppdataLocation must be static. Otherwise invoke
        // throws, and the lookup falls through to the empty default.
        Object result = method.invoke(null);
        portalResourceLocation = (String) result + "/portal";
      } catch (ClassNotFoundException e) {
        log.warn(e.getMessage());
      } catch (NoSuchMethodException e) {
        log.warn(e.getMessage());
      } catch (SecurityException e) {
        log.warn(e.getMessage());
      } catch (IllegalAccessException e) {
        log.warn(e.getMessage());
      } catch (IllegalArgumentException e) {
        log.warn(e.getMessage());
      } catch (InvocationTargetException e) {
        log.warn(e.getMessage());
      } catch (Exception e) {
        log.error("Could not read application data location from Windows: " + e.getMessage());
      } finally {
        // The finally block turns any failure into an empty string. The lookup is then not
        // retried, and isConnectionServer returns false.
        if (portalResourceLocation == null) {
          portalResourceLocation = "";
        }
      }
    }
    return portalResourceLocation;
  }

  public static Dict getPortalResourceDict(HttpServletRequest request) {
    String portalResourceLocation = determinePortalResourceLocation();
    // The dict name is the location plus a fixed suffix. When the location lookup failed, the name
    // begins directly with /portal-links-web-client.
    String linkDict = portalResourceLocation + "/portal-links-web-client";
    if (log.isDebugEnabled())
      log.debug("Portal customization file is " + linkDict);
    return getCurrentDict(request, linkDict);
  }

  /**
   * Example: ("/x", "") returns "/portal/x", and (null, "/app") returns "/app".
   */
  public static String getAbsolutePath(String path, String contextPath) {
    if (null == path) {
      path = "";
    }
    if (null == contextPath || contextPath.equals("")) {
      contextPath = "/portal";
    }

    return contextPath + path;
  }

  public static Dict getCurrentDict(HttpServletRequest request, String name){
    Map<String, Dict> cache = null;
    // getSession() creates a session when none exists, so every caller gets a session-scoped
    // cache.
    HttpSession session = request.getSession();
    cache = getMapAttribute(session, PORTAL_DICT_CACHE_ATTR, true);

    // A null name is cached under "default" but is still passed as null to Dict.getInstance.
    String key = name == null ? "default" : name;
    Dict dict = cache.get(key);
    if (dict != null) {
      // A cached Dict is reused only while its generation equals Dict.currentGeneration. One stale
      // entry clears the whole session cache, so every other name is also reloaded on its next
      // request.
      if (dict.getGeneration() == Dict.currentGeneration)
        return dict;
      cache.clear();
    }
    dict = Dict.getInstance(name, null, null);
    if (cache != null)
      cache.put(key, dict);
    return dict;
  }

  /**
   * Returns defaultValue for a null dict or a missing key. A present value goes through
   * Boolean.parseBoolean, so "TRUE" gives true, while "yes" or "1" gives false even when the
   * default is true.
   */
  public static boolean getBoolean(Dict dict, String property, boolean defaultValue){
    boolean bool = defaultValue;
    if (dict != null) {
      String value = dict.get(property);
      if (value != null)
        bool = Boolean.parseBoolean(value);
    }
    return bool;
  }

  @SuppressWarnings("unchecked")
  private static <T> Map<String, T> getMapAttribute(HttpSession session, String key, boolean create) {
    // Unchecked cast: the attribute is assumed to hold a Map of the requested value type. With
    // create set, a new HashMap is stored in the session, so later calls see and update the same
    // instance.
    Map<String, T> cache = (Map<String, T>) session.getAttribute(key);
    if (create && cache == null) {
      cache = new HashMap<String, T>();
      session.setAttribute(key, cache);
    }
    return cache;
  }

  public static Locale getCandidateLocale(Locale locale){
    String langCode = locale.getLanguage().toLowerCase();
    String countryCode = locale.getCountry().toLowerCase();
    String variantCode = locale.getVariant().toLowerCase();
    // Only Chinese locales are remapped, and any other locale is returned as passed. The HK/MO
    // test runs first, so zh_HK gives ENGLISH even with a Hant script. zh_TW or a Hant script
    // gives TRADITIONAL_CHINESE, and plain zh or zh_CN gives SIMPLIFIED_CHINESE.
    if (langCode.equals("zh")) {
      //zh-hk and zh-mo fall back to the default locale (English)
      if (countryCode.equals("hk") || countryCode.equals("mo") || variantCode.equals("hk") || variantCode.equals("mo"))
        locale = Locale.ENGLISH;
      else if (countryCode.equals("tw") || locale.getScript().toLowerCase().equals("hant"))
        locale = Locale.TRADITIONAL_CHINESE;
      else
        locale = Locale.SIMPLIFIED_CHINESE;
    }
    return locale;
  }

  /**
   * Returns true as soon as any request parameter name matches an entry of URI_LAUNCH_PARAMS,
   * ignoring case. Parameter values are never examined.
   */
  public static boolean isURILaunch(HttpServletRequest request){
    Enumeration<String> params = request.getParameterNames();
    while(params.hasMoreElements()){
      String param = params.nextElement();
      for (int i=0; i<URI_LAUNCH_PARAMS.length; i++){
        if(param.toLowerCase().equals(URI_LAUNCH_PARAMS[i]))
          return true;
      }
    }
    return false;
  }

  public static String getVersionInfo(HttpServletRequest request, HttpServletResponse response){
    // Reads the portal-version dict. A missing client.version gives 1.0.0 in the JSON, and a
    // missing build.num gives an empty string.
    Dict dict = getCurrentDict(request, "portal-version");
    String clientVersion = dict.get("client.version", "1.0.0");
    String buildNum = dict.get("build.num", "");
    JsonObject j = new JsonObject();
    j.addProperty("clientVersion", clientVersion);
    j.addProperty("buildNumber", buildNum);
    return (new Gson()).toJson(j);
  }

  public static boolean getEnableBlastCodec(HttpServletRequest request){
    Dict dict = getCurrentDict(request, "portal-version");
    // Defaults to true when enableBlastCodec is absent. getWebClientInfo reads the same key as a
    // string with the same default.
    return getBoolean(dict, "enableBlastCodec", true);
  }

  public static boolean getIsSendClientInfoInCookies(HttpServletRequest request, HttpServletResponse response){
    Dict dict = getCurrentDict(request, "portal-version");
    // Defaults to false, so the flag is on only when the dict value parses as true.
    return getBoolean(dict, "client.isSendClientInfoInCookies", false);
  }

  public static String getReferrerPolicy(HttpServletRequest request, HttpServletResponse response) {
    Dict dict = getCurrentDict(request, "portal-version");
    // Passed through without a default, unlike the boolean getters above.
    return dict.get("referrerPolicy");
  }

  public static OS getClientOS(HttpServletRequest request){
    String userAgent = request.getHeader("User-Agent");
    OS os = OS.UNKNOWN;
    // A missing or empty header yields UNKNOWN without further checks.
    if (null == userAgent || userAgent.isEmpty()) return os;
    userAgent = userAgent.toLowerCase();
    // The tests run top to bottom and the first match wins. Any agent containing windows is
    // classed as Windows whatever else it contains. android is tested before linux, so an agent
    // containing both Linux and Android yields ANDROID.
    if (userAgent.indexOf("windows") > -1){
      //64-bit version of Windows
      if((userAgent.indexOf("wow64") > -1) || (userAgent.indexOf("win64") > -1))
        os = OS.WIN64;
      else if((userAgent.indexOf("iemobile") > -1) || (userAgent.indexOf("windows phone") > -1))
        os = OS.WINMOBILE;
      else
        os = OS.WIN32;
    } else if (userAgent.indexOf("android") > -1)
      os = OS.ANDROID;
    else if (userAgent.indexOf("linux") > -1){
      // Any Linux agent without x86_64 is classed as LINUX32.
      if(userAgent.indexOf("x86_64") > -1)
        os = OS.LINUX64;
      else
        os = OS.LINUX32;
    } else if ((userAgent.indexOf("iphone") > -1) || (userAgent.indexOf("ipad") > -1))
      os = OS.IOS;
    else if (userAgent.indexOf("cros") > -1)
      os = OS.CHROMEOS;
    else if ((userAgent.indexOf("macos") > -1) || (userAgent.indexOf("macintosh") > -1))
      os = OS.MAC;

    return os;
  }

  public static String replaceOldInstallerLinkIfNeeded(String installerLink) {
    if (OLD_INSTALLER_LINK.equals(installerLink))
      return DEFAULT_INSTALLER_LINK;
    return installerLink;
  }

  public static String getInstallerLink(HttpServletRequest request, OS os){
    String installerLink = "";
    Dict dict = getPortalResourceDict(request);
    // Example: OS.WIN64 builds the key link.win64 from the enum's lowercase name.
    final String key = "link." + os;
    installerLink = dict.get(key, "");

    String attr = "os.links";
    // Falls back to /WEB-INF/oslinks.properties only when the portal dict has no link for this OS.
    // The loaded Properties are stored in the session under os.links, so later calls read them
    // without reloading.
    if (installerLink.isEmpty()) {
      Properties links =  (Properties)request.getSession().getAttribute(attr);
      if (null == links){
        try (InputStream in = request.getServletContext().getResourceAsStream("/WEB-INF/oslinks.properties")) {
          Properties props = new Properties();
          props.load(in);
          request.getSession().setAttribute(attr, props);
          installerLink = props.getProperty(key);
        } catch (IOException e) {
          log.warn("Failed to load /WEB-INF/portal-links-web-client.properties, " + e.getMessage());
          // Any load failure stores an empty Properties, so the file is not retried for this
          // session. This includes a missing resource, where getResourceAsStream returns null and
          // load throws, which the catch below handles.
          request.getSession().setAttribute(attr, new Properties());
        } catch (Exception e) {
          log.warn("Failed to load /WEB-INF/portal-links-web-client.properties, " + e.getMessage());
          request.getSession().setAttribute(attr, new Properties());
        }
      } else
        installerLink = links.getProperty(key, "");
    }
    // props.getProperty(key) has no default and can return null. Normalizing here keeps the
    // isEmpty checks below from throwing.
    installerLink = (installerLink == null) ? "" : installerLink;

    // 64-bit platforms fall back to their 32-bit links, read only from the portal dict. Example:
    // WIN64 with no link.win64 in either source, but link.win32=X in the dict, returns X.
    if (installerLink.isEmpty()){
      if(os == OS.WIN64)
        installerLink = dict.get("link.win32", "");
      else if (os == OS.LINUX64)
        installerLink = dict.get("link.linux32", "");
    }

    // The last resort is link.download from the portal dict, else DEFAULT_INSTALLER_LINK. The
    // result then passes through replaceOldInstallerLinkIfNeeded.
    installerLink = installerLink.isEmpty() ? dict.get("link.download", DEFAULT_INSTALLER_LINK) : installerLink;
    return replaceOldInstallerLinkIfNeeded(installerLink);
  }

  public static Map<String, Object> getFeatureState(HttpServletRequest request){
    Map<String, Object> json = new HashMap<>();
    Dict dict = getPortalResourceDict(request);
    // Each key such as feature.foo becomes foo. An empty or missing value counts as enabled.
    // Otherwise parseBoolean applies, so "false" or any other text such as "off" disables the
    // feature.
    Map<String, String> featureMap = dict.matchPrefix(FEATURE_PREFIX);
    for (String key: featureMap.keySet()){
      String featureName = key.substring(FEATURE_PREFIX.length());
      String featureState = featureMap.get(key);
      boolean enabled = true;
      if (featureState != null && !featureState.isEmpty())
        enabled = Boolean.parseBoolean(featureState);
      json.put(featureName, enabled);
    }
    return json;
  }

  /**
   * Builds the page's configuration JSON from two dicts: portal-version for client settings, and
   * the portal resource dict for rebranding, download and features. Most values are copied as
   * strings rather than booleans.
   */
  public static String getWebClientInfo(HttpServletRequest request, HttpServletResponse response) {
      Dict dict = getCurrentDict(request, "portal-version");
      Map<String, Object> json = new HashMap<>();
      String clientVersion = dict.get("client.version", "1.0.0");
      json.put("clientVersion", clientVersion);
      if (log.isDebugEnabled())
        log.debug("Client version is: " + clientVersion);

      String disableCEIP = dict.get("CEIP.disabled", "false");
      // The comparison is exact and case-sensitive. disableCEIP is emitted whenever its value is
      // anything other than the lowercase string false, so "False" is emitted too. The flags below
      // follow the same pattern.
      if(!disableCEIP.equals("false"))
        json.put("disableCEIP", disableCEIP);

      String disableReconnectForWS1 = dict.get("client.disableReconnectForWS1", "false");
      if(!disableReconnectForWS1.equals("false"))
        json.put("disableReconnectForWS1", disableReconnectForWS1);

      String logLevel = dict.get("log.level", "2");
      json.put("logLevel", logLevel);
      if (log.isDebugEnabled())
        log.debug("Log level is: " + logLevel);

      String csrfCheck = dict.get("client.csrfCheck.enforce", "false");
      if(!csrfCheck.equals("false")){
        json.put("csrfCheck", csrfCheck);
        log.debug("csrfCheck is: " + csrfCheck);
      }
      String vrCheck = dict.get("isVREnabled", "false");
      if(!vrCheck.equals("false")){
        json.put("vrCheck", vrCheck);
        log.debug("vrCheck is: " + vrCheck);
      }
      String enableKeyMapping = dict.get("enableKeyMapping", "true");
      // Inverted from the neighbouring flags: enableKeyMapping is emitted only when it is exactly
      // false, so the client sees the key only when mapping is turned off.
      if(enableKeyMapping.equals("false")){
        json.put("enableKeyMapping", enableKeyMapping);
        log.debug("enableKeyMapping is: " + enableKeyMapping);
      }
      String disableIPv6 = dict.get("client.disableIPv6", "false");
      if(!disableIPv6.equals("false")){
        json.put("disableIPv6", disableIPv6);
        log.debug("disableIPv6 is: " + disableIPv6);
      }

      // From here on, each setting is always emitted, using the shown default when the dict lacks
      // it.
      String useWindowReplacementApi = dict.get("client.useWindowReplacementApi", "true");
      json.put("useWindowReplacementApi", useWindowReplacementApi);
      if (log.isDebugEnabled())
        log.debug("useWindowReplacementApi is: " + useWindowReplacementApi);

      String enterFullscreenIfOneMonitor = dict.get("client.enterFullscreenIfOneMonitor", "true");
      json.put("enterFullscreenIfOneMonitor", enterFullscreenIfOneMonitor);
      if (log.isDebugEnabled())
        log.debug("enterFullscreenIfOneMonitor is: " + enterFullscreenIfOneMonitor);

      String enableNetworkIndicator = dict.get("enableNetworkIndicator", "true");
      json.put("enableNetworkIndicator", enableNetworkIndicator);
      if (log.isDebugEnabled())
        log.debug("enableNetworkIndicator is: " + enableNetworkIndicator);

      // Numeric thresholds are also passed as strings. Nothing here parses or range-checks them.
      String networkStateTcpRttMSLow = dict.get("networkState.TcpRttMSLow", "2");
      json.put("networkStateTcpRttMSLow", networkStateTcpRttMSLow);
      if (log.isDebugEnabled())
        log.debug("networkStateTcpRttMSLow is: " + networkStateTcpRttMSLow);

      String networkStateTcpRttMSHigh = dict.get("networkState.TcpRttMSHigh", "400");
      json.put("networkStateTcpRttMSHigh", networkStateTcpRttMSHigh);
      if (log.isDebugEnabled())
        log.debug("networkStateTcpRttMSHigh is: " + networkStateTcpRttMSHigh);

      String networkStateQualityScoreTcpThresholdGood = dict.get("networkState.TcpThresholdGood", "85");
      json.put("networkStateQualityScoreTcpThresholdGood", networkStateQualityScoreTcpThresholdGood);
      if (log.isDebugEnabled())
        log.debug("networkStateQualityScoreTcpThresholdGood is: " + networkStateQualityScoreTcpThresholdGood);

      String networkStateQualityScoreTcpThresholdPoor = dict.get("networkState.TcpThresholdPoor", "40");
      json.put("networkStateQualityScoreTcpThresholdPoor", networkStateQualityScoreTcpThresholdPoor);
      if (log.isDebugEnabled())
        log.debug("networkStateQualityScoreTcpThresholdPoor is: " + networkStateQualityScoreTcpThresholdPoor);

      String networkStateRttCheckPeriodMs = dict.get("networkState.RttCheckPeriodMs", "15000");
      json.put("networkStateRttCheckPeriodMs", networkStateRttCheckPeriodMs);
      if (log.isDebugEnabled())
        log.debug("networkStateRttCheckPeriodMs is: " + networkStateRttCheckPeriodMs);

      String enableRTAVH264Codec = dict.get("enableRTAVH264Codec", "true");
      json.put("enableRTAVH264Codec", enableRTAVH264Codec);
      if (log.isDebugEnabled())
        log.debug("enableRTAVH264Codec is: " + enableRTAVH264Codec);

      String enableRTAVOpusCodec = dict.get("enableRTAVOpusCodec", "true");
      json.put("enableRTAVOpusCodec", enableRTAVOpusCodec);
      if (log.isDebugEnabled())
        log.debug("enableRTAVOpusCodec is: " + enableRTAVOpusCodec);

      String enableRTAVDTX = dict.get("enableRTAVDTX", "true");
      json.put("enableRTAVDTX", enableRTAVDTX);
      if (log.isDebugEnabled())
        log.debug("enableRTAVDTX is: " + enableRTAVDTX);

      String enableExtendedAPI = dict.get("enableExtendedAPI", "false");
      json.put("enableExtendedAPI", enableExtendedAPI);
      if (log.isDebugEnabled())
        log.debug("enableExtendedAPI is: " + enableExtendedAPI);

      String hardwareAccelerationOption = dict.get("hardwareAccelerationOption", "no-preference");
      json.put("hardwareAccelerationOption", hardwareAccelerationOption);
      if (log.isDebugEnabled())
        log.debug("hardwareAccelerationOption is: " + hardwareAccelerationOption);

      String enableBlastCodec = dict.get("enableBlastCodec", "true");
      json.put("enableBlastCodec", enableBlastCodec);
      if (log.isDebugEnabled())
        log.debug("enableBlastCodec is: " + enableBlastCodec);

      String disableHeartBeat = dict.get("disableHeartBeat", "false");
      json.put("disableHeartBeat", disableHeartBeat);
      if (log.isDebugEnabled())
          log.debug("disableHeartBeat is: " + disableHeartBeat);

      Dict dictRebrand = getPortalResourceDict(request);
      // rebrand.enable goes through getBoolean, so only a value that parses as true adds the three
      // rebrand fields.
      boolean rebrandEnabled = getBoolean(dictRebrand, "rebrand.enable", false);
      if (log.isDebugEnabled())
        log.debug("Rebrand enable is: " + rebrandEnabled);
      if (rebrandEnabled) {
          String rebrandName = dictRebrand.get("rebrand.name", "");
          json.put("rebrandName", rebrandName);
          if (log.isDebugEnabled())
            log.debug("Rebrand name is: " + rebrandName);

          String rebrandHelpUrl = dictRebrand.get("rebrand.helpURL", "");
          json.put("rebrandHelpUrl", rebrandHelpUrl);
          if (log.isDebugEnabled())
            log.debug("Rebrand help url is: " + rebrandHelpUrl);

          String rebrandGotoForumUrl = dictRebrand.get("rebrand.gotoForumURL", "");
          json.put("rebrandGotoForumUrl", rebrandGotoForumUrl);
          if (log.isDebugEnabled())
            log.debug("Go to forum url is: " + rebrandGotoForumUrl);
      }

      // Read whether or not rebranding is on, with a default of true.
      String enableDownload = dictRebrand.get("enable.download", "true");
      json.put("enableDownloadInstaller", enableDownload);
      if (log.isDebugEnabled())
        log.debug("Enable download installer is: " + enableDownload);

      json.put("contextPath", request.getContextPath());

      // Nested as a map of booleans, so this entry serializes as a JSON object rather than a
      // string. getFeatureState fetches the portal dict again, which hits the session cache.
      json.put("feature", getFeatureState(request));

      // The detected OS drives both the reported os value and the installer link lookup.
      OS os = getClientOS(request);
      json.put("os", os.toString());
      String installerLink = getInstallerLink(request, os);
      json.put("installerLink", installerLink);
      return (new Gson()).toJson(json);
  }


  public static boolean isConnectionServer(){
    // True only when the portal resource location was found. The empty-string failure value from
    // determinePortalResourceLocation gives false.
    return !("".equals(determinePortalResourceLocation()));
  }


}
