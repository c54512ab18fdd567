package net.zalvodex.easyftp.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.zalvodex.easyftp.R;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.BitmapScaler;
import net.zalvodex.easyftp.utils.SettingsStore;

/**
 * Loads scaled images in the background into the ImageView R.id.image inside a container. Without
 * a server id the paths are local files. With one they are paths on that server: each file is
 * fetched once into the DiskCache over the loader's own FTP connection and decoded from there.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    /**
     * Decoded bitmaps by server, path and requested size, shared by every loader. An eighth of
     * the heap, counted in kilobytes.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    private Context context;
    private boolean remote = false;
    private int ftpId;
    private FtpConfig ftpSession = null;
    private DiskCache diskCache;
    private ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
        this.diskCache = new DiskCache(this.context);
        // Local files decode in parallel on up to three threads.
        this.executor = newExecutor(3);
    }

    public ImageLoader(int ftpId, Context context) {
        this.context = context.getApplicationContext();
        this.diskCache = new DiskCache(this.context);
        this.remote = true;
        this.ftpId = ftpId;
        // One thread, so the single FTP connection serves one file at a time.
        this.executor = newExecutor(1);
    }

    /**
     * Tags the container with the path (under the key R.id.image_container, so a caller's own tag
     * stays) and queues the load. When the bitmap is ready it is set only if the container still
     * carries that tag, so a recycled row never shows another row's image.
     */
    public void display(final String path, final LinearLayout container, final int width, final int height) {
        container.setTag(R.id.image_container, path);
        final ImageView imageView = (ImageView) container.findViewById(R.id.image);
        final String key = (remote ? ftpId : "") + ":" + path + ":" + width + "x" + height;

        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Clears what a recycled view still shows while the new image loads.
        imageView.setImageDrawable(null);

        Runnable load = new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(path, width, height);
                if (bitmap == null) {
                    return;
                }
                memoryCache.put(key, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(container.getTag(R.id.image_container))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        };
        executor.execute(load);
    }

    /**
     * Drops every queued load. A load already running finishes, and its image is still shown if
     * its container kept the tag. The FTP connection is closed after it; the next remote load
     * opens a new one.
     */
    public void cancel() {
        executor.getQueue().clear();
        if (remote) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
        }
    }

    private Bitmap loadBitmap(String path, int width, int height) {
        String localPath = path;
        if (remote) {
            File cacheFile = diskCache.getFileFor(path);
            if (!cacheFile.exists() && !download(path, cacheFile)) {
                return null;
            }
            localPath = cacheFile.getAbsolutePath();
        }
        try {
            return BitmapScaler.decodeSampledBitmap(localPath, width, height, BitmapScaler.ScaleMode.FIT);
        } catch (Throwable e) {
            // A file that is no image, or one too large for memory, shows nothing.
            Log.i(TAG, "decode failed: " + path + " " + e);
            return null;
        }
    }

    /**
     * Fetches a server file into the cache. It is written under a temporary name and renamed when
     * complete, so an interrupted download never looks cached. cfg_cache_image_size then shrinks
     * it, and the cache is trimmed to cfg_cache_size.
     */
    private boolean download(String remotePath, File cacheFile) {
        File partFile = new File(cacheFile.getAbsolutePath() + ".part");
        OutputStream out = null;
        boolean success = false;
        try {
            FTPClient client = connect();
            out = new FileOutputStream(partFile);
            success = client.retrieveFile(remotePath, out);
            out.close();
            out = null;
            if (success) {
                success = partFile.renameTo(cacheFile);
            }
        } catch (IOException e) {
            Log.i(TAG, "download failed: " + remotePath + " " + e.getMessage());
            // A failed transfer can leave the control connection out of step, so the next load
            // starts on a new one.
            disconnect();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (!success) {
                partFile.delete();
            }
        }
        if (success) {
            JsonObject imageSize = SettingsStore.getSettingsObject("cfg_cache_image_size", context);
            if (imageSize.has("width") && imageSize.get("width").getAsInt() > 0) {
                AppUtils.shrinkImageFile(cacheFile, imageSize.get("width").getAsInt(), imageSize.get("height").getAsInt());
            }
            diskCache.trimToSize(cacheFile);
        }
        return success;
    }

    /**
     * Runs on the loader thread only. The server settings are read on first use.
     */
    private FTPClient connect() throws IOException {
        if (ftpSession == null) {
            ftpSession = new FtpConfig(ftpId, context);
        }
        FTPClient client = ftpSession.getFtpClient();
        if (!client.isConnected()) {
            client.connect(ftpSession.host, ftpSession.port);
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                client.disconnect();
                throw new IOException("Server reply code: " + client.getReplyCode());
            }
            boolean loggedIn = ftpSession.anonymous ? client.login("anonymous", "") : client.login(ftpSession.username, ftpSession.password);
            if (!loggedIn) {
                client.disconnect();
                throw new IOException("Could not login to the server");
            }
            client.enterLocalPassiveMode();
            client.setFileType(FTP.BINARY_FILE_TYPE);
        }
        return client;
    }

    private void disconnect() {
        if (ftpSession == null || !ftpSession.getFtpClient().isConnected()) {
            return;
        }
        try {
            ftpSession.getFtpClient().logout();
        } catch (IOException e) {
        }
        try {
            ftpSession.getFtpClient().disconnect();
        } catch (IOException e) {
        }
    }

    /**
     * Idle threads end after ten seconds, so a loader that is no longer used holds no thread.
     */
    private static ThreadPoolExecutor newExecutor(int threads) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
