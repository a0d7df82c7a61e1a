/*
 * Runs the whole portal in one server shared by the class and checks redirects, page content and
 * headers against a settings file that each test rewrites. The appdata.location system property is
 * set before the server starts, so the portal reads its settings from APPDATA/portal. Each test
 * starts from an empty settings file and changes it between requests, which the portal picks up
 * without a restart.
 */
package com.solbevo.vdi.installer;

import static com.solbevo.vdi.installer.PortalServer.body;
import static com.solbevo.vdi.installer.PortalServer.get;
import static com.solbevo.vdi.installer.PortalServer.header;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.installer.ui.filters.CSPFilter;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The portal as on a Connection Server: the stand-in AdminUtils answers appdata.location, so the
 * portal folder is target/cs-appdata/portal.
 */
class ConnectionServerPortalTest {

    /**
     * Made absolute so the property names the same folder whatever the server's working directory.
     */
    private static final Path APPDATA = Path.of("target/cs-appdata").toAbsolutePath();
    private static final Path SETTINGS = APPDATA.resolve("portal/portal-links-web-client.properties");
    /**
     * The token file that appinit checks; only the appinit test creates it, and that test deletes
     * it again.
     */
    private static final Path TOKEN = Path.of("c:\\token.txt");
    private static final String WIN64 = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)";

    @BeforeAll
    static void start() throws Exception {
        // Must happen before start(), because the portal looks up its folder as it starts.
        System.setProperty("appdata.location", APPDATA.toString());
        // Writes an empty file first, so the settings exist for the first request.
        settings("");
        PortalServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        PortalServer.stop();
    }

    @BeforeEach
    void defaults() throws Exception {
        settings("");
    }

    private static void settings(String text) throws Exception {
        PortalServer.write(SETTINGS, text);
    }

    @Test
    void entryPageFollowsDownloadAndWebClientSwitches() throws Exception {
        // A Win64 agent is expected to use link.win32. The old installer link given for
        // link.download is expected to show as the default link instead.
        settings("link.win32=https://w32.example\nlink.download=" + InstallerUtils.OLD_INSTALLER_LINK + "\n");
        HttpResponse<byte[]> page = PortalServer.send("POST", "/portal/index.jsp", "User-Agent", WIN64);
        assertEquals(200, page.statusCode());
        assertTrue(body(page).contains("href=\"https://w32.example\""), body(page));
        assertTrue(body(page).contains("href=\"" + InstallerUtils.DEFAULT_INSTALLER_LINK + "\""));
        assertTrue(body(page).contains("href=\"https://docs.example/clients\""));
        assertTrue(body(page).contains("href=\"webclient/index.html\""));
        assertTrue(body(page).contains("Install the native client"));

        settings("enable.webclient=false\n");
        // With the web client off, an Android agent is sent straight to its installer rather than
        // to the entry page.
        HttpResponse<byte[]> installer = get("/portal/", "User-Agent", "Mozilla/5.0 (Linux; Android 14)");
        assertEquals(302, installer.statusCode());
        assertEquals("https://downloads.example/clients/android", header(installer, "Location"));

        settings("enable.download=false\n");
        // With downloads off, the bare portal path goes to the web client.
        assertEquals("/portal/webclient/index.html", header(get("/portal/"), "Location"));

        settings("enable.download=false\nenable.webclient=false\n");
        // With both off, only the help page is left, and it says so.
        assertEquals("/portal/help.jsp", header(get("/portal/"), "Location"));
        assertTrue(body(get("/portal/help.jsp")).contains("switched off"));
    }

    @Test
    void uriLaunchGoesToWebClientOnlyWhileItIsOn() throws Exception {
        // A DesktopId query is a URI launch, so it is passed on to the web client with the query
        // kept.
        HttpResponse<byte[]> launch = get("/portal/?DesktopId=x");
        assertEquals(302, launch.statusCode());
        assertEquals("/portal/webclient/index.html?DesktopId=x", header(launch, "Location"));

        settings("enable.webclient=false\n");
        // The lower-case desktopId also counts as a launch. With the web client off, it goes to
        // the default installer instead.
        assertEquals(InstallerUtils.DEFAULT_INSTALLER_LINK, header(get("/portal/?desktopId=x"), "Location"));
    }

    @Test
    void securityHeadersOnConnectionServer() throws Exception {
        HttpResponse<byte[]> response = get("/portal/");
        // The header is the constant on one line: newlines become spaces and the ends are trimmed.
        assertEquals(CSPFilter.CSP_HEADER.replace('\n', ' ').trim(), header(response, "Content-Security-Policy"));
        // This setup sends no Referrer-Policy header.
        assertNull(header(response, "Referrer-Policy"));
    }

    @Test
    void legacyDesktopUrl() throws Exception {
        // The legacy path keeps the query and adds #/desktop to it; other files under /desktop are
        // not found.
        assertEquals("/portal/webclient/index.html?a=1#/desktop",
                header(get("/portal/desktop/index.html?a=1"), "Location"));
        assertEquals(404, get("/portal/desktop/other.html").statusCode());
    }

    @Test
    void shortWebClientUrl() throws Exception {
        assertEquals("/portal/webclient/index.html?a=1", header(get("/portal/webclient/?a=1"), "Location"));
    }

    @Test
    void webClientSwitch() throws Exception {
        // With the web client on, the page is served as it is.
        assertTrue(body(get("/portal/webclient/index.html")).contains("Web client"));
        settings("enable.webclient=false\n");
        HttpResponse<byte[]> response = get("/portal/webclient/index.html");
        assertEquals(302, response.statusCode());
        assertEquals("/portal/index.jsp", header(response, "Location"));
    }

    @Test
    void appInitReReadsSettingsBehindTheToken() throws Exception {
        // With no token file yet, appinit answers 500 whatever token is given.
        assertEquals(500, get("/portal/appinit?token=secret").statusCode());
        Files.writeString(TOKEN, "Secret");
        try {
            // A wrong token and a missing token both get 403.
            assertEquals(403, get("/portal/appinit?token=wrong").statusCode());
            assertEquals(403, get("/portal/appinit").statusCode());

            Path root = APPDATA.resolve("brand");
            // The settings change after startup, and appinit must re-read them: both the dump and
            // the CSP header follow the new file.
            settings("enableCSP=false\nrebrand.enable=true\ncobranding.location=" + root + "\n");
            HttpResponse<byte[]> dump = get("/portal/appinit?token=secret");
            assertEquals(200, dump.statusCode());
            assertTrue(body(dump).contains("enableCSP = false"), body(dump));
            // The icon root is the cobranding location plus icons.
            assertTrue(body(dump).contains("CUSTOM_ICON_ROOT = " + root.resolve("icons")));
            assertNull(header(get("/portal/"), "Content-Security-Policy"));

            settings("");
            // The token is matched regardless of case: the lower-case and upper-case requests both
            // succeed against the file's text. With the settings emptied, the resource root is
            // cleared to null.
            assertTrue(body(get("/portal/appinit?token=SECRET")).contains("CUSTOM_RESOURCE_ROOT = null"));
            assertTrue(header(get("/portal/"), "Content-Security-Policy").contains("default-src 'none'"));
        } finally {
            // Deleted in finally so a failed assertion does not leave the file behind for the 500
            // check on the next run.
            Files.delete(TOKEN);
        }
    }
}
