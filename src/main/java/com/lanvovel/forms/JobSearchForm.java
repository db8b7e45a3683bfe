/*
 * Screen where the user enters search criteria and submits them for job allocation. Submit reads
 * and clears the field, then starts an AllocateJobAsync task through a nested AllocateJob
 * subclass. The result comes back through onAllocatedJob, which shows a found or not-found dialog
 * and closes the form only after a found job is acknowledged.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.lanvovel.Global;
import com.lanvovel.server.AllocateJob;

import fargosystems.otg.R;

public class JobSearchForm extends Form {

	private Context mContext = null;

	@Override
	public void setContentView() {
		setContentView(R.layout.f_job_search);
	}

	@Override
	public void setupEventHandlers() {
		setupButtonClickEventHandler(R.id.cmd_job_search_clear);
		setupButtonClickEventHandler(R.id.cmd_job_search_submit);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		// Kept for the AllocateJob constructor called in submit.
		mContext = this;
	}
	
	@Override
	protected void setControlReferences() {
		txtCriteria = (EditText) findViewById(R.id.txt_job_search_criteria);
	}

	@Override
	protected void onButtonClicked(int intButtonID) {
		switch (intButtonID) {
		case R.id.cmd_job_search_clear:
			clearCriteria();
			break;

		case R.id.cmd_job_search_submit:
			submit();
			break;
		}
	}

	private EditText txtCriteria = null;

	private void clearCriteria() {
		txtCriteria.setText("");
	}

	private String getCriteria() {
		return txtCriteria.getText().toString();
	}
	
	private void submit() {
		String strCriteria;
		
		strCriteria = getCriteria();
		
		// Cleared before the request starts, so the field is empty whatever the outcome.
		clearCriteria();
		
		new AllocateJobExtender(mContext).allocateJob(strCriteria);
	}

	private void onAllocatedJob(boolean blnResult) {
		String strMessage;

		if (blnResult) {
			strMessage = getString(R.string.job_search_job_found);
		}
		else {
			strMessage = getString(R.string.job_search_job_not_found);

		}
		
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.Update))
				.setMessage(strMessage)
				.setPositiveButton(
						getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								// On success, OK closes the search form; on failure the form stays
								// open for another search.
								if (blnResult) {
									finish();
								}
							}
						}).show();
	}

	private class AllocateJobExtender extends AllocateJob {
		public AllocateJobExtender(Context context) {
			super(context);
		}

		public void allocateJob(String strCriteria)
		{
			// While Global.pushingAllocateJob is true the request is dropped and no dialog
			// appears, so the user sees only the cleared field.
			if (!Global.pushingAllocateJob)
			{
				new AllocateJob.AllocateJobAsync(strCriteria).execute();
			}
		}

		/**
		 * Passes the task's result on to the form's dialog as a primitive boolean.
		 */
		protected void onAllocateJobAsyncComplete(Boolean result) {
			onAllocatedJob(result.booleanValue());
		}
		
	}
}
