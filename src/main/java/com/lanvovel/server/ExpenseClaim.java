/*
 * Uploads the fuel and expense claims that are ready to send, one GET request per claim, and
 * removes the ones the server accepts. SendFuelAndExpensesAsync raises
 * Global.pushingFuelAndExpenses, runs sendFuelAndExpenses when online and logs any exception. It
 * then calls onSendFuelAndExpensesAsyncComplete, which receives no success value. All rows load
 * into one ExpenseClaimDataSet, which is saved once after the loop.
 */
package com.lanvovel.server;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.ExpenseClaimDataSet;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;

import java.util.Date;

public abstract class ExpenseClaim
{
	protected Context mContext;

	public ExpenseClaim(Context Context)
	{
		this.mContext = Context;
	}

	// Web Service Functions
	private static final String SEND_FUEL_AND_EXPENSES = "/SendFuelAndExpenses";

	public class SendFuelAndExpensesAsync extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			Global.pushingFuelAndExpenses = true;
			if (General.isNetConnected(mContext, false))
			{
				try
				{
					sendFuelAndExpenses();
				}
				catch (Exception e)
				{
					General.logError(mContext, e, "ExpenseClaim", "SendFuelAndExpensesAsync");
				}
			}
			Global.pushingFuelAndExpenses = false;
			return null;
		}

		@Override
		public void onPostExecute(Void v)
		{
			onSendFuelAndExpensesAsyncComplete();
		}
	}

	private void sendFuelAndExpenses()
	{
		General.logHistory(mContext, "Send Fuel and Expenses");

		String param_C, param_E, param_Service_Address, param_Service_Path;

		param_C = SystemOptionDataTable.getOptionValue(mContext, "CCC_ID");
		param_Service_Address = SystemOptionDataTable.getOptionValue(mContext, "Service_Address");

		String url;
		ExpenseClaimDataSet data = new ExpenseClaimDataSet(mContext);
		data.fillByReadyToSend();

		ExpenseClaimDataSet.ExpenseDataTable expenseDT = data.getExpenseDataTable();

		for (ExpenseClaimDataSet.ExpenseClaimDataTable.ExpenseClaimDataRow expenseClaim : data.getExpenseClaimDataTable().getRows())
		{
			param_Service_Path = SEND_FUEL_AND_EXPENSES;
			url = param_Service_Address + param_Service_Path;
			// The URL is rebuilt from scratch for each claim, so parameters from the previous
			// claim are not carried over.
			url = url + "?C=" + param_C;
			url = url + "&I=" + General.getDeviceUniqueID(mContext);
			url = url + "&P=";

			// The payload is claim^expenses, with the claim's expenses joined by tildes. Claim C
			// with expenses E1 and E2 gives C^E1~E2, and a claim with no expenses gives C^.
			String claimsJSON = expenseClaim.getRESTPayloadString() + "^";

			String expenses = "";
			String separator = "";
			for (ExpenseClaimDataSet.ExpenseDataTable.ExpenseDataRow expense : expenseDT.getRowsByExpenseClaimID(expenseClaim.getID()))
			{
				expenses = expenses + separator + expense.getRESTPayloadString();
				separator = "~";
			}

			claimsJSON += expenses;

			// The whole payload is URL-encoded because it travels in the query string as P.
			param_E = Uri.encode(claimsJSON);
			url += param_E;

			String result = General.getResultFromURL(mContext, url);
			result = General.cleanResult("int", result);

			if (!result.equals(""))
			{
				try
				{
					// Any non-empty reply, accepted or not, stamps Global.lastSync.
					Global.lastSync = Long.parseLong(Global.compareDateFormat.format(new Date()));
				}
				catch (NumberFormatException e)
				{}
			}

			if (result.equals("0"))
			{
				// On a 0 reply the claim and its expenses are flagged deleted. They are removed
				// only by the single update after the loop, so an exception before that point
				// saves none of the deletions.
				expenseClaim.setEditMode(ecsEditMode.DELETED);
				for (ExpenseClaimDataSet.ExpenseDataTable.ExpenseDataRow expense : expenseDT.getRowsByExpenseClaimID(expenseClaim.getID()))
				{
					expense.setEditMode(ecsEditMode.DELETED);
				}
			}
		}
		data.update();
	}

	// CallBacks
	protected abstract void onSendFuelAndExpensesAsyncComplete();
}
