/*
 * Lets the user enter a QA exception code and an issue description for one or more trunks of an
 * assignment, stored together in each trunk's exception comments. show reads the first trunk's
 * comments and splits them into code and description in a view model. It then builds the dialog,
 * fills the code spinner with code names and loads both values into the widgets. The view model is
 * held only by the confirm listener. confirm copies the widget values into it, validates them,
 * saves the joined string to every listed trunk and dismisses the dialog.
 */
package com.lanvovel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanvovel.General;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable.TrunkDataRow;
import com.lanvovel.dataobjects.QAExceptionCodeDataTable;
import com.lanvovel.dataobjects.QAExceptionCodeDataTable.QAExceptionCodeDataRow;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.widgets.ComboBox;

import fargosystems.otg.R;

public class QADialog {
    private final Context mContext;

    public QADialog(Context context) {
        mContext = context;
    }

    public void show(Activity parentActivity, Integer assignmentId, Integer[] trunkIds) {
        // Errors while loading or building the dialog are logged instead of reaching the caller.
        try {
            showInternal(parentActivity, assignmentId, trunkIds);
        } catch (Exception ex) {
            General.logError(mContext, ex, "QADialog", "show");
        }
    }

    private void showInternal(Activity parentActivity, Integer assignmentId, Integer[] trunkIds) {
        QADialogViewModel viewModel = getViewModel(assignmentId, trunkIds);

        // Null when no trunk ids were passed or the first trunk id has no row in the assignment.
        if (viewModel == null)
            return;

        final Dialog dialog = createAndShowDialog(parentActivity);

        // The spinner needs its items before loadData can select the stored code by its text.
        populateExceptionCodes(dialog);
        loadData(dialog, viewModel);

        setCancelButtonOnClickListener((Button)dialog.findViewById(R.id.btn_qa_cancel), dialog);

        setConfirmButtonOnClickListener((Button)dialog.findViewById(R.id.btn_qa_confirm), dialog, viewModel);
    }

