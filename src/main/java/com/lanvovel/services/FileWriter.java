/*
 * Saves byte arrays as files, either under the app's private files directory or inside a newly
 * created, randomly named subdirectory of it. Both public methods build a full file path and hand
 * it to one internal writer, which creates the file if needed, replaces its content and reports
 * success as a boolean. Messages from open and write failures are kept for getLastError.
 */
package com.lanvovel.services;

import android.content.Context;

import com.lanvovel.General;
import com.lanvovel.core.services.IFileWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class FileWriter implements IFileWriter {
    private Context mContext;
    private String lastError;

    FileWriter(Context context) {
        this.mContext = context;
    }

    public static FileWriter getInstance(Context context) {
        return new FileWriter(context);
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public String writeToTempDirectory(byte[] bytes, String filename){
        // Each call makes a new UUID-named directory, so two files written this way never share a
        // folder. An empty result means the directory could not be created.
        String filePath = getTempDirectory();
        if (filePath == "") {
            return "";
        }
        filePath = filePath + "/" + filename;
        boolean saved = this.writeToDirectoryInternal(bytes, filePath);
        // Success returns the full path, such as files-dir/some-uuid/report.pdf; any failure
        // returns an empty string.
        if (saved)
            return filePath;

        return "";
    }

    @Override
    public boolean writeToDirectory(byte[] bytes, String filename) {
        File dir = mContext.getFilesDir();
        if (!dir.exists()) {
            return false;
        }
        String filePath = dir.getPath() + "/" + filename;
        return this.writeToDirectoryInternal(bytes, filePath);
    }

    private boolean writeToDirectoryInternal(byte[] bytes, String filePath) {

        if (!ensureFileExists(filePath)){
            return false;
        }

        BufferedOutputStream bufferedOutputStream = null;
        try {
            // FileOutputStream opened without append truncates the file, so earlier content is
            // replaced rather than extended.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(filePath));
        } catch (Exception e) {
            logError(e,"writeToDirectoryInternal");
            return false;
        }
        try {
            bufferedOutputStream.write(bytes);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            return true;
        } catch (Exception e) {
            logError(e,"writeToDirectoryInternal");
            // The stream is closed again after a failed write, and any error from that close is
            // dropped so the original failure is the one reported.
            try {
                bufferedOutputStream.close();
            } catch (Exception closeError) {
            }
            return false;
        }
    }

    private void logError(Exception ex, String method){
        if (ex == null){
            return;
        }
        lastError = ex.getMessage();
        General.logError(mContext, ex, "FileWriter", method);
    }

    /**
     * createNewFile does not make parent folders, so a path whose directory is missing fails here
     * and the write is abandoned. Errors here are logged but do not update lastError.
     */
    private boolean ensureFileExists(String filePath){
        try {
            File f = new File(filePath, "");
            if (!f.exists()) {
                f.createNewFile();
                f = new File(filePath, "");
                return f.exists();
            }
            return true;
        } catch (Exception ex){
            General.logError(mContext, ex, "FileWriter", "ensureFileExists");
        }
        return false;
    }

    private String getTempDirectory() {
        try {
            String dirPath = mContext.getFilesDir() + "/" + UUID.randomUUID().toString();
            File dir = new File(dirPath);
            dir.mkdir();
            if (dir.exists()) {
                return dirPath;
            }
        } catch (Exception ex) {
            General.logError(mContext, ex, "FileWriter", "getTempDirectory");
        }
        return "";
    }
}
