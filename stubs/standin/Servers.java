package standin;

import com.calralix.battery.global.Globals;

import org.apache.commons.net.examples.ntp.SimpleNTPServer;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Collections;

/**
 * The servers the app talks to, run on this machine: an anonymous FTP server (Apache FtpServer) on
 * Globals.FTP_PORT serving stubs/ftp, and an NTP server (commons-net's SimpleNTPServer) on UDP 123.
 * The host names in the app reach them through /etc/hosts lines that .ci/run and the README add.
 */
public class Servers {
    private static FtpServer ftp;
    private static SimpleNTPServer ntp;

    public static synchronized void startFtp() throws Exception {
        if (ftp != null)
            return;
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(Globals.FTP_PORT);
        listener.setServerAddress("127.0.0.1");
        factory.addListener("default", listener.createListener());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(new File("stubs/ftp").getAbsolutePath());
        anonymous.setAuthorities(Collections.<Authority>emptyList());
        factory.getUserManager().save(anonymous);
        ftp = factory.createServer();
        ftp.start();
    }

    public static synchronized void stopFtp() {
        if (ftp != null)
            ftp.stop();
        ftp = null;
    }

    public static synchronized void startNtp() throws Exception {
        startNtp(new SimpleNTPServer(123));
    }

    /** Runs the given server on UDP 123 unless one runs already. */
    public static synchronized void startNtp(SimpleNTPServer server) throws Exception {
        if (ntp != null)
            return;
        server.start();
        ntp = server;
    }

    /** Stops the NTP server and returns once UDP 123 is free: its socket lets go of the port only when the server's blocked receive returns. */
    public static synchronized void stopNtp() throws InterruptedException {
        if (ntp == null)
            return;
        ntp.stop();
        ntp = null;
        for (int tries = 0; tries < 100; tries++) {
            try (DatagramSocket probe = new DatagramSocket(123)) {
                return;
            } catch (SocketException inUse) {
                Thread.sleep(50);
            }
        }
    }
}
