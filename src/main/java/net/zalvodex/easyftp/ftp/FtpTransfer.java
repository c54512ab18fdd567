/*
 * Runs one download or upload of a single file on its own thread, uses the config's shared
 * FTPClient, and reports through TransferListener. The constructor calls onStart at once. run
 * checks the storage limit, changes the remote working directory if needed, opens the FTP data
 * stream and a local file stream, and hands both to ProgressCopier. ProgressCopier copies in 8 KB
 * blocks, sends progress at most once per reportIntervalMs, and takes file_size off the stored
 * limit when the whole file has arrived. The finally block of run calls onError if errorMessage is
 * set and onComplete otherwise.
 */
package net.zalvodex.easyftp.ftp;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.zalvodex.easyftp.Constants;
import net.zalvodex.easyftp.R;
import net.zalvodex.easyftp.services.FtpDownloadService;
import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.SettingsStore;

import org.apache.commons.net.ftp.FTP;

public class FtpTransfer extends Thread {


    // INTERFACES
    public interface TransferListener {
        /**
         * interruption is the value run sets to
         * Constants.Interruptions.InterruptionMessages.DEFAULT.
         */
        void onError(TransferResult result, String interruption, FtpConfig ftpConfig);
        void onComplete(JsonObject files, FtpConfig ftpConfig);
        void onStart();
        void onProgress(JsonObject progress);
        void onSpaceChanged(Long newSpace);
    }


    // PRIVATE VARIABLES
    private long lastReportTime = System.currentTimeMillis();
    private long stallTimeout = 20 * 1000; // 20 segundos sin datos
    /**
     * Throttles both progress paths of ProgressCopier to at most one report per second.
     */
    private long reportIntervalMs = 1 * 1000; // 1 segundo entre progresos
    /**
     * It is compared with InterruptionCodes.DOWNLOAD, and any other value is handled as an upload.
     */
    private int transferType;
    private String interruption;
    /**
     * The JSON is read for the keys file_path, folder_to, file_size and file_extension.
     */
    private JsonObject fileInfo;
    /**
     * This total is shared with ProgressCopier and reset only in the constructor, so the
     * percentages count from the start of this transfer.
     */
    public long bytesTransferred = 0;
    /**
     * Each FtpTransfer keeps its own config, which ProgressCopier.updateStorage also reads.
     */
    private FtpConfig config;
    // Executor para tareas periódicas
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set true in the constructor and in run, and false only on the error path of run.
     */
    private boolean running = false;
    /**
     * The copy runs inside the constructor, so creating a ProgressCopier performs the whole
     * transfer and returns only when it ends or throws.
     */
    public class ProgressCopier {

        File localFile = null;
        long fileBytes = 0;
        long pendingBytes = 0;
        JsonObject fileInfo = null;
        long lastWriteTime;

