package com.calralia.umin;

import com.calralia.thread.Sdc;
import com.calralia.tools.encoding.Base64;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the web app in embedded Jetty as web.xml joins it, and one browser
 * (cookies kept, redirects followed) logged in the way the groupware does it.
 */
public class WebApp {

    private static String base;

    final CookieManager cookies = new CookieManager();

    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies)
        .followRedirects(HttpClient.Redirect.NORMAL).build();

    /** The groupware's session id of the last login. */
    String sessionId;

    static synchronized String base() throws Exception {
        if (base == null) {
            Server server = new Server(0);
            server.setHandler(new WebAppContext("src/main/webapp", "/"));
            server.start();
            base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        }
        return base;
    }

    /** Puts a session into the session daemon, as the groupware does, and opens Login with it. */
    String login(String uid, String password) throws Exception {
        sessionId = UUID.randomUUID().toString().replace("-", "");
        Sdc sdc = new Sdc();
        sdc.createSSLSocket();
        sdc.addSession("" + System.currentTimeMillis(), "3600", sessionId, sdc.makeAuthData(uid, password, "EN", "127.0.0.1", "127.0.0.1"), "test");
        sdc.closeSocket();
        return get("Login?NAS_ID=" + sessionId + "&sessionID=" + sessionId);
    }

    String get(String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Posts a form given as name, value, name, value, ... */
    String post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        return browser.send(HttpRequest.newBuilder(URI.create(base() + path))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The session daemon's auth data of the last login, decoded. */
    String authData() throws Exception {
        Sdc sdc = new Sdc();
        sdc.createSSLSocket();
        String raw = Base64.decode(sdc.getSession(sessionId));
        sdc.closeSocket();
        return raw;
    }

    /** Binds to LDAP as the user; fails with a NamingException on a wrong password. */
    static DirContext bind(String uid, String password) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://localhost:389/");
        env.put(Context.SECURITY_PRINCIPAL, "uid=" + uid + ",ou=users,dc=example,dc=org");
        env.put(Context.SECURITY_CREDENTIALS, password);
        return new InitialDirContext(env);
    }
}
