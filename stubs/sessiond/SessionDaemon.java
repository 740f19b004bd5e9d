// STAND-IN: not the groupware's real session daemon. A small SSL server that keeps
// sessions in memory so that the app's Sdc client can be run and tested here.
// Protocol, one request a line: "GET id" answers "OK authdata" while the session lives,
// "ADD time timeout id authdata secret" keeps (or replaces) a session and answers "OK";
// anything else answers "ERROR ...". The secret is not checked.
// Run: java -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... SessionDaemon.java PORT

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocketFactory;

public class SessionDaemon {

    record Session(long time, long timeoutSeconds, String authdata) {
        boolean alive() {
            return System.currentTimeMillis() < time + timeoutSeconds * 1000;
        }
    }

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(Integer.parseInt(args[0]));
        System.out.println("session daemon listening on " + args[0]);
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void serve(Socket client) {
        try (client;
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                out.print(answer(line.trim().split(" ")) + "\n");
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }

    static String answer(String[] req) {
        try {
            if (req[0].equals("GET") && req.length == 2) {
                Session s = sessions.get(req[1]);
                if (s == null || !s.alive())
                    return "ERROR unknown session";
                return "OK " + s.authdata();
            }
            if (req[0].equals("ADD") && req.length == 6) {
                sessions.put(req[3], new Session(Long.parseLong(req[1]), Long.parseLong(req[2]), req[4]));
                return "OK";
            }
        } catch (NumberFormatException e) {
            return "ERROR bad number: " + e.getMessage();
        }
        return "ERROR bad request";
    }
}