        public ProgressCopier(InputStream in, OutputStream out, File file, JsonObject fileInfoA) throws IOException {
            localFile = file;
            fileInfo = fileInfoA;
            // fileBytes counts this file only, and pendingBytes counts bytes since the last report
            // for the speed figure.
            fileBytes = 0;
            pendingBytes = 0;
            // Inicializar listener con 0 progreso
            reportProgress();
            // Transferencia por bloques
            byte[] buffer = new byte[8192];
            int bytesRead;

            // Stops on end of stream (-1), or with an IOException when this thread is interrupted.
            // Interruption is checked only after a block is written, so a read that is waiting is
            // not cut short.
            do {
                bytesRead = in.read(buffer);
                if (bytesRead == -1) break;

                out.write(buffer, 0, bytesRead);
                // Actualizar tiempo de última escritura
                lastWriteTime = System.currentTimeMillis();
                // Actualizar conteo de bytes
                bytesTransferred += bytesRead;
                fileBytes += bytesRead;
                pendingBytes += bytesRead;
                // Reportar progreso si ha pasado suficiente tiempo
                long currentTime = System.currentTimeMillis();
                // This check uses the outer lastReportTime, so reports stay about a second apart
                // across reportProgress and this loop.
                if (currentTime - lastReportTime >= reportIntervalMs) {
                    // Calcular el progreso total basado en los bytes transferidos hasta ahora
                    int totalPercentage = (int) ((bytesTransferred * 100) / fileInfo.get("file_size").getAsLong());
                    // Calcular el progreso del archivo individual basado en los bytes del archivo actual
                    int fileProgressPercentage = (int) ((fileBytes * 100) / fileInfo.get("file_size").getAsLong());
                    // Calcular velocidad basada en el tiempo transcurrido
                    long elapsedTime = currentTime - lastReportTime;
                    // Here elapsedTime is at least reportIntervalMs, so it is never zero. For
                    // example 524288 pending bytes over 1000 ms give 524288 bytes per second.
                    long speed = (long) ((pendingBytes * 1000.0f) / elapsedTime);

                    // Actualizar el tiempo del último reporte
                    lastReportTime = currentTime;
                    // Reset so that the next speed covers only the new interval.
                    pendingBytes = 0; // Reiniciar los bytes pendientes

                    // Crear objeto JSON con los datos del progreso
                    JsonObject progressObj = new JsonObject();
                    progressObj.addProperty("percentage", totalPercentage);
                    progressObj.addProperty("bytes_speed", speed);
                    progressObj.addProperty("bytes_transferred", bytesTransferred);
                    progressObj.addProperty("bytes_total", fileInfo.get("file_size").getAsLong());
                    progressObj.addProperty("current_file_name", file.getName());
                    // One file goes through each transfer, so this is always "1/1".
                    progressObj.addProperty("current_file_progress", 1 + "/" + 1);
                    progressObj.addProperty("current_file_percentage", fileProgressPercentage);

                    // Enviar el progreso al listener
                    listener.onProgress(progressObj);
                }
                if (isInterrupted()){
                    throw new IOException("Transfer interrupted");
                }
            } while (bytesRead != -1);

            // A copy that stops short of file_size does not reduce the storage limit, and an
            // interrupted copy never reaches this point.
            if (fileBytes >= fileInfo.get("file_size").getAsLong()) {
                updateStorage();
            }

        }
        //ACTUALIZAR CADA 1 SEGUNDO
        public void reportProgress() {
            long currentTime = System.currentTimeMillis();
            // At the first call pendingBytes is 0, so a report sent here shows speed 0. A report
            // is sent only if a second has passed since the FtpTransfer constructor reset
            // lastReportTime.
            if (!isInterrupted() && currentTime - lastReportTime >= reportIntervalMs) {
                // Calcular porcentaje
                int percentage = fileInfo.get("file_size").getAsLong() > 0 ? (int) ((bytesTransferred * 100) / fileInfo.get("file_size").getAsLong()) : 0;
                // Calcular velocidad
                long elapsedTime = currentTime - lastReportTime;

                long speed = (long) ((pendingBytes * 1000.0f) / elapsedTime);

                // Actualizar contadores
                lastReportTime = currentTime;
                pendingBytes = 0;

                // Crear objeto JSON con los datos
                JsonObject progressObj = new JsonObject();
                progressObj.addProperty("percentage", percentage);
                progressObj.addProperty("bytes_speed", speed);
                progressObj.addProperty("bytes_transferred", bytesTransferred);
                progressObj.addProperty("bytes_total", fileInfo.get("file_size").getAsLong());
                progressObj.addProperty("current_file_name", localFile.getName());
                progressObj.addProperty("current_file_progress", 1 + "/" + 1);
                // reportProgress is called only before the first block, so the per-file percentage
                // is 0.
                progressObj.addProperty("current_file_percentage", 0);
                listener.onProgress(progressObj);
            }
            Log.i(FtpDownloadService.TAG, "started");
            // CAMBIAMOS EL TIEMPO DE ÚLTIMA ESCRITURA
            lastWriteTime = System.currentTimeMillis();
        }

        /**
         * When unlock is off, file_size is subtracted from the stored limit, and the new value is
         * saved and passed to UserSync. For example a limit of 100 MB and a 30 MB file leave 70
         * MB.
         */
        public void updateStorage(){
            if (!SettingsStore.isUnlockEnabled(config.getContext())) {
                long newestStorageLimit = SettingsStore.getStorageLimit(config.getContext()) - fileInfo.get("file_size").getAsLong();
                SettingsStore.setStorageLimit(newestStorageLimit, config.getContext());
                UserSync userManager = new UserSync(config.getContext());
                userManager.updateAvailableBytes(newestStorageLimit);
            }
        }

    }
    // LISTENERS
    public TransferListener listener;

    /**
     * The constructor runs on the caller's thread, so onStart fires there before start() is
     * called.
     */
    public FtpTransfer(FtpConfig ftpConfig, JsonObject fileInfoA, int type, TransferListener listenerA) {
        config = ftpConfig;
        listener = listenerA;
        Log.i(FtpDownloadService.TAG, "new FtpGetPut");
        fileInfo = fileInfoA;
        transferType = type;
        bytesTransferred = 0;
        lastReportTime = System.currentTimeMillis();
        running = true;
        listener.onStart();
    }

