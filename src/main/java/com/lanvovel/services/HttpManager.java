/*
 * Sends HTTP requests described by a RequestPackage and returns the response body as text. getData
 * performs a plain GET or POST with URL-encoded parameters, and upload posts one file as a
 * multipart form. The two async methods run these on an AsyncTask and pass the result to the
 * listener on the UI thread. Each response line is followed by a newline, and status codes of 400
 * and above yield an empty body rather than an error.
 */
package com.lanvovel.services;

import android.os.AsyncTask;

import com.lanvovel.core.services.IGetDataAsyncListener;
import com.lanvovel.core.services.IHttpManager;
import com.lanvovel.core.services.RequestPackage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpManager implements IHttpManager {

    /**
     * Separator written between multipart parts; it must match the boundary named in the
     * Content-Type header set in upload.
     */
    final String boundary = "*****";
    /**
     * Upper limit of 1 MiB on each chunk copied from the file into the request body.
     */
    final int maxBufferSize = 1024 * 1024;

    private HttpManager() {
    }

    public static HttpManager getInstance() {
        return new HttpManager();
    }

    @Override
    public void getDataAsync(RequestPackage rp, IGetDataAsyncListener listener) {
        // Each call needs a new task, since an AsyncTask can be executed only once.
        GetDataAsyncTask task = new GetDataAsyncTask(this, listener);
        task.execute(rp);
    }

    @Override
    public void uploadAsync(RequestPackage rp, IGetDataAsyncListener listener) {
        UploadAsyncTask task = new UploadAsyncTask(this, listener);
        task.execute(rp);
    }

    @Override
    public String upload(RequestPackage requestPackage) throws IOException {
        // A null package gives an empty string without opening any connection.
        if (requestPackage == null)
            return "";

        URL url = new URL(requestPackage.getUrl());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + this.boundary);

        // Extra headers from the package are added after Content-Type is set. addRequestProperty
        // appends values, so a Content-Type entry here sits beside the multipart one rather than
        // replacing it.
        Map<String, String> properties = requestPackage.getProperties();
        for (String key : properties.keySet()){
            urlConnection.addRequestProperty(key, properties.get(key));
        }

        // A file path takes priority over in-memory bytes; with neither, no body is written and
        // the POST goes out empty.
        if (requestPackage.getFilePath() != null){
            streamFilePath(requestPackage, urlConnection);
        } else if (requestPackage.getFileName() != null && requestPackage.getBytes() != null) {
            streamFileBytes(requestPackage, urlConnection);
        }

        // getResponseCode sends the request, so the body must already be fully written and its
        // stream closed by this point.
        int status = urlConnection.getResponseCode();

        StringBuilder sb = new StringBuilder();
        // Error statuses return an empty string, while IOExceptions from the connection propagate
        // to the caller.
        if (status < 400) {// do regular pocess
            InputStream is = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            is.close();
            reader.close();
        }

        return sb.toString();
    }

    private void streamFilePath(RequestPackage requestPackage, HttpURLConnection urlConnection) throws IOException {
        String file = requestPackage.getFilePath();
        FileInputStream fileInputStream = new FileInputStream(new File(file));
        // The part's filename is the last segment of the path, so /data/x/photo.jpg is sent as
        // photo.jpg.
        streamFile(fileInputStream, new File(requestPackage.getFilePath()).getName(), urlConnection);
    }

    private void streamFileBytes(RequestPackage requestPackage, HttpURLConnection urlConnection) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(requestPackage.getBytes());
        streamFile(input, requestPackage.getFileName(), urlConnection);
    }

    private void streamFile(InputStream fileInputStream, String fileName, HttpURLConnection urlConnection) throws IOException {
        DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
        // The body is laid out as: an opening boundary line, a Content-Disposition header naming
        // the field uploadedfile, a blank line, the raw file bytes, then a CRLF and the closing
        // boundary with two trailing dashes.
        outputStream.writeBytes("--" + this.boundary + "\r\n");
        outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                                        + fileName + "\"\r\n");
        outputStream.writeBytes("\r\n");

        // Chunk size follows available(), capped at maxBufferSize; for a 2.5 MiB file this gives
        // reads of 1 MiB, 1 MiB and 0.5 MiB.
        int bytesAvailable = fileInputStream.available();
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        // read file and write it into form...
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        // The loop ends when a read returns 0 or -1. A read of 0 happens once available() reports
        // nothing left, because bufferSize is then 0.
        while (bytesRead > 0) {
            outputStream.write(buffer, 0, bytesRead);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        // send multipart form data necesssary after file
        // data...
        outputStream.writeBytes("\r\n");
        outputStream.writeBytes("--" + this.boundary + "--\r\n");

        outputStream.flush();
        outputStream.close();

        fileInputStream.close();
    }

    @Override
    public String getData(RequestPackage rp) {
        HttpURLConnection connection = null;
        InputStream is = null;
        String line = "";
        String result = "";
        BufferedReader reader = null;

        String url = rp.getUrl();

        // For GET, the encoded parameters go in the query string; for POST, they are written as
        // the request body below. Other methods send no parameters.
        if (rp.getMethod().equals("GET")) {
            url += "?" + rp.getEncodedParams();
        }

        try {
            URL serverAddress = new URL(url);

            connection = (HttpURLConnection) serverAddress.openConnection();
            connection.setRequestMethod(rp.getMethod());
            // Only the connect phase has a timeout; reading uses the connection's default.
            connection.setConnectTimeout(10000);  //10 seconds

            Map<String, String> properties = rp.getProperties();
            for (String key : properties.keySet()){
                connection.addRequestProperty(key, properties.get(key));
            }

            if (rp.getMethod().equals("POST")) {
                connection.setDoOutput(true);
                OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
                osw.write(rp.getEncodedParams());
                osw.flush();
            }


            // If getResponseCode throws, status stays 0, which is below 400, so reading the body
            // is still attempted.
            int status = 0;

            try {
                status = connection.getResponseCode();
            } catch (Exception x) {
                x.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            is = null;
            reader = null;

            if (status < 400) {// do regular pocess

                try {
                    is = connection.getInputStream();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            if (is != null) {
                reader = new BufferedReader(new InputStreamReader(is));
            }

            //start reading form the reader
            if (reader != null) {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }

            // An empty string means an error status or no readable stream. Null means an exception
            // escaped the steps above, such as a malformed URL.
            result = sb.toString();

		} catch (Exception e)
		{
            e.printStackTrace();
            result = null;
        } finally {

            // Closing the reader also closes the wrapped input stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    // Need a sub class for the async task. Async tasks change from the UI thread, do what you want in background then
    // return to the UI thread.
    private class GetDataAsyncTask extends AsyncTask<RequestPackage, Boolean, String> {
        private IHttpManager httpManager;
        private IGetDataAsyncListener listener;

        public GetDataAsyncTask(IHttpManager httpManager, IGetDataAsyncListener listener) {
            this.httpManager = httpManager;
            this.listener = listener;
        }

        // Async tasks must use doInBackground - this runs directly after onPreExecute() for the task has been called.
        @Override
        protected String doInBackground(RequestPackage... params) {
            if (httpManager != null) {
                // Runs on a background thread, and only the first package is used.
                return httpManager.getData(params[0]);
            } else
                return "";
        }

        // Once doInBackground has been called this will run if it has been set.
        @Override
        protected void onPostExecute(String result) {
            if (listener != null) {
                // Runs on the UI thread; a null result from getData is passed to the listener as
                // is.
                listener.getDataAsyncComplete(result);
            }
        }
    }

    private class UploadAsyncTask extends AsyncTask<RequestPackage, Boolean, String> {
        private IHttpManager httpManager;
        private IGetDataAsyncListener listener;

        public UploadAsyncTask(IHttpManager httpManager, IGetDataAsyncListener listener) {
            this.httpManager = httpManager;
            this.listener = listener;
        }

        // Async tasks must use doInBackground - this runs directly after onPreExecute() for the task has been called.
        @Override
        protected String doInBackground(RequestPackage... params) {
            if (httpManager != null) {
                try {
                    // An IOException during upload is printed and turned into an empty string, the
                    // same value returned for an error status or a null package.
                    return httpManager.upload(params[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        // Once doInBackground has been called this will run if it has been set.
        @Override
        protected void onPostExecute(String result) {
            if (listener != null) {
                listener.getDataAsyncComplete(result);
            }
        }
    }
}
