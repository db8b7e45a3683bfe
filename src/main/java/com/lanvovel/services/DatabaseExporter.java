/*
 * Exports the app's database by copying its file to a timestamped .db file under a Documents
 * folder on external storage. ExportDatabase starts an AsyncTask that shows a progress dialog on
 * the UI thread and copies the file on a worker thread. When the copy ends, the task dismisses the
 * dialog and shows a toast with the outcome.
 */
package com.lanvovel.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.lanvovel.Global;
import com.lanvovel.core.services.IDatabaseExporter;
import com.lanvovel.dataexchange.MasterDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DatabaseExporter implements IDatabaseExporter
{
    private final Context cContext;
    private DatabaseExporter(Context context)
    {
        this.cContext = context;
    }

    /**
     * Returns a fresh exporter on every call; nothing is shared between instances.
     */
    public static DatabaseExporter getInstance(Context context)
    {
        return new DatabaseExporter(context);
    }

    @Override
    public void ExportDatabase()
    {
        new ExportDatabaseFileTask(cContext).execute();
    }

    private static class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean>
    {

        /**
         * Created in the constructor, which runs on the caller's thread, so the dialog exists
         * before onPreExecute shows it.
         */
        private final ProgressDialog dialog;
        private Context mContext;

        public ExportDatabaseFileTask(Context context)
        {
            this.mContext = context;
            dialog = new ProgressDialog(context);
        }

        // can use UI thread here
        @Override
        protected void onPreExecute()
        {
            this.dialog.setMessage("Exporting database...");
            this.dialog.show();
        }


        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Boolean doInBackground(final String... args) {

            File dbFile = new File(MasterDatabase.getDatabasePath(mContext));


            // An empty child name gives the external storage root itself.
            File exportDir = new File(Environment.getExternalStorageDirectory(), "");
            if (!exportDir.exists())
            {
                exportDir.mkdirs();
            }

            // The mkdirs results are not checked; a directory that could not be made surfaces as
            // an IOException from createNewFile, which yields false.
            File documentDir = new File(exportDir + "/Documents");
            if (!documentDir.exists())
            {
                documentDir.mkdirs();
            }

            // The name is the current time in compareDateFormat plus ".db". A second export with
            // the same timestamp reuses the file, and FileOutputStream then overwrites it.
            File file = new File(documentDir, Global.compareDateFormat.format(new Date()) + ".db");

            try {

                file.createNewFile();

                this.copyFile(mContext, dbFile, file);

                return true;

            } catch (IOException e) {
                // Only IOException is caught; it becomes false and leads to the failure toast.
                return false;
            }
        }

        // can use UI thread here
        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog may already be gone, so it is dismissed only while it is still showing.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            if (success)
            {
                Toast.makeText(mContext, "Export successful!", Toast.LENGTH_SHORT).show();

            }
            else
            {
                Toast.makeText(mContext, "Export failed", Toast.LENGTH_SHORT).show();

            }
        }

        /**
         * Copies in 4096-byte chunks until read reports no more data. A failure is passed on, so
         * the export reports it; both files are closed either way.
         */
        void copyFile(Context context, File src, File dst) throws IOException
        {
            InputStream in = null;
            OutputStream out = null;
            try
            {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            catch (IOException ex)
            {
                if (in != null) in.close();
                if (out != null) out.close();
                throw ex;
            }
        }
    }
}
