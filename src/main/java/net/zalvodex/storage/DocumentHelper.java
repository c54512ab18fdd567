package net.zalvodex.storage;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.zalvodex.easyftp.utils.AppUtils;

/**
 * File operations on the SD card through the granted document tree (see SdCardStorage). Paths are
 * plain file paths on the card; each is found in the tree by its names, folder by folder. Sources
 * are read as plain files, which the card allows.
 */
public class DocumentHelper {

    private Context context;
    private SdCardStorage storage;

    DocumentHelper(Context context, SdCardStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    /**
     * Opens an existing file on the card. mode is a ContentResolver mode: "w" writes from the
     * start, "wa" appends.
     */
    public OutputStream openOutputStream(String path, String mode) throws FileNotFoundException {
        DocumentFile document = findDocument(path);
        if (document == null) {
            throw new FileNotFoundException(path);
        }
        return context.getContentResolver().openOutputStream(document.getUri(), mode);
    }

    /**
     * Creates the file name in folder on the card, or empties it when it exists, and opens it for
     * writing.
     */
    public OutputStream createOutputStream(String folder, String name, String mimeType) throws FileNotFoundException {
        DocumentFile directory = findDocument(folder);
        if (directory == null) {
            throw new FileNotFoundException(folder);
        }
        DocumentFile document = directory.findFile(name);
        if (document == null) {
            document = directory.createFile(orDefault(mimeType), name);
        }
        if (document == null) {
            throw new FileNotFoundException(folder + name);
        }
        return context.getContentResolver().openOutputStream(document.getUri(), "wt");
    }

    /**
     * Copies a file, or a folder with its contents, into destFolder on the card or on local
     * storage, replacing an entry of the same name. On the card the provider may add the
     * extension of mimeType to the name ("part.z01" as application/zip becomes "part.z01.zip").
     * Returns the copy, or null when it failed.
     */
    public DocumentFile copyFile(File source, String destFolder, String mimeType) {
        if (!storage.isOnSdCard(destFolder)) {
            File target = new File(destFolder, source.getName());
            return copyLocal(source, target) ? DocumentFile.fromFile(target) : null;
        }
        DocumentFile directory = findDocument(destFolder);
        if (directory == null) {
            return null;
        }
        DocumentFile existing = directory.findFile(source.getName());
        if (source.isDirectory()) {
            DocumentFile folder = existing != null && existing.isDirectory() ? existing : directory.createDirectory(source.getName());
            if (folder == null) {
                return null;
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (copyFile(child, new File(destFolder, source.getName()).getAbsolutePath(), mimeTypeOf(child)) == null) {
                        return null;
                    }
                }
            }
            return folder;
        }
        if (existing != null) {
            existing.delete();
        }
        DocumentFile document = directory.createFile(orDefault(mimeType), source.getName());
        if (document == null) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = context.getContentResolver().openOutputStream(document.getUri(), "wt");
            copyStream(in, out);
            return document;
        } catch (IOException e) {
            document.delete();
            return null;
        }
    }

    /**
     * Moves a file or folder into destFolder: a copy, then the source is deleted. Either side may
     * be on the card. The source stays when the copy failed.
     */
    public boolean moveFile(File source, String destFolder) {
        if (copyFile(source, destFolder, mimeTypeOf(source)) == null) {
            return false;
        }
        return deleteFile(source.getAbsolutePath());
    }

    /**
     * Renames a file or folder on the card; newName is the bare name.
     */
    public boolean renameFile(String path, String newName) {
        DocumentFile document = findDocument(path);
        return document != null && document.renameTo(newName);
    }

    /**
     * Deletes a file, or a folder with everything in it, on the card or on local storage.
     */
    public boolean deleteFile(String path) {
        if (!storage.isOnSdCard(path)) {
            return deleteLocal(new File(path));
        }
        DocumentFile document = findDocument(path);
        return document != null && document.delete();
    }

    /**
     * The document of a path on the card inside the granted tree, or null when the path is
     * elsewhere, outside the tree or does not exist.
     */
    DocumentFile findDocument(String path) {
        String treePath = storage.getTreePath();
        if (treePath == null) {
            return null;
        }
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        if (!(path + "/").startsWith(treePath + "/")) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, storage.getTreeUri());
        for (String name : path.substring(treePath.length()).split("/")) {
            if (name.equals("") || document == null) {
                continue;
            }
            document = document.findFile(name);
        }
        return document;
    }

    private static boolean copyLocal(File source, File target) {
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                return false;
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!copyLocal(child, new File(target, child.getName()))) {
                        return false;
                    }
                }
            }
            return true;
        }
        try {
            copyStream(new FileInputStream(source), new FileOutputStream(target));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean deleteLocal(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteLocal(child);
            }
        }
        return file.delete();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            if (out == null) {
                throw new FileNotFoundException("no output stream");
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    private static String mimeTypeOf(File file) {
        return AppUtils.getMimeType(AppUtils.getExtension(file.getName()));
    }

    /**
     * AppUtils.getMimeType gives "" for an unknown extension; the provider then gets the generic
     * type, for which it adds no extension.
     */
    private static String orDefault(String mimeType) {
        return mimeType == null || mimeType.equals("") ? "application/octet-stream" : mimeType;
    }
}
