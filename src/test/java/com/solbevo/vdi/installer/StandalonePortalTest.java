/*
 * Runs the portal without appdata.location, so it reads its settings from the folder named by the
 * COBRANDING environment variable. The settings and the custom files are written before the server
 * starts, so they are read at start-up. The tests check start-up values, the referrer policy,
 * per-type caching and compression, rebranded files and localized text.
 */
package com.solbevo.vdi.installer;

import static com.solbevo.vdi.installer.PortalServer.body;
import static com.solbevo.vdi.installer.PortalServer.get;
import static com.solbevo.vdi.installer.PortalServer.header;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.solbevo.vdi.installer.ui.filters.CSPFilter;
import com.solbevo.vdi.installer.ui.filters.ResourceFilter;
import com.solbevo.vdi.installer.ui.utils.Dict;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

/**
 * The portal standalone: no appdata.location, so HTMLAccessApp reads its settings from the folder
 * in COBRANDING, which the build points at target/cobranding, with rebranding on.
 */
class StandalonePortalTest {

    /**
     * Read when the class loads; if COBRANDING is unset, Path.of(null) throws and no test runs.
     */
    private static final Path COBRANDING = Path.of(System.getenv("COBRANDING")).toAbsolutePath();
    /**
     * The script text is repeated, and the test checks that it comes back whole once decompressed.
     */
    private static final String SCRIPT = "function portal() { return 'portal'; }\n".repeat(20);

    @BeforeAll
    static void start() throws Exception {
        // Turns rebranding on, points the resource root at this folder and sets the CSP header
        // value.
        PortalServer.write(COBRANDING.resolve("portal-links-web-client.properties"),
                "rebrand.enable=true\ncobranding.location=" + COBRANDING + "\ncontent-security-policy=default-src 'self'\n");
        PortalServer.write(COBRANDING.resolve("icons/logo.png"), "custom icon");
        PortalServer.write(COBRANDING.resolve("en.json"), "{\"custom\": true}");
        // Present in the folder, yet the test expects it not to be served.
        PortalServer.write(COBRANDING.resolve("en_rebrandDisabled.json"), "{\"custom\": true}");
        PortalServer.write(COBRANDING.resolve("app.js"), SCRIPT);
        // Script text under a .wasm name: only its type and encoding are checked.
        PortalServer.write(COBRANDING.resolve("codec.wasm"), SCRIPT);
        PortalServer.write(COBRANDING.resolve("favicon.ico"), "custom favicon");
        // The French bundle, used for fr-CA requests.
        PortalServer.write(COBRANDING.resolve("bundle/bundle_fr.properties"), "title=Portail maison\ninstall=Installer\n"
                + "downloadAll=Tous\nwebclient=Client web\nhelp=Aide\n");
        PortalServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        PortalServer.stop();
    }

    @Test
    void startUpSettingsComeFromCobranding() throws Exception {
        // The server runs in this JVM, so the static roots set at start-up can be read directly.
        assertEquals(COBRANDING.toString(), HTMLAccessApp.CUSTOM_RESOURCE_ROOT);
        assertEquals(COBRANDING.resolve("icons").toString(), HTMLAccessApp.CUSTOM_ICON_ROOT);
        assertEquals(COBRANDING.resolve("bundle").toString(), HTMLAccessApp.CUSTOM_BUNDLE_ROOT);
        assertEquals("default-src 'self'", header(get("/portal/"), "Content-Security-Policy"));
    }

    @Test
    void referrerPolicyFollowsPortalVersion() throws Exception {
        // Here, unlike on the Connection Server, the default Referrer-Policy is sent.
        assertEquals(CSPFilter.REFERRER_POLICY_HEADER, header(get("/portal/"), "Referrer-Policy"));

        Path version = Path.of("target/referrer/portal-version");
        PortalServer.write(Path.of(version + ".properties"), "referrerPolicy=no-referrer\n");
        // Runs CSPFilter on a mocked request whose session holds this portal-version, and checks
        // the header it sets.
        HttpServletResponse response = referrerPolicy(Dict.getInstance(version.toString(), (String) null, null));
        verify(response).setHeader("Referrer-Policy", "no-referrer");

        PortalServer.write(Path.of(version + ".properties"), "referrerPolicy=OFF\n");
        response = referrerPolicy(Dict.getInstance(version.toString(), (String) null, null));
        // The value OFF means no Referrer-Policy header is set at all.
        verify(response, never()).setHeader(eq("Referrer-Policy"), any());
    }

