package com.calralia.thread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;

/**
 *
 *  Client of the session daemon, which keeps the groupware's sessions.
 *  One request a line over SSL, answered by "OK [value]" or "ERROR reason":
 *  <code>GET id</code> and <code>ADD time timeout id authdata secret</code>.
 *  Host and port are read from the settings bundle <code>sdc</code>.
 *
 */
public class Sdc {

    private Socket socket;
    private BufferedReader in;

    /**
     * Method <code>createSSLSocket</code><br>
     * Opens the SSL connection to the session daemon. A new context reads
     * javax.net.ssl.trustStore now, even where the JVM's default one was made before it was set.
     * @exception IOException if the daemon can't be reached
     */
    public void createSSLSocket() throws IOException, GeneralSecurityException {
        ResourceBundle conf = ResourceBundle.getBundle("sdc");
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, null, null);
        socket = ssl.getSocketFactory().createSocket(conf.getString("SDC_HOST"), Integer.parseInt(conf.getString("SDC_PORT")));
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * Method <code>getSession</code><br>
     * Returns the Base64 encoded auth data of a session.
     * @param id a <code>String</code> value
     * @return a <code>String</code> value
     * @exception IOException if the session is unknown or expired
     */
    public String getSession(String id) throws IOException {
        return request("GET " + id);
    }

    /**
     * Method <code>addSession</code><br>
     * Puts a session into the daemon, replacing one of the same id.
     * @param time the start in milliseconds
     * @param timeout the lifetime in seconds
     * @param id the session id
     * @param authdata as made by <code>makeAuthData</code>
     * @param secret the caller's secret
     * @exception IOException if the daemon refuses it
     */
    public void addSession(String time, String timeout, String id, String authdata, String secret) throws IOException {
        request("ADD " + time + " " + timeout + " " + id + " " + authdata + " " + secret);
    }

    /**
     * Method <code>makeAuthData</code><br>
     * Joins the values by the character 1 and encodes them in Base64.
     * @return a <code>String</code> value
     */
    public String makeAuthData(String uid, String password, String lang, String clientip, String remoteip) {
        String raw = uid + "\u0001" + password + "\u0001" + lang + "\u0001" + clientip + "\u0001" + remoteip;
        return Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Method <code>closeSocket</code><br>
     * Closes the connection.
     * @exception IOException if an error occurs
     */
    public void closeSocket() throws IOException {
        socket.close();
    }

    private String request(String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        String answer = in.readLine();
        if (answer == null || !answer.startsWith("OK"))
            throw new IOException("SESSIOND: " + answer);
        return answer.substring(2).trim();
    }
}
