/*
 * Lists, opens, adds and deletes file attachments (blobs) for one message, waypoint or defect, or
 * for a loose set of blobs passed in by id. initialize reads the intent extras, fills mdtBlob
 * either by parent record or from the passed BlobItems, and shows the rows through
 * AttachmentManagerListItemAdapter. Picking a file or taking a photo goes through FileExplorerForm
 * or CameraForm, and the returned path is read into a new blob row before the form closes. Every
 * exit, by back or after an add, hands the current rows to the caller as a BlobItem list in the
 * "ArrayList" extra.
 */
package com.lanvovel.forms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.MimeTypes;
import com.lanvovel.core.services.IFileReader;
import com.lanvovel.dataobjects.BlobDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.services.FileReader;

import fargosystems.otg.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class AttachmentManagerForm extends ListForm {
    // 5 MB limit for a single file and for all attachments together
    private static final int MAXIMUM_BLOB_SIZE = 5242880;

    /**
     * Holds the activity itself, so the inner adapter and the file reader can use it as their
     * Context.
     */
    private Context mContext = this;
    /**
     * Id of the owning message, waypoint or defect; 0 means no parent, and then rows are neither
     * loaded by parent nor linked to one.
     */
    private int mintParentID;
    /**
     * Stays null unless the Mode extra is exactly MESSAGE, DEFECT or WAYPOINT; null has the same
     * effect as a zero parent id.
     */
    private Mode mMode;

    /**
     * Each flag comes from an intent extra and is false when the extra is absent; add and camera
     * also decide how many leading list positions are fixed action rows.
     */
    private boolean mblnAllowAdd;
    private boolean mblnAllowDelete;
    private boolean mblnAllowCamera;
    private BlobDataTable mdtBlob = null;

    private Button mcmdBack;

    /**
     * BlobItems from the caller, used only to load rows when there is no parent; a missing extra
     * gives an empty list.
     */
    private ArrayList<BlobItem> marrBlobs = null;

    /*
     *    Private Methods
     */

    private ArrayList<BlobItem> blobDataTableToBlobItemArrayList(BlobDataTable blobDataTable) {
        // Turns each row into a filename and id pair for the result intent; a null table gives an
        // empty list, so the caller gets a list in that case too.
        ArrayList<BlobItem> blobItems = new ArrayList<>();
        if (blobDataTable != null) {
            for (BlobDataTable.BlobDataRow row : blobDataTable.getRows()) {
                blobItems.add(new BlobItem(row.getFilename(), row.getID()));
            }
        }
        return blobItems;
    }

    /**
     * The row is marked DELETED and update() runs while it is still among the table's rows; only
     * then is it removed from the rows and the list redrawn. A null table or row does nothing.
     */
    private void deleteAttachment(final BlobDataTable.BlobDataRow row) {
        if (mdtBlob != null && row != null) {
            row.setEditMode(ecsEditMode.DELETED);
            mdtBlob.update();
            mdtBlob.getRows().remove(row);
            displayAttachments();
        }
    }

    /**
     * Builds an ADDED row stamped with the current time in Global.dbDateFormat, links it to the
     * parent only when a mode and a nonzero parent id are both set, stores it with update() and
     * redraws. Any exception is logged and the user sees nothing.
     */
    private void addAttachment(byte[] blob, String filename) {
        BlobDataTable.BlobDataRow row;

        try {
            row = mdtBlob.newRow();
            row.setBlob(blob);
            row.setDateTime(Global.dbDateFormat.format(new Date()));
            row.setFilename(filename);
            row.setEditMode(ecsEditMode.ADDED);

            if (mMode != null && mintParentID != 0) {
                switch (mMode) {
                    case MESSAGE:
                        row.setMessageID(mintParentID);
                        break;
                    case WAYPOINT:
                        row.setWaypointID(mintParentID);
                        break;
                    case DEFECT:
                        row.setDefectID(mintParentID);
                        break;
                }
            }

            mdtBlob.addRow(row);
            mdtBlob.update();

            displayAttachments();
        } catch (Exception ex) {
            General.logError(mContext, ex, AttachmentManagerForm.class.getSimpleName(), "Add Attachment");
        }
    }

    /**
     * The current total of stored blobs is checked before the new file is read, so the new file's
     * size is not part of that check; after that, each read must be at most 5242880 bytes. A file
     * of exactly 5242880 bytes passes, and one byte more is refused.
     */
    private void addAttachment(String filename) {
        byte[] blob;
        if (getTotalBlobSize() > MAXIMUM_BLOB_SIZE) {
            shout(getString(R.string.The_maximimum_attachment_size_has_been_reached));
            return;
        }
        IFileReader fileReader = FileReader.getInstance(mContext);
        blob = fileReader.getFileBytes(filename);

        if (blob != null && blob.length > MAXIMUM_BLOB_SIZE) {
            shout(getString(R.string.Files_must_not_exceed_the_maximum_limit));
            return;
        }

        // The bytes are read a second time by full path, and this second read is what gets stored;
        // a null result shows the reader's last error instead.
        blob = fileReader.getFileBytesByFullPath(filename);

        if (blob != null && blob.length > MAXIMUM_BLOB_SIZE) {
            shout(getString(R.string.Files_must_not_exceed_the_maximum_limit));
            return;
        }

        if (blob != null) {
            // Only the last path segment becomes the stored name, e.g. /sdcard/Download/a.pdf is
            // stored as a.pdf.
            addAttachment(blob, (new File(filename)).getName());
        } else {
            shout(fileReader.getLastError());
        }
    }

    @Override
    protected void shout(String message) {
        if (message != null && !message.equals("")) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sums blob lengths over the rows returned by getRowsExtra; a missing or empty table counts as
     * 0.
     */
    private int getTotalBlobSize() {
        if (mdtBlob != null && mdtBlob.getRowCount() != 0) {
            return getTotalBlobSize(mdtBlob.getRowsExtra(mContext, mblnAllowAdd, mblnAllowDelete));
        } else {
            return 0;
        }
    }

    private int getTotalBlobSize(final BlobDataTable.BlobDataRow[] rows) {
        int intResult = 0;
        if (rows == null || rows.length == 0) {
            return intResult;
        }

        int x;
        BlobDataTable.BlobDataRow row;
        for (x = 0; x < rows.length; x++) {
            row = rows[x];
            if (row != null) {
                if (row.getBlob() != null) {
                    intResult = intResult + row.getBlob().length;
                }
            }
        }

        return intResult;
    }

    /**
     * Copies the blob into the Documents folder of external storage as TOPSOTGAttachment plus the
     * original extension, then offers it to other apps through a chooser. The name is fixed, so
     * report.pdf and scan.pdf both become TOPSOTGAttachment.pdf and each open overwrites the last
     * copy.
     */
    private void openAttachment(String filename, byte[] blob) {
        final String prefix = "TOPSOTGAttachment";
        File dir;
        String path;
        String extension = null;
        String filenameOnly = null;

        try {
            extension = MimeTypes.getFileExtension(filename);
            filenameOnly = prefix + "." + extension;
            try {
                path = Environment.getExternalStorageDirectory() + "";
                dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                dir = new File(dir + "/" + "Documents");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } catch (Exception ex) {
                General.logError(this, ex, AttachmentManagerForm.class.getSimpleName(), "openAttachment prepare");
                dir = null;
            }
        } catch (Exception ex) {
            dir = null;
            General.logError(this, ex, AttachmentManagerForm.class.getSimpleName(), "openAttachment prepare");
        }

        // dir is null if preparing the folders threw, and filenameOnly stays null if getting the
        // extension threw; either way the user is told storage is unavailable.
        if (dir == null || filenameOnly == null) {
            shout(getString(R.string.Unable_to_access_external_storage));
            return;
        }

        File file = new File(dir, filenameOnly);
        BufferedOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new BufferedOutputStream(new FileOutputStream(file));
            fos.write(blob);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimeType = MimeTypes.getMimeTypeByExtension(extension);

            // The authority string must match the FileProvider declared for this app's package.
            Uri contentUri = FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".provider",
                    file);

            intent.setDataAndType(contentUri, mimeType);
            // Grants the chosen viewer temporary read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Open " + filename));
        } catch (IOException ex) {
            General.logError(this, ex, AttachmentManagerForm.class.getSimpleName(), "openAttachment");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    General.logError(this, ex, AttachmentManagerForm.class.getSimpleName(), "openAttachment");
                }
            }
        }
    }

    /*
     *    Overrides
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The "add" and "camera" rows come before the attachment rows when they are enabled
        int addListAdapterStaticRowOffset = (mblnAllowAdd ? 0 : -1);
        // Worked positions: with add and camera both on, add is 0, camera is 1, and position 2
        // maps to attachment 0 as 2 - (1 + 1). With both off, both offsets are -1 and position 0
        // maps to attachment 0.
        int cameraListAdapterStaticRowOffset = (mblnAllowCamera ? addListAdapterStaticRowOffset + 1 : addListAdapterStaticRowOffset);
        int listAdapterStaticOffset = 1;

        if (mblnAllowAdd && position == addListAdapterStaticRowOffset) {
            Intent intent = new Intent(this, FileExplorerForm.class);
            startActivityForResult(intent, Global.ACT_ATTACHMENT);
        } else if (mblnAllowCamera && position == cameraListAdapterStaticRowOffset) {
            Intent intent = new Intent(this, CameraForm.class);
            startActivityForResult(intent, Global.ACT_CAMERA);
        } else {
            BlobDataTable.BlobDataRow row = mdtBlob.getRowByPosition(position - (cameraListAdapterStaticRowOffset + listAdapterStaticOffset));
            if (row != null) {
                openAttachment(row.getFilename(), row.getBlob());
            }
        }
    }

    /**
     * A new adapter is built from the current rows on every call; adds and deletes call this so
     * the list matches mdtBlob.
     */
    public void displayAttachments() {
        AttachmentManagerListItemAdapter adapter = new AttachmentManagerForm.AttachmentManagerListItemAdapter(this, R.layout.f_message, mdtBlob.getRowsExtra(this, mblnAllowAdd, mblnAllowCamera));
        setListAdapter(adapter);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.f_attachment_manager);
    }

    @Override
    public void initialize(final Bundle savedInstanceState) {
        if (getIntent().hasExtra("ParentID")) {
            mintParentID = getIntent().getExtras().getInt("ParentID");
        }

        if (getIntent().hasExtra("AllowAdd")) {
            mblnAllowAdd = getIntent().getExtras().getBoolean("AllowAdd");
        }

        if (getIntent().hasExtra("AllowDelete")) {
            mblnAllowDelete = getIntent().getExtras().getBoolean("AllowDelete");
        }

        if (getIntent().hasExtra("AllowCamera")) {
            mblnAllowCamera = getIntent().getExtras().getBoolean("AllowCamera");
        }

        // Same key that postResults writes, so a caller can pass a returned list straight back in.
        if (getIntent().hasExtra("ArrayList")) {
            marrBlobs = getIntent().getExtras().getParcelableArrayList("ArrayList");
        }

        if (marrBlobs == null) {
            marrBlobs = new ArrayList<>();
        }

        if (getIntent().hasExtra("Mode")) {
            final String mode = getIntent().getExtras().getString("Mode");
            if (mode.equals("MESSAGE")) {
                mMode = Mode.MESSAGE;
            } else if (mode.equals("DEFECT")) {
                mMode = Mode.DEFECT;
            } else if (mode.equals("WAYPOINT")) {
                mMode = Mode.WAYPOINT;
            }
        }

        mdtBlob = new BlobDataTable(this);

        // With a parent, rows come from storage by parent id; without one, each passed id is
        // loaded through its own table and copied into mdtBlob.
        if (mintParentID != 0 && mMode != null) {
            switch (mMode) {
                case MESSAGE:
                    mdtBlob.fillByMessage(mintParentID);
                    break;
                case WAYPOINT:
                    mdtBlob.fillByWaypoint(mintParentID);
                    break;
                case DEFECT:
                    mdtBlob.fillByDefect(mintParentID);
                    break;
            }
        } else {
            for (BlobItem blobItem : marrBlobs) {
                BlobDataTable blobDataTable = new BlobDataTable(mContext);
                blobDataTable.fill(blobItem.getId());

                BlobDataTable.BlobDataRow blobDataRow = blobDataTable.getRowById(blobItem.getId());
                if (blobDataRow != null) {
                    mdtBlob.addRow(blobDataRow);
                    // Marked UNCHANGED once in mdtBlob, so only rows added or deleted during this
                    // visit carry ADDED or DELETED.
                    blobDataRow.setEditMode(ecsEditMode.UNCHANGED);
                }
            }
        }

        mcmdBack = (Button) findViewById(R.id.cmd_back);
        // The on-screen back button takes the same path as the system back key, posting results
        // before finishing.
        mcmdBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        displayAttachments();
    }

    @Override
    public void setupEventHandlers() {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Picker and camera both return the file path in the Path extra; after that one file is
        // added the form closes and returns its list, so each pick ends the visit.
        if (requestCode == Global.ACT_ATTACHMENT && resultCode == Global.RES_ATTACHMENT_CHOSEN) {
            String filename = data.getStringExtra("Path");
            addAttachment(filename);
            closeAttachmentManager();
        } else if (requestCode == Global.ACT_CAMERA && resultCode == Global.RES_PICTURE_TAKEN) {
            String filename = data.getStringExtra("Path");
            addAttachment(filename);
            closeAttachmentManager();
        }
    }

    /**
     * postResults must run before finish() so the result is already set when the caller resumes.
     */
    private void closeAttachmentManager() {
        postResults();
        finish();
    }

    @Override
    public void onBackPressed() {
        closeAttachmentManager();
    }

    private void postResults() {
        Intent i = new Intent();
        i.putExtra("ArrayList", blobDataTableToBlobItemArrayList(mdtBlob));
        // Result code is 0; callers take the attachment list from the ArrayList extra.
        setResult(0, i);
    }

    /**
     * Chooses which parent column a new row is linked to and which fill method loads existing
     * rows.
     */
    public enum Mode {
        MESSAGE,
        DEFECT,
        WAYPOINT
    }

    /**
     * Filename and id pair passed between activities; writeToParcel and the Parcel constructor
     * must keep the same field order, filename then id.
     */
    public static class BlobItem implements Parcelable {
        public static final Parcelable.Creator<BlobItem> CREATOR = new Parcelable.Creator<BlobItem>() {
            @Override
            public BlobItem createFromParcel(Parcel source) {
                return new BlobItem(source);
            }

            @Override
            public BlobItem[] newArray(int size) {
                return new BlobItem[size];
            }
        };

        private String mstrFilename;
        private int mintId;

        public String getFilename() {
            return mstrFilename;
        }

        public int getId() {
            return mintId;
        }

        public void setFilename(String mstrFilename) {
            this.mstrFilename = mstrFilename;
        }

        public void setId(int mintId) {
            this.mintId = mintId;
        }

        public BlobItem(String filename, int id) {
            this.mstrFilename = filename;
            this.mintId = id;
        }

        public BlobItem(Parcel parcel) {
            this.mstrFilename = parcel.readString();
            this.mintId = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mstrFilename);
            dest.writeInt(mintId);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Each getView call inflates a row with the file name and a delete button bound to that row's
     * data.
     */
    public class AttachmentManagerListItemAdapter extends ArrayAdapter<BlobDataTable.BlobDataRow> {
        public AttachmentManagerListItemAdapter(final Context context, final int textViewResourceId, final BlobDataTable.BlobDataRow[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final BlobDataTable.BlobDataRow drBlob = super.getItem(position);

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_gridrow_textview_and_delete, null);

            TextView lblFilename = (TextView) view.findViewById(R.id.lbl_layout_gridrow);
            Button cmdDelete = (Button) view.findViewById(R.id.cmd_layout_gridrow);

            final int ALLOW_ADD_ROW_OFFSET = mblnAllowAdd ? 0 : -1;
            final int ALLOW_CAMERA_ROW_OFFSET = mblnAllowCamera ? ALLOW_ADD_ROW_OFFSET + 1 : ALLOW_ADD_ROW_OFFSET;

            // Delete shows only on positions past the fixed action rows and only when deleting is
            // allowed; with add and camera on, the camera offset is 1, so positions 2 and up get
            // the button.
            if (position > ALLOW_CAMERA_ROW_OFFSET && mblnAllowDelete) {
                // Allow delete
            } else {
                cmdDelete.setVisibility(View.GONE);
            }

            lblFilename.setText(drBlob.getFilenameOnly());
            cmdDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAttachment(drBlob);
                }
            });

            return view;
        }
    }
}
