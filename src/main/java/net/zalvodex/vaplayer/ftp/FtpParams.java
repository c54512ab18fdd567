package net.zalvodex.vaplayer.ftp;

import java.io.Serializable;

/**
 * A server's connection details, passed to the player as an extra.
 */
public class FtpParams implements Serializable {
    public String name;
    public String host;
    public int port;
    public String user;
    public String password;
}
