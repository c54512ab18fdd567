/*
 * Streams a zip archive straight into an output stream that the document helper creates in
 * zip_folder, so no full local archive is built first. Each file is written through a zip4j
 * ZipOutputStream in 4 KB chunks, with optional AES-256 encryption. run first sizes every entry
 * into totalBytes, then walks the list; zipDirectory and zipFile recurse through folders and share
 * the stream, the zipParameters (whose root folder is reset for each entry) and the byte counters.
 * Progress is reported from inside the copy loop at most once per reportIntervalMs, and
 * cancellation is checked at the start of each file. Every exit from run ends in onEnd.
 */
package net.zalvodex.easyftp.upload;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import net.zalvodex.easyftp.services.ZipService;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.storage.SdCardStorage;

public class ZipStreamer extends Thread {
    protected JsonObject config;
    private Context context;
    protected Integer fileIndex = 0;
    /**
     * No-op default, replaced by the constructor argument.
     */
    public StreamListener listener = new StreamListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onEnd(String failedZipPath) {
        }

        @Override
        public void onProgress(JsonObject result) {
        }
    };
    /**
     * Source bytes read so far across all entries, before compression.
     */
    private long bytesWritten;
    /**
     * Sum of all entry sizes, computed before any writing, used for the time estimate and
     * bytes_total.
     */
    private long totalBytes;
    /**
     * Value of bytesWritten at the last report, so each speed uses only that interval's bytes.
     */
    private long lastBytesReported;

    private long lastReportTime;
    private long reportIntervalMs = 1000;
    private SdCardStorage storage;

    public int remainingSeconds = 0;

    /**
     * Kept as fields so the finally block in run can close whatever is open when an exception ends
     * the copy.
     */
    private ZipOutputStream zipOutput = null;
    private FileInputStream currentInput = null;
    /**
     * A single shared instance whose root folder is overwritten before each entry is written.
     */
    ZipParameters zipParameters = new ZipParameters();

    public interface StreamListener {
        void onStart();

        void onEnd(String failedZipPath);

        void onProgress(JsonObject result);
    }

    /**
     * onStart runs here on the calling thread, before run.
     */
    public ZipStreamer(JsonObject config, Context context, StreamListener listener) {
        this.bytesWritten = 0;
        this.totalBytes = 0L;
        this.lastBytesReported = 0L;
        this.listener = listener;
        Log.i(ZipService.logTag, config.get("zip_path").getAsString());
        this.config = config;
        this.context = context;
        this.storage = new SdCardStorage(context);
        Log.i(ZipService.logTag, "new FtpUpload");
        this.lastReportTime = System.currentTimeMillis();
        this.listener.onStart();
    }

    public void run() {
        File file;
        Log.i(ZipService.logTag, "upload doInBackground");
        Log.i(ZipService.logTag, "service test: ");

        lastReportTime = System.currentTimeMillis();
        String zipPath = this.config.get("zip_path").getAsString();
        boolean finished = false;
        try {
            int i;
            String zipName = this.config.get("zip_name").getAsString();

            // The archive is created under zip_folder as zip_name, with a MIME type from its
            // extension; zip_path is used only for onEnd and for deletion on cancel.
            OutputStream stream = storage.getDocumentHelper().createOutputStream(this.config.get("zip_folder").getAsString(), zipName, AppUtils.getMimeType(AppUtils.getExtension(zipName)));
            this.zipOutput = new ZipOutputStream(new BufferedOutputStream(stream));

            this.zipParameters.setReadHiddenFiles(false);
            this.zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            this.zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            String pass = this.config.get("password").getAsString();
            // An empty password leaves the entries unencrypted.
            if (!pass.equals("")) {
                this.zipParameters.setEncryptFiles(true);
                this.zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                this.zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                this.zipParameters.setPassword(pass);
            }

            this.bytesWritten = 0;
            JsonArray files = this.config.getAsJsonArray("files");
            Log.i("bambam", files.toString());

            // get the size of the folders so we can say what % of that folder has been uploaded.
            this.totalBytes = 0L;
            this.lastBytesReported = 0L;
            // First pass: sizes every entry and writes "size" back into the config so totals are
            // known before any bytes go out.
            for (i = 0; i < files.size(); i++) {
                JsonObject fdata = files.get(i).getAsJsonObject();

                file = new File(fdata.get("path").getAsString());
                if (file.isDirectory()) {
                    long folderSize =  AppUtils.getFolderSize(file);
                    this.totalBytes += folderSize;
                    files.get(i).getAsJsonObject().addProperty("size", folderSize);
                }else{
                    this.totalBytes += file.length();
                    files.get(i).getAsJsonObject().addProperty("size", file.length());
                }
            }


            // Second pass: writes the entries in list order, recursing into directories.
            for (i = 0; i < files.size(); i++) {
                JsonObject fdata = files.get(i).getAsJsonObject();
                file = new File(fdata.get("path").getAsString());
                Log.i(ZipService.logTag, file.getName() + " -> " + file.getAbsolutePath());
                if (file.isDirectory()) {
                    zipDirectory(file);
                } else {
                    zipFile(file);
                }
            }

            // Set only after finish returns, so any exception thrown above, including a cancel,
            // leaves finished false.
            this.zipOutput.finish();
            finished = true;
        } catch (net.lingala.zip4j.exception.ZipException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            // The output stream is closed before the last input stream; each close error is logged
            // so the other close and onEnd still run.
            if (this.zipOutput != null) {
                try {
                    this.zipOutput.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            if (this.currentInput != null) {
                try {
                    this.currentInput.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
            // Runs on every exit from run, after both streams are closed. The zip path is passed
            // only when the archive failed or was cancelled; null means it was finished.
            this.listener.onEnd(finished ? null : zipPath);
        }
    }

    /**
     * Writes an entry for the folder itself, with the zip_folder prefix taken from its parent path
     * as the root, then recurses into its children.
     */
    private void zipDirectory(File folder) throws IOException, net.lingala.zip4j.exception.ZipException {
        try {
            String folder_name = AppUtils.getParentPath(folder.getAbsolutePath(), "/");

            folder_name = folder_name.replace(this.config.get("zip_folder").getAsString(), "");
            this.zipParameters.setRootFolderInZip(folder_name);
            Log.i(ZipService.logTag, "izp " + folder_name + " -> " + folder.getAbsolutePath());

            this.zipOutput.putNextEntry(folder, this.zipParameters);
            this.zipOutput.closeEntry();

            File[] children = folder.listFiles();
            // An unreadable folder aborts the whole archive rather than being skipped.
            if (children == null) {
                throw new IOException("Cannot list " + folder.getAbsolutePath());
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    zipDirectory(child);
                } else {
                    zipFile(child);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e2) {
            e2.printStackTrace();
            throw e2;
        } catch (net.lingala.zip4j.exception.ZipException e3) {
            e3.printStackTrace();
            throw e3;
        }
    }

    private void zipFile(File file) throws IOException, net.lingala.zip4j.exception.ZipException {
        try {
            // Checked only at the start of each file, so a file that is already being copied is
            // finished first. The throw ends the remaining loops without finishing the zip.
            if (isInterrupted()) {
                // User asked to cancel it.
                storage.getDocumentHelper().deleteFile(this.config.get("zip_path").getAsString());
                throw new java.io.InterruptedIOException("Cancelled");
            }

            // Path inside the archive, e.g. zip_folder "/sd/root" and file "/sd/root/docs/a.txt"
            // give "/docs/a.txt", then "/docs/" once the name is cut off.
            String fn = file.getAbsolutePath().replace(this.config.get("zip_folder").getAsString(), "");
            fn = fn.substring(0, fn.length() - file.getName().length());
            this.zipParameters.setRootFolderInZip(fn);
            Log.i(ZipService.logTag, "izp " + fn + " -> " + file.getAbsolutePath());

            this.zipOutput.putNextEntry(file, this.zipParameters);

            this.currentInput = new FileInputStream(file);

            // 4096-byte chunks, so progress can be checked between writes of even one large file.
            byte buffer[] = new byte[4096];
            int c;
            while ((c = this.currentInput.read(buffer)) != -1) {
                this.zipOutput.write(buffer, 0, c);
                // Counts bytes read from the source, so the progress numbers use uncompressed
                // sizes.
                this.bytesWritten += c;
                if (System.currentTimeMillis() - this.lastReportTime >= this.reportIntervalMs) {
                    JsonArray files = this.config.getAsJsonArray("files");
                    String currentName = file.getName();

                    long timeInMs = System.currentTimeMillis() - this.lastReportTime;

                    // Bytes per second since the last report, e.g. 3,000,000 bytes over 1,500 ms
                    // gives 2,000,000.
                    long bytesSpeed = (long) ((this.bytesWritten - this.lastBytesReported) * 1000f / timeInMs);

                    if(bytesSpeed > 0) {
                        // Left over total divided by speed, e.g. 6,000,000 left at 2,000,000 B/s
                        // gives 3.
                        remainingSeconds = (int) ((this.totalBytes - this.bytesWritten) / bytesSpeed);
                    }

                    this.lastReportTime = System.currentTimeMillis();
                    this.lastBytesReported = this.bytesWritten;

                    // Measured against config total_size, while bytes_total reports the totalBytes
                    // computed in run.
                    int percentage = (int) ((this.bytesWritten * 100) / this.config.get("total_size").getAsLong());

                    JsonObject output = new JsonObject();
                    output.addProperty("percentage", percentage);
                    output.addProperty("bytes_speed", bytesSpeed);
                    output.addProperty("bytes_transferred", this.bytesWritten);
                    output.addProperty("bytes_total", this.totalBytes);
                    output.addProperty("current_file_name", currentName);
                    output.addProperty("current_file_progress", (this.fileIndex + 1) + "/" + files.size());
                    output.addProperty("remaining_seconds", remainingSeconds);
                    Log.i(ZipService.logTag, output.toString());
                    this.listener.onProgress(output);
                }
            }
            // The input is closed before the entry is closed, so the next file can open its own
            // stream.
            this.currentInput.close();
            this.zipOutput.closeEntry();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e2) {
            e2.printStackTrace();
            throw e2;
        } catch (net.lingala.zip4j.exception.ZipException e3) {
            e3.printStackTrace();
            throw e3;
        }
    }
}
