/*
 * Loads whole files into memory as byte arrays, either by a name relative to the app's private
 * files directory or by a full path, reading in 1024-byte chunks into a growing buffer. Failures
 * come back as null. When a file cannot be opened or read, the exception message is kept so
 * callers can fetch it through getLastError afterwards.
 */
package com.lanvovel.services;

import android.content.Context;

import com.lanvovel.core.services.IFileReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileReader implements IFileReader {
    private final Context mContext;
    /**
     * Holds the message of the latest open or read failure. A successful read does not reset it,
     * and a missing files directory does not set it.
     */
    private String lastError;

    private FileReader(Context context) {
        mContext = context;
    }

    public static FileReader getInstance(Context context) {
        return new FileReader(context);
    }

    @Override
    public String getLastError(){
        return lastError;
    }

    @Override
    public byte[] getFileBytes(String fileName) {
        File dir = mContext.getFilesDir();
        if (dir == null || !dir.exists()) {
            return null;
        }
        // The name is appended after a slash, so "notes.bin" maps to files-dir/notes.bin, and a
        // name containing slashes reaches into subdirectories.
        File file = new File(dir.getPath() + "/" + fileName);

        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            lastError = e.getMessage();
        }
        // Reached with null only when opening the file failed and its message was stored.
        if (bufferedInputStream == null) {
            return null;
        }
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            lastError = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            lastError = e.getMessage();
        } finally {
            try {
                // Runs on both success and failure, so the stream is closed before the bytes or
                // the null are returned.
                bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public byte[] getFileBytesByFullPath(String fileName) {
        // The files directory is still checked here, so this returns null when it is missing, even
        // though the given path is used as is.
        File dir = mContext.getFilesDir();
        if (dir == null || !dir.exists()) {
            return null;
        }
        File file = new File(fileName);

        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            lastError = e.getMessage();
        }
        if (bufferedInputStream == null) {
            return null;
        }
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = bufferedInputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            lastError = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            lastError = e.getMessage();
        } finally {
            try {
                bufferedInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
