/*
 * Starts the portal in an embedded Jetty server once per test class and sends plain HTTP requests
 * to it. start() must run before send(), because base, the address with the port, is only known
 * once the server is up. The web app is built from src/main/webapp combined with stubs/webapp
 * under /portal, with JSP support added. The helpers read a response's body as UTF-8 and return a
 * header's first value, or null if it is absent.
 */
package com.solbevo.vdi.installer;

import org.eclipse.jetty.ee10.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.ee10.servlet.ServletContainerInitializerHolder;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The portal as jetty:run serves it: src/main/webapp and stubs/webapp with its web.xml, under
 * /portal, on a free loopback port. Redirects are not followed and no cookie is kept.
 */
final class PortalServer {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Server server;
    private static String base;

    static void start() throws Exception {
        server = new Server();
        // No port is set, so the connector takes a free one when the server starts.
        ServerConnector connector = new ServerConnector(server);
        // Listens on loopback only.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath("/portal");
        ResourceFactory resources = ResourceFactory.of(webApp);
        // Both folders form one web root, so files and web.xml from either are found under
        // /portal.
        webApp.setBaseResource(ResourceFactory.combine(
                resources.newResource(Path.of("src/main/webapp")), resources.newResource(Path.of("stubs/webapp"))));
        // Adds the Jasper initializer so the JSP pages compile and run.
        webApp.addServletContainerInitializer(new ServletContainerInitializerHolder(new JettyJasperInitializer()));
        // Keeps Jetty's working files under target.
        webApp.setTempDirectory(Files.createDirectories(Path.of("target/jetty-tmp")).toFile());
        server.setHandler(webApp);
        server.start();
        // The real port is only known after start().
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Sends method to path with header name/value pairs.
     */
    static HttpResponse<byte[]> send(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        // Header names and values alternate; headers() is only called when there is at least one
        // pair.
        if (headers.length > 0) {
            request.headers(headers);
        }
        // A client made by newHttpClient() follows no redirects and keeps no cookies, so tests see
        // each 302 and its Location as sent.
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static HttpResponse<byte[]> get(String path, String... headers) throws Exception {
        return send("GET", path, headers);
    }

    static String body(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    static String header(HttpResponse<byte[]> response, String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    static void write(Path file, String text) throws Exception {
        // Creates missing parent folders first, so a test can write a settings file anywhere under
        // target.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
