/*
 * Lets the user pick a container condition and enter a comment for one or more trunks of an
 * assignment, then writes both values to every listed trunk. show reads the first trunk's stored
 * values into the view model kept in mViewModel, builds the dialog, fills the condition spinner
 * and copies the view model into the widgets. It then wires the cancel and confirm buttons and the
 * comment watcher. The spinner listener, the text watcher and confirm all write back into that
 * shared view model. confirm validates it, saves through AssignmentDataSet, dismisses the dialog
 * and may then open a follow-on part dialog.
 */
package com.lanvovel.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.lanvovel.General;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable.TrunkDataRow;
import com.lanvovel.dataobjects.ContainerConditionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.widgets.ComboBox;

import fargosystems.otg.R;

public class ConditionDialog {
    private final Context mContext;
    /**
     * Replaced on each show and read by the listeners through this field, not through a captured
     * copy, so the listeners of an earlier dialog from the same instance would act on the newest
     * view model.
     */
    private ConditionDialogViewModel mViewModel;

    public ConditionDialog(Context context) {
        mContext = context;
    }

    public void show(Activity parentActivity, Integer assignmentId, Integer[] trunkIds,
                      AlertDialog.Builder partAddDialog, TabHost tabHost) {
        // Any exception while loading or building is logged instead of reaching the caller; if it
        // happens after the dialog is shown, that dialog stays on screen partly wired.
        try {
            showInternal(parentActivity, assignmentId, trunkIds, partAddDialog, tabHost);
        } catch (Exception ex) {
            General.logError(mContext, ex, "ConditionDialog", "show");
        }
    }

    private void showInternal(Activity parentActivity, Integer assignmentId, Integer[] trunkIds,
                             AlertDialog.Builder partAddDialog, TabHost tabHost) {
        mViewModel = getViewModel(assignmentId, trunkIds);

        // Null means no trunk ids were passed or the first trunk id has no row in the assignment,
        // and no dialog is created.
        if (mViewModel == null)
            return;

        final Dialog dialog = createAndShowDialog(parentActivity);

        // The spinner must hold its items before loadData can select the stored condition by id,
        // so the list is filled first.
        populateCondition(dialog);
        loadData(dialog, mViewModel);

        setCancelButtonOnClickListener((Button)dialog.findViewById(R.id.btn_condition_cancel), dialog);

        setConfirmButtonOnClickListener((Button)dialog.findViewById(R.id.btn_condition_confirm), dialog, partAddDialog, tabHost);

        // The watcher is attached after loadData has set the stored comment, so that initial
        // setText does not pass through it.
        setTextChangeListener((EditText)dialog.findViewById(R.id.txt_condition_comment));
    }

