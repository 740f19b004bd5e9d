// STAND-IN for the groupware, which links its logged-in users to this app: puts a session
// for a uid and password into the session daemon through the app's Sdc client and prints
// the Login address to open. Run through the pom: mvn -q compile exec:exec -Duid=alice -Dpassword=alice-secret

import com.calralia.thread.Sdc;

import java.util.UUID;

public class Groupware {

    public static void main(String[] args) throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        Sdc sdc = new Sdc();
        sdc.createSSLSocket();
        sdc.addSession("" + System.currentTimeMillis(), "3600", id, sdc.makeAuthData(args[0], args[1], "EN", "127.0.0.1", "127.0.0.1"), "groupware");
        sdc.closeSocket();
        System.out.println("http://localhost:8080/Login?NAS_ID=" + id + "&sessionID=" + id);
    }
}
