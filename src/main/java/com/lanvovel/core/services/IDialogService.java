/*
 * Declares two dialogs shown over a parent Activity for an assignment and its trunk IDs; the
 * condition dialog also receives a builder and a TabHost.
 */
package com.lanvovel.core.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TabHost;

public interface IDialogService {

	public void showQA(
			Activity parent,
			Integer assignmentID,
			Integer[] trunkIDs);

	public void showCondition(
			Activity parent,
			Integer assignmentID,
			Integer[] trunkIDs,
			AlertDialog.Builder dialogBuilder,
			TabHost tabHost);

}
