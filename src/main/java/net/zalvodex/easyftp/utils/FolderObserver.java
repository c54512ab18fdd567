package net.zalvodex.easyftp.utils;

import android.os.FileObserver;

import java.io.File;

/**
 * Watches one folder and reports each file moved into it (FileObserver.MOVED_TO), with its
 * absolute path. zip4j finishes every split part by renaming it, so finished parts show up here.
 * The caller keeps a reference while watching; an observer that is garbage collected stops.
 */
public class FolderObserver extends FileObserver {

    private String folder;
    private FolderListener listener;

    public interface FolderListener {
        void onFileCreated(String path);
    }

    public FolderObserver(String folder, int mask, FolderListener listener) {
        super(folder, mask);
        this.folder = folder;
        this.listener = listener;
    }

    /**
     * Runs on the observer's own thread. The path FileObserver gives is relative to the folder.
     */
    @Override
    public void onEvent(int event, String path) {
        if (path == null) {
            return;
        }
        if ((event & FileObserver.MOVED_TO) != 0) {
            listener.onFileCreated(new File(folder, path).getAbsolutePath());
        }
    }
}