    private void setCancelButtonOnClickListener(Button btnCancel, final Dialog dialog) {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel(dialog);
            }
        });
    }

    private void setConfirmButtonOnClickListener(Button button, final Dialog dialog, final QADialogViewModel viewModel) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm(dialog, viewModel);
            }
        });
    }

    private Dialog createAndShowDialog(Activity parentActivity) {
        final Dialog dialog = new Dialog(parentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.f_qa);
        dialog.show();
        return dialog;
    }

    /**
     * Only the first trunk's exception comments seed the dialog; on save every listed trunk
     * receives the same joined value.
     */
    private QADialogViewModel getViewModel(Integer assignmentId, Integer[] trunkIds) {
        if (trunkIds.length == 0)
            return null;

        // Load all trunks by assignment id.
        AssignmentDataSet dataSet = new AssignmentDataSet(mContext);
        dataSet.fillByAssignmentID(assignmentId);
        TrunkDataRow trunkRow = dataSet.getTrunkDataTable().getRowByTrunkID(trunkIds[0]);

        QADialogViewModel viewModel = null;
        if (trunkRow != null)
            viewModel = new QADialogViewModel(assignmentId, trunkIds, trunkRow.getExceptionComments());

        return viewModel;
    }

    /**
     * Reloads the assignment, sets the rejoined exception comments on each listed trunk that has a
     * row, marks it changed and due for sync, and persists all changes in one update call. Ids
     * without a row are skipped.
     */
    private void saveData(QADialogViewModel viewModel) {
        AssignmentDataSet dataSet = new AssignmentDataSet(mContext);
        dataSet.fillByAssignmentID(viewModel.getAssignmentId());
        for (Integer trunkId : viewModel.getTrunkIds()) {
            TrunkDataRow row = dataSet.getTrunkDataTable().getRowByTrunkID(trunkId);
            if (row != null) {
                row.setExceptionComments(viewModel.getExceptionComments());
                row.setEditMode(ecsEditMode.CHANGED);
                row.setSyncRequired(true);
            }
        }
        dataSet.update();
    }

    private void loadData(Dialog dialog, QADialogViewModel viewModel) {
        getIssueDescriptionEditText(dialog).setText(viewModel.getIssueDescription());
        // Matched by text because the spinner items carry code names rather than ids.
        General.setSpinnerPositionByText(getExceptionCodeSpinner(dialog), viewModel.getExceptionCode());
    }

    private void updateViewModel(Dialog dialog, QADialogViewModel viewModel) {
        viewModel.setIssueDescription(getIssueDescriptionEditText(dialog).getText().toString());
        viewModel.setExceptionCode(General.getSelectedSpinnerText(getExceptionCodeSpinner(dialog)));
    }

    private void cancel(Dialog dialog) {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * A failed check shows a message and keeps the dialog open. The dismiss follows the save, so
     * if saveData throws, the error is logged and the dialog stays open with its values.
     */
    private void confirm(Dialog dialog, QADialogViewModel viewModel) {
        try {
            updateViewModel(dialog, viewModel);

            // Validate that we entered a comment and selected an exception code.
            if (viewModel.isMissingFields()) {
                General.shout(
                        mContext,
                        mContext.getString(R.string.Please_provide_a_code_and_description));
            } else {
                // valid.
                saveData(viewModel);

                dialog.dismiss();
            }
        } catch (Exception ex) {
            General.logError(mContext, ex, "QADialog", "confirm");
        }
    }

    private Spinner getExceptionCodeSpinner(Dialog dialog) {
        return (Spinner) dialog.findViewById(R.id.cmb_qa_exception_code);
    }

    private EditText getIssueDescriptionEditText(Dialog dialog) {
        return (EditText)dialog.findViewById(R.id.txt_qa_description);
    }


    /*
     * :: ------------------------------------------------------------
     * :: Exception Codes
     * :: ------------------------------------------------------------
     */
    private void populateExceptionCodes(Dialog dialog) {
        QAExceptionCodeDataTable exceptionCodeTable = new QAExceptionCodeDataTable(mContext);
        exceptionCodeTable.fillSorted("Name_tx");

        // One extra slot at index 0 holds the blank prompt, and the code rows follow from index 1.
        // Example: three codes give a four-item array.
        General.SpinnerItem[] spinnerItems = new  General.SpinnerItem[exceptionCodeTable.getRowCount()+1];
        addSpinnerSelectionPrompt(spinnerItems);

        int i = 1;
        for (QAExceptionCodeDataRow exceptionCodeRow : exceptionCodeTable.getRows()) {
            General.SpinnerItem item = new  General.SpinnerItem();
            item.setSpinnerText(exceptionCodeRow.getName());
            // The value is the name itself, so the stored code is name text and loadData finds it
            // again by text.
            item.setValue(exceptionCodeRow.getName());
            spinnerItems[i++] = item;
        }

        Spinner exceptionCodeSpinner = getExceptionCodeSpinner(dialog);
        new ComboBox(mContext, exceptionCodeSpinner, spinnerItems);
    }

    /**
     * Index 0 gets an item whose text and value are both empty, standing for no code chosen.
     */
    private void addSpinnerSelectionPrompt(General.SpinnerItem[] spinnerItems) {
        General.SpinnerItem item = new  General.SpinnerItem();
        item.setSpinnerText("");
        item.setValue("");
        spinnerItems[0] = item;
    }


    private static class QADialogViewModel {
        private final Integer mAssignmentId;
        private final Integer[] mTrunkIds;
        /**
         * Separates the code from the description in the stored string.
         */
        private final String delimiter = ":";

        private String mExceptionCode;
        private String mIssueDescription;

        public QADialogViewModel(Integer assignmentId, Integer[] trunkIds, String exceptionComments) {
            mAssignmentId = assignmentId;
            mTrunkIds =   trunkIds;
            parseExceptionComments(exceptionComments);
        }

        /**
         * Splits at the first colon only. Example: "Dent:lid: cracked" gives code "Dent" and
         * description "lid: cracked", and ":abc" gives an empty code. Null or text without a colon
         * becomes the whole description with no code.
         */
        private void parseExceptionComments(String exceptionComments) {
            // Stored as "code:description" or as plain description text.
            if (exceptionComments != null && exceptionComments.contains(delimiter)) {
                String[] tokens = exceptionComments.split(delimiter, 2);
                if (tokens.length > 0)
                    this.mExceptionCode = tokens[0];
                if (tokens.length > 1)
                    this.mIssueDescription = tokens[1];
            } else {
                this.mIssueDescription = exceptionComments;
            }
        }

        public void setExceptionCode(String exceptionCode){
            mExceptionCode = exceptionCode;
        }

        public void setIssueDescription(String issueDescription){
            mIssueDescription = issueDescription;
        }

        public String getExceptionCode() { return mExceptionCode; }

        public String getIssueDescription() { return mIssueDescription; }

        public Integer getAssignmentId() {
            return mAssignmentId;
        }

        public Integer[] getTrunkIds() {
            return mTrunkIds;
        }

        /**
         * Reverses parseExceptionComments: with a null or empty code only the description is
         * returned, otherwise code, colon and description are joined. Example: code "Dent" and
         * description "left side" give "Dent:left side".
         */
        public String getExceptionComments() {
            return (mExceptionCode == null || mExceptionCode.equals(""))
                    ? mIssueDescription
                    : mExceptionCode + delimiter + mIssueDescription;
        }

        /**
         * Both parts must be non-null and non-empty; text made only of spaces counts as present.
         */
        public boolean isMissingFields() {
            String issueDescription = getIssueDescription();
            if (issueDescription == null || issueDescription.equals(""))
                return true;
            String exceptionCode = getExceptionCode();
            if (exceptionCode == null || exceptionCode.equals(""))
                return true;
            return false;
        }
    }
}
