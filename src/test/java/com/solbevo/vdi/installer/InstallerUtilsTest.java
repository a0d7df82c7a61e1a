/*
 * Calls the InstallerUtils statics directly with mocked requests, checking the client settings
 * JSON, the user-agent rules, locale remapping, the installer-link fallbacks and the per-session
 * Dict cache. The appdata.location property points the portal folder at target/unit-appdata, and
 * each test writes the settings file it needs. Requests come from MockRequests, whose sessions
 * keep attributes, so the session caching in InstallerUtils works as in a server.
 */
package com.solbevo.vdi.installer;

import static com.solbevo.vdi.installer.MockRequests.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solbevo.vdi.installer.ui.utils.Dict;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils.OS;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * The client settings and the rules under the jobs, on a Connection Server whose portal folder is
 * target/unit-appdata/portal.
 */
class InstallerUtilsTest {

    private static final Path SETTINGS = Path.of("target/unit-appdata/portal/portal-links-web-client.properties");
    private static final String WIN64 = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)";
    /**
     * Keys that getWebClientInfo leaves out at their defaults and writes once portal-version
     * changes them.
     */
    private static final String[] ONLY_WHEN_CHANGED = { "disableCEIP", "disableReconnectForWS1", "csrfCheck", "vrCheck",
            "enableKeyMapping", "disableIPv6" };

    @BeforeAll
    static void connectionServer() {
        // Set once, before any test reads the settings.
        System.setProperty("appdata.location", "target/unit-appdata");
    }

    @Test
    void clientSettings() throws Exception {
        // feature.audio has an empty value, yet the feature map below gives it true;
        // feature.usb=false gives false.
        PortalServer.write(SETTINGS, "rebrand.enable=true\nrebrand.name=Acme\nfeature.audio=\nfeature.usb=false\n"
                + "link.win32=https://w32.example\n");
        HttpServletRequest request = request(WIN64);
        JsonObject info = JsonParser.parseString(InstallerUtils.getWebClientInfo(request, null)).getAsJsonObject();
        assertEquals("1.0.0", info.get("clientVersion").getAsString());
        assertEquals("Acme", info.get("rebrandName").getAsString());
        // The flag comes back as the string "true", not a JSON boolean.
        assertEquals("true", info.get("enableDownloadInstaller").getAsString());
        assertEquals("/portal", info.get("contextPath").getAsString());
        // The Win64 agent maps to win64, whose installer link falls back to link.win32.
        assertEquals("win64", info.get("os").getAsString());
        assertEquals("https://w32.example", info.get("installerLink").getAsString());
        assertEquals(JsonParser.parseString("{\"audio\": true, \"usb\": false}"), info.get("feature"));
        assertEquals(Map.of("audio", true, "usb", false), InstallerUtils.getFeatureState(request));

        JsonObject version = JsonParser.parseString(InstallerUtils.getVersionInfo(request, null)).getAsJsonObject();
        assertEquals("1", version.get("buildNumber").getAsString());
        // With no settings for them, the Blast codec is on, client info is not sent in cookies and
        // there is no referrer policy.
        assertTrue(InstallerUtils.getEnableBlastCodec(request));
        assertFalse(InstallerUtils.getIsSendClientInfoInCookies(request, null));
        assertNull(InstallerUtils.getReferrerPolicy(request, null));
    }

    @Test
    void webClientInfoWritesFlagsOnlyWhenNotDefault() throws Exception {
        // With empty settings and the bundled portal-version, none of the keys is written and
        // logLevel is 2.
        PortalServer.write(SETTINGS, "");
        JsonObject defaults = JsonParser.parseString(InstallerUtils.getWebClientInfo(request(null), null)).getAsJsonObject();
        for (String key : ONLY_WHEN_CHANGED) {
            assertFalse(defaults.has(key), key);
        }
        assertFalse(defaults.has("rebrandName"));
        assertEquals("2", defaults.get("logLevel").getAsString());

        Path version = Path.of("target/unit-version/portal-version");
        // Each line sets one key in ONLY_WHEN_CHANGED to a value other than its default.
        PortalServer.write(Path.of(version + ".properties"), "CEIP.disabled=yes\nclient.disableReconnectForWS1=true\n"
                + "client.csrfCheck.enforce=true\nisVREnabled=true\nenableKeyMapping=false\nclient.disableIPv6=true\n");
        // Puts this Dict in the session cache under portal-version, so getWebClientInfo reads it
        // rather than the bundled resource.
        HttpServletRequest request = MockRequests.withDict(request(null), "portal-version",
                Dict.getInstance(version.toString(), (String) null, null));
        JsonObject changed = JsonParser.parseString(InstallerUtils.getWebClientInfo(request, null)).getAsJsonObject();
        for (String key : ONLY_WHEN_CHANGED) {
            assertTrue(changed.has(key), key);
        }
        // disableCEIP carries the setting's own text, yes, rather than a boolean.
        assertEquals("yes", changed.get("disableCEIP").getAsString());
    }

    @Test
    void clientOsTestsUserAgentsInOrder() {
        // The order of tests on the User-Agent matters. WOW64 and a Windows Phone agent with Win64
        // both give win64, so the 64-bit check comes before the phone check. Only x86_64 makes
        // linux64; aarch64 gives linux32. A null or empty agent gives unknown.
        String[][] cases = {
            { "Mozilla/5.0 (Windows NT 6.1; WOW64)", "win64" },
            { "Mozilla/5.0 (Windows Phone 10.0; Win64; IEMobile)", "win64" },
            { "Mozilla/5.0 (Windows Phone 8.0; IEMobile/10.0)", "winmobile" },
            { "Mozilla/5.0 (Windows NT 10.0)", "win32" },
            { "Mozilla/5.0 (Linux; Android 14; Pixel)", "android" },
            { "Mozilla/5.0 (X11; Linux x86_64)", "linux64" },
            { "Mozilla/5.0 (X11; Linux aarch64)", "linux32" },
            { "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X)", "ios" },
            { "Mozilla/5.0 (X11; CrOS x86_64 14541.0.0)", "chromeos" },
            { "Mozilla/5.0 (Macintosh; Intel Mac OS X 14_0)", "mac" },
            { "curl/8.0", "unknown" },
            { "", "unknown" },
            { null, "unknown" } };
        for (String[] c : cases) {
            assertEquals(c[1], InstallerUtils.getClientOS(request(c[0])).toString(), c[0]);
        }
    }

    @Test
    void candidateLocaleRemapsOnlyChinese() {
        // Of the Chinese tags, zh-HK and zh-MO map to English, zh-TW to Traditional Chinese, and
        // zh-SG and plain zh to Simplified. Any other locale comes back unchanged.
        assertEquals(Locale.ENGLISH, InstallerUtils.getCandidateLocale(Locale.forLanguageTag("zh-HK")));
        assertEquals(Locale.ENGLISH, InstallerUtils.getCandidateLocale(Locale.forLanguageTag("zh-MO")));
        assertEquals(Locale.TRADITIONAL_CHINESE, InstallerUtils.getCandidateLocale(Locale.forLanguageTag("zh-TW")));
        assertEquals(Locale.SIMPLIFIED_CHINESE, InstallerUtils.getCandidateLocale(Locale.forLanguageTag("zh-SG")));
        assertEquals(Locale.SIMPLIFIED_CHINESE, InstallerUtils.getCandidateLocale(Locale.CHINESE));
        assertEquals(Locale.CANADA_FRENCH, InstallerUtils.getCandidateLocale(Locale.CANADA_FRENCH));
    }

    @Test
    void installerLinkFallsBackInOrder() throws Exception {
        // The OS's own link comes first. Android with nothing set gets the link from
        // oslinks.properties. Win64 falls back to link.win32 and linux64 to link.linux32, Mac
        // falls back to link.download, and else the default. The old link is replaced by the
        // default.
        assertEquals("https://own.example", installerLink("link.android=https://own.example\n", OS.ANDROID));
        assertEquals("https://downloads.example/clients/android", installerLink("", OS.ANDROID));
        assertEquals("https://w32.example", installerLink("link.win32=https://w32.example\n", OS.WIN64));
        assertEquals("https://l32.example", installerLink("link.linux32=https://l32.example\n", OS.LINUX64));
        assertEquals("https://all.example", installerLink("link.download=https://all.example\n", OS.MAC));
        assertEquals(InstallerUtils.DEFAULT_INSTALLER_LINK, installerLink("", OS.MAC));
        assertEquals(InstallerUtils.DEFAULT_INSTALLER_LINK, installerLink("link.mac=" + InstallerUtils.OLD_INSTALLER_LINK, OS.MAC));
    }

    private static String installerLink(String settings, OS os) throws Exception {
        PortalServer.write(SETTINGS, settings);
        HttpServletRequest request = request(null);
        // getInstallerLink reads oslinks.properties through the servlet context, so the mock
        // serves the file from the source tree.
        ServletContext context = mock(ServletContext.class);
        when(request.getServletContext()).thenReturn(context);
        when(context.getResourceAsStream("/WEB-INF/oslinks.properties"))
                .thenAnswer(call -> new FileInputStream("src/main/webapp/WEB-INF/oslinks.properties"));
        String link = InstallerUtils.getInstallerLink(request, os);
        // The second call reads the links that the session keeps.
        assertEquals(link, InstallerUtils.getInstallerLink(request, os));
        return link;
    }

    @Test
    void dictsLoadFromFileElseClassPathAndReloadOnNewGeneration() throws Exception {
        // No portal-version.properties exists in the working folder, so this one comes from the
        // class path.
        assertEquals("1", Dict.getInstance("portal-version", (String) null, null).get("build.num"));

        Path file = Path.of("target/unit-dict/settings");
        // feature.b is kept with an empty value. features does not start with "feature.", so
        // matchPrefix leaves it out.
        PortalServer.write(Path.of(file + ".properties"), "feature.a=1\nfeature.b=\nfeatures=2\n");
        Dict dict = Dict.getInstance(file.toString(), (String) null, null);
        assertEquals("2", dict.get("features"));
        assertNull(dict.get("missing"));
        assertEquals("x", dict.get("missing", "x"));
        assertEquals(Map.of("feature.a", "1", "feature.b", ""), dict.matchPrefix("feature."));

        // Neither a file nor a resource of this name exists, so the Dict is empty rather than
        // failing.
        Dict none = Dict.getInstance("target/unit-dict/none", (String) null, null);
        assertNull(none.get("features"));
        assertTrue(none.matchPrefix("").isEmpty());

        HttpServletRequest request = request(null);
        // The same session returns the cached Dict until currentGeneration changes; then
        // getCurrentDict loads a new one.
        Dict cached = InstallerUtils.getCurrentDict(request, file.toString());
        assertSame(cached, InstallerUtils.getCurrentDict(request, file.toString()));
        Dict.currentGeneration++;
        assertNotSame(cached, InstallerUtils.getCurrentDict(request, file.toString()));
    }
}