    private static HttpServletResponse referrerPolicy(Dict portalVersion) throws Exception {
        HttpServletRequest request = MockRequests.withDict(MockRequests.request(null), "portal-version", portalVersion);
        HttpServletResponse response = mock(HttpServletResponse.class);
        new CSPFilter().doFilter(request, response, mock(FilterChain.class));
        return response;
    }

    @Test
    void cachingAndCompressionByType() throws Exception {
        // With gzip accepted, scripts are compressed, Content-Length is the compressed size and no
        // ETag is sent.
        HttpResponse<byte[]> script = get("/portal/webclient/locale/app.js", "Accept-Encoding", "gzip");
        assertEquals("gzip", header(script, "Content-Encoding"));
        assertEquals(ResourceFilter.CACHE_CONTROL, header(script, "Cache-Control"));
        assertEquals(String.valueOf(script.body().length), header(script, "Content-Length"));
        assertNull(header(script, "ETag"));
        assertEquals(SCRIPT, new String(new GZIPInputStream(new ByteArrayInputStream(script.body())).readAllBytes()));

        // Without Accept-Encoding the same script comes back plain.
        HttpResponse<byte[]> plain = get("/portal/webclient/locale/app.js");
        assertNull(header(plain, "Content-Encoding"));
        assertEquals(SCRIPT, body(plain));

        // gzip is picked out of a list of accepted encodings, and wasm keeps its own content type.
        HttpResponse<byte[]> wasm = get("/portal/webclient/locale/codec.wasm", "Accept-Encoding", "gzip, deflate");
        assertEquals("gzip", header(wasm, "Content-Encoding"));
        assertEquals("application/wasm", header(wasm, "Content-Type"));

        // Images are not compressed even when gzip is accepted, and get their own cache control.
        HttpResponse<byte[]> image = get("/portal/webclient/icons/logo.png", "Accept-Encoding", "gzip");
        assertNull(header(image, "Content-Encoding"));
        assertEquals(ResourceFilter.IMAGE_CACHE_CONTROL, header(image, "Cache-Control"));
        // The HTML page is neither compressed nor cached.
        HttpResponse<byte[]> page = get("/portal/webclient/index.html", "Accept-Encoding", "gzip");
        assertNull(header(page, "Content-Encoding"));
        assertEquals(ResourceFilter.NO_CACHE_CONTROL, header(page, "Cache-Control"));
    }

    @Test
    void rebrandedFilesReplaceTheBundledOnes() throws Exception {
        // The files in the cobranding folder are served in place of the bundled ones, with their
        // types from the file names.
        HttpResponse<byte[]> icon = get("/portal/webclient/icons/logo.png");
        assertEquals("custom icon", body(icon));
        assertEquals("image/png", header(icon, "Content-Type"));
        HttpResponse<byte[]> locale = get("/portal/webclient/locale/en.json");
        assertEquals("{\"custom\": true}", body(locale));
        assertEquals("application/json", header(locale, "Content-Type"));
        // favicon.ico is served from the cobranding folder even under another sub-path.
        assertArrayEquals("custom favicon".getBytes(), get("/portal/webclient/x/favicon.ico").body());

        // Missing files are not found rather than served from elsewhere.
        assertEquals(404, get("/portal/webclient/locale/en_rebrandDisabled.json").statusCode());
        assertEquals(404, get("/portal/webclient/icons/missing.png").statusCode());
    }

    @Test
    void rebrandedTextMostSpecificLocaleFirst() throws Exception {
        // fr-CA uses the French bundle, while de-DE has no bundle and gets the default title.
        assertTrue(body(get("/portal/", "Accept-Language", "fr-CA")).contains("<title>Portail maison</title>"));
        assertTrue(body(get("/portal/", "Accept-Language", "de-DE")).contains("<title>Remote Desktop Portal</title>"));
    }
}
