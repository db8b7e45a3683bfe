/*
 * Opens the question-and-answer and condition dialogs for callers that hold only the
 * IDialogService interface. Each call builds a new dialog object around the stored context and
 * passes the caller's activity, assignment ID and trunk IDs straight through.
 */
package com.lanvovel.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.TabHost;

import com.lanvovel.core.services.IDialogService;
import com.lanvovel.dialogs.ConditionDialog;
import com.lanvovel.dialogs.QADialog;

public class DialogService implements IDialogService {
    private final Context mContext;

    private DialogService(Context context) {
        mContext = context;
    }

    /**
     * Returns a new instance on every call rather than a shared one.
     */
    public static DialogService getInstance(Context context)
    {
        return new DialogService(context);
    }

    @Override
    public void showQA(Activity activity, Integer assignmentId, Integer[] trunkIds) {
        QADialog qaDialog = new QADialog(mContext);
        qaDialog.show(activity, assignmentId, trunkIds);
    }

    @Override
    public void showCondition(Activity activity, Integer assignmentId, Integer[] trunkIds, AlertDialog.Builder dialogBuilder, TabHost tabHost) {
        ConditionDialog conditionDialog = new ConditionDialog(mContext);
        conditionDialog.show(activity, assignmentId, trunkIds, dialogBuilder, tabHost);
    }
}