    private void setTextChangeListener(final EditText textComment) {
        textComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // unused but required for the text watcher
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit copies the whole text into the view model, keeping the comment current
                // even when the spinner never changes.
                mViewModel.setConditionComment(textComment.getText().toString());
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // unused but required for the text watcher
            }
        });
    }

    private void setCancelButtonOnClickListener(Button btnCancel, final Dialog dialog) {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel(dialog);
            }
        });
    }

    private void setConfirmButtonOnClickListener(Button button, final Dialog dialog,
                                                 final AlertDialog.Builder partAddDialog, final TabHost tabHost) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm(dialog, partAddDialog, tabHost);
            }
        });
    }

    /**
     * setContentView inflates the layout before show, so findViewById works on the returned dialog
     * right away.
     */
    private Dialog createAndShowDialog(Activity parentActivity) {
        final Dialog dialog = new Dialog(parentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.f_condition);
        dialog.show();
        return dialog;
    }

    /**
     * Returns null when trunkIds is empty or the first id has no trunk row; otherwise the
     * condition comes from the trunk, from a single default condition, or stays null.
     */
    private ConditionDialogViewModel getViewModel(Integer assignmentId, Integer[] trunkIds) {
        if (trunkIds.length == 0)
            return null;

        // Load all trunks by assignment id.
        AssignmentDataSet dataSet = new AssignmentDataSet(mContext);
        dataSet.fillByAssignmentID(assignmentId);
        // Only the first trunk's stored condition and comment seed the dialog. On save, every
        // listed trunk gets the same values.
        TrunkDataRow trunkRow = dataSet.getTrunkDataTable().getRowByTrunkID(trunkIds[0]);

        ContainerConditionDataTable conditionTable = new ContainerConditionDataTable(mContext);
        conditionTable.fill();

        ConditionDialogViewModel viewModel = null;
        if (trunkRow != null) {
            viewModel = new ConditionDialogViewModel(assignmentId, trunkIds);
            viewModel.setConditionComment(trunkRow.getContainerConditionComment());

            // When the table does not report more than one condition, its first row is preselected
            // as a default together with its reload flag; a condition stored on the trunk
            // overrides it below.
            if (!conditionTable.moreThanOneConditionExists()){
                viewModel.setCondition(conditionTable.getFirstRow().getID());
                viewModel.setSuitableForReload(conditionTable.getFirstRow().getSuitableForReload());
            }


            // Zero means the trunk has no stored condition, so the default, or null, stays.
            // Example: stored condition 3 with no matching row in the condition table keeps 3 as
            // the selection but sets the reload flag to false.
            if (trunkRow.getContainerCondition() != 0) {

                viewModel.setCondition(trunkRow.getContainerCondition());

                ContainerConditionDataTable.ContainerConditionDataRow conditionRow = conditionTable.getRowById(trunkRow.getContainerCondition());
                if (conditionRow!= null) {
                    viewModel.setSuitableForReload(conditionRow.getSuitableForReload());
                } else {
                    viewModel.setSuitableForReload(false);
                }
            }
        }

        return viewModel;
    }

    /**
     * Reloads the assignment instead of reusing the data set read by getViewModel, writes the same
     * comment and condition into each listed trunk that has a row, marks those rows changed and
     * due for sync, and persists them all in one update call. Ids without a row are skipped.
     */
    private void saveData(ConditionDialogViewModel viewModel) {
        AssignmentDataSet dataSet = new AssignmentDataSet(mContext);
        dataSet.fillByAssignmentID(viewModel.getAssignmentId());
        for (Integer trunkId : viewModel.getTrunkIds()) {
            TrunkDataRow row = dataSet.getTrunkDataTable().getRowByTrunkID(trunkId);
            if (row != null) {
                row.setContainerConditionComment(viewModel.getConditionComment());
                row.setContainerCondition(viewModel.getCondition());
                row.setEditMode(ecsEditMode.CHANGED);
                row.setSyncRequired(true);
            }
        }
        dataSet.update();
    }

    /**
     * A null condition is passed to the spinner lookup as id 0.
     */
    private void loadData(Dialog dialog, ConditionDialogViewModel viewModel) {
        getConditionCommentText(dialog).setText(viewModel.getConditionComment());

        General.setSpinnerPositionByID(getConditionSpinner(dialog), viewModel.getCondition()== null ? (long) 0 : viewModel.getCondition());
    }

    /**
     * Reads the comment and the selected spinner id, then looks up the reload flag for that id
     * through a static query on stored condition data, so each spinner change and each confirm
     * recomputes the flag.
     */
    private void updateViewModel(Dialog dialog, ConditionDialogViewModel viewModel, Context context) {
        viewModel.setConditionComment(getConditionCommentText(dialog).getText().toString());

        viewModel.setCondition(General.getSelectedSpinnerID(getConditionSpinner(dialog)));
        viewModel.setSuitableForReload(ContainerConditionDataTable.isConditionSuitableForReload(context,General.getSelectedSpinnerID(getConditionSpinner(dialog))));

    }

    /**
     * The dialog is closed without saving. Edits remain only in the view model, which the next
     * show replaces.
     */
    private void cancel(Dialog dialog) {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * The rule depends on the reload flag that updateViewModel has just recomputed. A condition
     * not suitable for reload needs both a condition above zero and a non-empty comment; one
     * suitable for reload needs only the condition. Example: condition 2 with an empty comment
     * passes only when condition 2 is suitable for reload. A failed check shows a message and
     * leaves the dialog open.
     */
    private void confirm(Dialog dialog, AlertDialog.Builder partAddDialog, TabHost tabHost) {
        try {
            updateViewModel(dialog, mViewModel, mContext);
            if (!mViewModel.getSuitableForReload()) {
                // just validate that we entered a comment and selected a condition.
                if (mViewModel.isMissingConditionCommentFields()) {
                    General.shout(mContext, mContext.getString(R.string.Please_provide_a_condition_and_comments));
                    return;

                }
            } else {
                if (mViewModel.isMissingConditionFields()) {
                    General.shout(mContext, mContext.getString(R.string.Please_provide_a_condition));
                    return;

                }
            }
            // The save runs before the dismiss, so if saveData throws, the error is logged and the
            // dialog stays open with its values.
            saveData(mViewModel);

            dialog.dismiss();

            // Launch the part dialog.
            if (partAddDialog != null) {
                // The part dialog opens only after a successful save. tabHost must be non-null
                // whenever partAddDialog is.
                partAddDialog.show();
                tabHost.setCurrentTab(0);

            }
        } catch (Exception ex) {
            General.logError(mContext, ex, "ConditionDialog", "confirm");
        }
    }

    private Spinner getConditionSpinner(Dialog dialog) {
        return (Spinner) dialog.findViewById(R.id.cmb_condition);
    }

    private EditText getConditionCommentText(Dialog dialog) {
        return (EditText)dialog.findViewById(R.id.txt_condition_comment);
    }


    /*
         * :: ------------------------------------------------------------
         * :: Container Condition
         * :: ------------------------------------------------------------
         */
    private void populateCondition(final Dialog dialog) {
        // Get the condition data.
        ContainerConditionDataTable conditionTable = new ContainerConditionDataTable(mContext);
        // Sorted on the Name_tx column for the display order of the spinner.
        conditionTable.fillSorted("Name_tx");

        General.SpinnerItem[] spinnerItemArray = conditionTable.getConditionSpinnerItemArray(conditionTable.moreThanOneConditionExists());

        Spinner conditionSpinner = getConditionSpinner(dialog);
        new ComboBox(mContext, conditionSpinner, spinnerItemArray);

        // Wire up the spinner item changed event.
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection refreshes the comment, condition and reload flag together, so the
                // flag follows the chosen condition before confirm runs.
                updateViewModel(dialog, mViewModel, mContext);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // unused, but needed for the AdapterView.OnItemSelectedListener.
            }
        });
    }



    /**
     * Holds the values of one show. The assignment and trunk ids are fixed; the condition, comment
     * and reload flag are rewritten by loading, by the listeners and by confirm.
     */
    private static class ConditionDialogViewModel {
        private final Integer mAssignmentId;
        private final Integer[] mTrunkIds;

        private String mConditionComment;
        private Integer mCondition;
        private boolean mSuitableForReload;

        public ConditionDialogViewModel(Integer assignmentId, Integer[] trunkIds) {
            mAssignmentId = assignmentId;
            mTrunkIds =   trunkIds;
        }

        public void setConditionComment(String conditionComment){
            mConditionComment = conditionComment;
        }

        public void setCondition(Integer condition){
            mCondition = condition;
        }

        public void setSuitableForReload(boolean suitableForReload){
            mSuitableForReload = suitableForReload;
        }


        public String getConditionComment() { return mConditionComment; }

        public Integer[] getTrunkIds() {
            return mTrunkIds;
        }

        public Integer getAssignmentId() {
            return mAssignmentId;
        }

        public boolean getSuitableForReload() {
            return mSuitableForReload;
        }

        public Integer getCondition() {
            return mCondition;
        }

        /**
         * A condition id of zero or below counts as not selected, and a null or empty comment
         * counts as missing; confirm uses this check for conditions not suitable for reload.
         */
        public boolean isMissingConditionCommentFields() {
            return (
                    getCondition() <= 0 ||
                    getConditionComment() == null ||
                    getConditionComment().equals(""));
        }

        /**
         * Only the condition is required; confirm uses this check when the chosen condition is
         * suitable for reload.
         */
        public boolean isMissingConditionFields() {
            return (
                    getCondition() <= 0 ) ;
        }


    }
}
