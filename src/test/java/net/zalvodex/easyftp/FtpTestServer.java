/*
 * Starts an Apache FtpServer on the loopback address with a port the system picks, and one user
 * with write permission whose home is a fresh temporary folder. Tests put files under home with
 * file(), then call addRow to write a matching row into the app's ftp table so the app can connect
 * with the same user and password. tearDown calls stop().
 */
package net.zalvodex.easyftp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.zalvodex.easyftp.utils.FtpDatabaseHelper;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** A real FTP server on 127.0.0.1 for the tests: one user with a password and a home folder. */
public class FtpTestServer {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    /**
     * Root of the user's FTP view: a path given to file() or a folder given to addRow is relative
     * to it.
     */
    public final File home;
    private final FtpServer server;
    public final int port;

    public FtpTestServer() throws Exception {
        home = Files.createTempDirectory("ftphome").toFile();
        // The user manager keeps its user in this temporary properties file.
        File users = File.createTempFile("users", ".properties");
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        userManagerFactory.setFile(users);
        FtpServerFactory serverFactory = new FtpServerFactory();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // Write permission lets the app upload. The editor tests save back to the server through
        // it.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        serverFactory.setUserManager(userManagerFactory.createUserManager());
        serverFactory.getUserManager().save(user);
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, so each test gets its own.
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        server = serverFactory.createServer();
        server.start();
        // The real port is only known once the listener has bound during start(), so it is read
        // afterwards. The cast reaches the listener the FtpServer interface does not expose.
        port = ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
    }

    public File file(String path, String content) throws Exception {
        File f = new File(home, path);
        // Creates the parent folders a nested path needs, such as docs for docs/notes.txt.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    /** Stores this server with its folder as a row of table ftp, as ActServerEdit does after a successful test; returns its id. */
    public int addRow(String folder) {
        // Opens the same database the app reads, through the Robolectric application context.
        SQLiteDatabase db = new FtpDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ftp_name", "Test server");
        values.put("ftp_host", "127.0.0.1");
        values.put("ftp_port", port);
        // The folder the app opens when this server's row is chosen.
        values.put("ftp_path", folder);
        values.put("ftp_anonymous", 0);
        values.put("ftp_username", USER);
        values.put("ftp_password", PASSWORD);
        values.put("ftp_color", "#1565C0");
        values.put("ftp_datetime", "2024-01-01 00:00:00");
        // insert returns the new row id, or -1 on failure. The id is what openServer and the
        // password update in the editor tests use.
        int id = (int) db.insert("ftp", null, values);
        db.close();
        return id;
    }

    public void stop() {
        server.stop();
    }
}