    @Override
    public void run() {
        TransferResult transferResult = new TransferResult();
        running = true;
        interruption = Constants.Interruptions.InterruptionMessages.DEFAULT;
        // For downloads, folder_to is joined directly to the file name, so it must end with a
        // separator, as in "/sdcard/Download/" + "a.txt".
        String destFolder = fileInfo.get("folder_to").getAsString();
        File destinationFile = null;
        try {
            // Sets keep-alive on the control connection for the transfer. Only the success path
            // turns it off again.
            config.getFtpClient().setKeepAlive(true);
            // Transfers only when the remaining storage limit covers file_size or unlock is
            // enabled. Otherwise onSpaceChanged reports the limit, and the finally block reports
            // it as an error.
            if (SettingsStore.getStorageLimit(config.getContext()) >= fileInfo.get("file_size").getAsLong() || SettingsStore.isUnlockEnabled(config.getContext())) {
                if (transferType == Constants.Interruptions.InterruptionCodes.DOWNLOAD){
                    String filePath = fileInfo.get("file_path").getAsString();
                    String[] pathParts = filePath.split("/");
                    String name = pathParts[pathParts.length-1];
                    // The remote parent folder becomes the working directory, so
                    // retrieveFileStream can use the bare name.
                    String path = AppUtils.getParentPath(filePath, "/");
                    InputStream in;
                    String destinationName = destFolder + name;
                    destinationFile = new File(destinationName);
                    transferResult.file = destinationFile;
                    // Binary type copies the bytes unchanged, so fileBytes can reach file_size.
                    config.getFtpClient().setFileType(FTP.BINARY_FILE_TYPE);
                    String currentFtpPath = config.getFtpClient().printWorkingDirectory();
                    if (currentFtpPath != null) {
                        if(!config.getFtpClient().printWorkingDirectory().equals(path))
                            config.getFtpClient().changeWorkingDirectory(path);
                    } else{
                        config.getFtpClient().changeWorkingDirectory(path);
                    }
                    // An existing local file is overwritten, so a file opened twice is not doubled.
                    OutputStream out = new FileOutputStream(destinationFile, false);
                    in = config.getFtpClient().retrieveFileStream(name);
                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "remote_file_name", name);
                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "local_file_path", destinationName);
                    // A file the server does not send is an error, and both streams are closed
                    // however the copy ends.
                    try {
                        if (in == null) {
                            throw new IOException("Error with FTP file");
                        }
                        // Constructing the copier performs the copy, so the next line runs only
                        // after the stream ends.
                        new ProgressCopier(in, out, destinationFile, fileInfo);
                    } finally {
                        out.close();
                        if (in != null) {
                            in.close();
                        }
                    }
                    // Reads the transfer's completion reply, so later replies of the session stay in step.
                    config.getFtpClient().completePendingCommand();
                }
                else {
                    // For uploads, the remote working directory becomes destFolder, so the file is
                    // stored there under its local name.
                    String currentFtpPath = config.getFtpClient().printWorkingDirectory();
                    if (currentFtpPath != null) {
                        if (!config.getFtpClient().printWorkingDirectory().equals(destFolder))
                            config.getFtpClient().changeWorkingDirectory(destFolder);
                    } else {
                        config.getFtpClient().changeWorkingDirectory(destFolder);
                    }
                    // For uploads, file_path names the local source file.
                    destinationFile = new File(fileInfo.get("file_path").getAsString());
                    transferResult.file = destinationFile;
                    // With ASCII type the client may convert line endings, so the bytes sent can
                    // differ from the local size.
                    if (AppUtils.isBinaryFile(destinationFile))
                        config.getFtpClient().setFileType(FTP.BINARY_FILE_TYPE);
                    else
                        config.getFtpClient().setFileType(FTP.ASCII_FILE_TYPE);
                    // The result is checked inside the try, so the local input is closed even when
                    // the server refuses the store.
                    OutputStream output = config.getFtpClient().storeFileStream(destinationFile.getName());
                    InputStream input = new FileInputStream(destinationFile);
                    try {
                        if (output == null) {
                            throw new IOException("Error with FTP file");
                        }
                        new ProgressCopier(input, output, destinationFile, fileInfo);
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                        input.close();
                    }
                    config.getFtpClient().completePendingCommand();
                }

                // Reached only when the copy and completePendingCommand succeed.
                config.getFtpClient().setKeepAlive(false);
            } else {
                // The listener gets the current limit, and the error message makes the finally
                // block report the refusal through onError.
                listener.onSpaceChanged(SettingsStore.getStorageLimit(config.getContext()));
                transferResult.errorMessage = config.getContext().getString(R.string.transfer_limit_reached);
            }
        } catch (IOException e) {
            // A non-empty fallback is set so that an IOException with a null message still counts
            // as an error.
            transferResult.errorMessage = "IOException ";
            if (e.getMessage() != null) {
                transferResult.errorMessage = e.getMessage();
            }
        } finally {
            // An empty errorMessage is the success signal, and it produces the result JSON passed
            // to onComplete.
            if (!transferResult.errorMessage.equals("")) {
                listener.onError(transferResult, interruption, config);
                running = false;
            } else {
                JsonObject result = new JsonObject();
                result.addProperty("folder", destFolder);
                result.addProperty("name", destinationFile != null ? destinationFile.getName() : "");
                if (transferType == Constants.Interruptions.InterruptionCodes.DOWNLOAD)
                    result.addProperty("ab_path",  destinationFile != null ? destinationFile.getAbsolutePath() : "");
                else
                    result.addProperty("ab_path",  destinationFile != null ? destFolder + destinationFile.getName() : "");
                result.addProperty("size", fileInfo.get("file_size").getAsLong());
                result.addProperty("extension", fileInfo.get("file_extension").getAsString());
                listener.onComplete(result, config);
            }
        }
    }

    // STRUCTS
    public class TransferResult {
        public String errorMessage = "";
        public int errorCode = 0;
        public File file = null;
    }
}
