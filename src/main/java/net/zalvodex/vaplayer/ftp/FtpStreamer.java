package net.zalvodex.vaplayer.ftp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.cache.DiskCache;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.vaplayer.services.VAPlayerService;

/**
 * Downloads one file of a server into the cache folder on a background thread, so the player can
 * play the local file while it grows. Like every other transfer, what it fetches is charged
 * against the transfer allowance (unless unlocked), and it stops when the allowance is used up.
 */
public class FtpStreamer {
    private static String TAG = "FtpStreamer";
    // getLocalFile waits until the file holds this much, the download ended, or the timeout passed.
    private static final long START_BYTES = 256 * 1024;
    private static final long START_TIMEOUT = 10000;

    private VAPlayerService service;
    private FTPClient ftpClient;
    private volatile boolean running = false;
    private boolean finished = false;
    private long fetched = 0;
    private String localFile;
    private final Object lock = new Object();

    public FtpStreamer(VAPlayerService service) {
        this.service = service;
    }

    public void init() {
        ftpClient = new FTPClient();
        running = false;
        finished = false;
        fetched = 0;
        localFile = null;
    }

    /**
     * ftpUrl is "ftp://host:port/path", the path as the server names it. The local file is
     * cacheFolder/name; cacheSize is in Mb.
     */
    public void start(String cacheFolder, int cacheSize, String ftpUrl, final String user, final String password) {
        String address = ftpUrl.substring(ftpUrl.indexOf("://") + 3);
        String hostPort = address.substring(0, address.indexOf('/'));
        final String remotePath = address.substring(address.indexOf('/'));
        final String host = hostPort.substring(0, hostPort.lastIndexOf(':'));
        final int port = Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1));

        File folder = new File(cacheFolder);
        folder.mkdirs();
        final File file = new File(folder, remotePath.substring(remotePath.lastIndexOf('/') + 1));
        localFile = file.getAbsolutePath();
        final long cacheBytes = cacheSize * 1024L * 1024L;

        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(host, port, user, password, remotePath, file, cacheBytes);
            }
        }).start();
    }

    /**
     * Called on the main thread right after start, so the player opens a file that already holds
     * its first bytes.
     */
    public String getLocalFile() {
        synchronized (lock) {
            long end = System.currentTimeMillis() + START_TIMEOUT;
            while (running && !finished && fetched < START_BYTES) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return localFile;
    }

    /**
     * The download ends after the block it is reading; what was fetched so far is charged.
     */
    public void stop() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void download(String host, int port, String user, String password, String remotePath, File file, long cacheBytes) {
        boolean unlocked = SettingsStore.isUnlockEnabled(service);
        long allowance = SettingsStore.getStorageLimit(service);
        boolean limitReached = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            ftpClient.connect(host, port);
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                throw new IOException("Server reply code: " + ftpClient.getReplyCode());
            }
            // No user name means an anonymous server, as in LoginTask.
            boolean anonymous = user == null || user.equals("");
            if (!ftpClient.login(anonymous ? "anonymous" : user, anonymous ? "" : password)) {
                throw new IOException("Could not login to the server");
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            out = new FileOutputStream(file);
            // The file is empty now, so its old copy no longer counts against the cache size.
            DiskCache.trim(file.getParentFile(), file, cacheBytes);
            in = ftpClient.retrieveFileStream(remotePath);
            if (in == null) {
                throw new IOException(ftpClient.getReplyString());
            }
            byte[] buffer = new byte[32 * 1024];
            int n;
            while (running && (n = in.read(buffer)) != -1) {
                // Without unlock no more than the remaining allowance is fetched.
                if (!unlocked && fetched + n > allowance) {
                    n = (int) Math.max(0, allowance - fetched);
                    limitReached = true;
                }
                out.write(buffer, 0, n);
                out.flush();
                synchronized (lock) {
                    fetched += n;
                    lock.notifyAll();
                }
                if (limitReached) break;
            }
            close(in);
            ftpClient.completePendingCommand();
        } catch (IOException e) {
            Log.e(TAG, "download failed: " + e.getMessage());
        } finally {
            close(in);
            close(out);
            try {
                if (ftpClient.isConnected()) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                }
            } catch (IOException e) {
            }
        }

        if (!unlocked && fetched > 0) {
            long newStorageLimit = SettingsStore.getStorageLimit(service) - fetched;
            SettingsStore.setStorageLimit(newStorageLimit, service);
            (new UserSync(service)).updateAvailableBytes(newStorageLimit);
        }
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
        if (limitReached && running) {
            final Long available = SettingsStore.getStorageLimit(service);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.onTransferLimitReached(available);
                }
            });
        }
    }

    private void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
        }
    }
}
