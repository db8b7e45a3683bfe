/*
 * Shows two tabbed lists of stored records, history entries and error log entries, each loaded
 * from its data table newest first, with a dialog for a row's full text when it is tapped.
 * initialize first builds the tab host, restoring the tab index that onSaveInstanceState stored
 * under LAST_TAB, then displayData fills both lists. Each list is driven by an inner ArrayAdapter
 * subclass. Both subclasses format a row's timestamp as time only when it falls on today's date,
 * and as date and time otherwise. The back button leaves through the base class's back handling.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.ErrorLogDataTable;
import com.lanvovel.dataobjects.HistoryDataTable;

import fargosystems.otg.R;

import java.text.ParseException;
import java.util.Date;

public class LogForm extends Form
{
	/**
	 * Bound to the activity itself; the inner adapters use it to get the layout inflater and to
	 * build their dialogs.
	 */
	private Context mContext = this;
	private TabHost mTabHost = null;
	/**
	 * Bundle key under which the selected tab index is saved and later restored.
	 */
	private static final String LAST_TAB = "LastTab";

	private HistoryDataTable mdtHistory;
	private ErrorLogDataTable mdtErrorLog;


	/**
	 * Registers the history and error tabs in that order, so index 0 is history and 1 is errors,
	 * matching the index saved in onSaveInstanceState.
	 */
	public void createTabHost(Bundle savedInstanceState)
	{
		try
		{
			 mTabHost = (TabHost)findViewById(R.id.th_log_tabhost);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// If the tab host could not be found, no tabs are created and any saved tab index is
		// ignored.
		if (mTabHost!=null)
		{
			mTabHost.setup();

			mTabHost.addTab(mTabHost.newTabSpec("HistoryTab").setIndicator(getString(R.string.History)).setContent(R.id.t_history));
			mTabHost.addTab(mTabHost.newTabSpec("ErrorTab").setIndicator(getString(R.string.Error)).setContent(R.id.t_error));

			if(savedInstanceState != null)
			{
				// A bundle without the key keeps whatever tab the host already selected rather
				// than forcing index 0.
				if (savedInstanceState.containsKey(this.LAST_TAB))
					mTabHost.setCurrentTab(savedInstanceState.getInt(LAST_TAB));
			}
			else
			{
				mTabHost.setCurrentTab(0);
			}
		}
	}

	@Override
	public void setupEventHandlers()
	{
		setupButtonClickEventHandler(R.id.cmd_back);
	}

	@Override
	public void setContentView()
	{
		setContentView(R.layout.f_log);
	}

	@Override
	public void initialize(Bundle savedInstanceState)
	{
		createTabHost(savedInstanceState);
		displayData();

	}

	@Override
	public void onButtonClicked(int resourceID)
	{
		switch(resourceID)
		{
			case R.id.cmd_back:
				goBack();
				break;
		}
	}

	private void goBack()
	{
		super.onBackPressed();
	}

	/**
	 * Loads both tables, then binds the history rows to lv_histories and the error rows to
	 * lv_errors.
	 */
	private void displayData()
	{
		mdtErrorLog = new ErrorLogDataTable(this);
		// Sorting by DateTime_tx descending puts the newest entries at the top of each list.
		mdtErrorLog.fillSorted("DateTime_tx DESC");

		mdtHistory = new HistoryDataTable(this);
		mdtHistory.fillSorted("DateTime_tx DESC");

		ListView lv = null;

		try
		{
			lv = (ListView)findViewById(R.id.lv_histories);
		}
		catch(Exception e)
		{
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		if (lv!=null)
		{
			// The array is sized to the row count so toArray fills it exactly; each element
			// becomes one list row.
			HistoryListItemAdapter adapter = new HistoryListItemAdapter(this, R.layout.layout_gridrow_log, mdtHistory.getRows().toArray(new HistoryDataTable.HistoryDataRow[mdtHistory.getRowCount()]));
			lv.setAdapter(adapter);
		}

		lv = null;

		try
		{
			lv = (ListView)findViewById(R.id.lv_errors);
		}
		catch(Exception e)
		{
			Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		ErrorLogListItemAdapter errorLogAdapter = new ErrorLogListItemAdapter(this, R.layout.f_log, mdtErrorLog.getRows().toArray(new ErrorLogDataTable.ErrorLogDataRow[mdtErrorLog.getRowCount()]));
		lv.setAdapter(errorLogAdapter);
	}

	/**
	 * Stores the current tab index so that createTabHost can reselect it when the activity is
	 * recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle SavedInstanceState)
	{
		super.onSaveInstanceState(SavedInstanceState);
		if (mTabHost != null)
			SavedInstanceState.putInt(LAST_TAB, mTabHost.getCurrentTab());
	}


    /**
     * Renders one HistoryDataRow per list row as a timestamp and a description, and shows the full
     * description in a dialog on tap.
     */
    public class HistoryListItemAdapter extends ArrayAdapter<HistoryDataTable.HistoryDataRow>
    {
        public HistoryListItemAdapter(Context context, int textViewResourceId, HistoryDataTable.HistoryDataRow[] object)
        {
            super(context, textViewResourceId, object);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final HistoryDataTable.HistoryDataRow drHistory = super.getItem(position);

            // When the item is null, the incoming convertView is returned untouched.
            if (drHistory !=null)
            {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row view is inflated on every call; any recycled convertView is replaced.
                convertView = mInflater.inflate(R.layout.layout_gridrow_log, null);
                final TextView lblDate = (TextView) convertView.findViewById(R.id.layout_gridrow_log_datetime);
                final TextView lblDescription = (TextView) convertView.findViewById(R.id.layout_gridrow_log_description);

                Date dt = null;

                try
                {
                    // A ParseException leaves dt null, which sends the row to the full
                    // date-and-time branch below.
                    dt = Global.dbDateFormat.parse(drHistory.getDateTime());
                }
				catch(ParseException e)
				{
					// unparseable dates fall back to the full date and time
				}

                Date currentTime = new Date();

                // Year, month and day of month must all match the current date. For example, an
                // entry from today at 09:15 shows only the time, while one from yesterday shows
                // both date and time.
                if (dt!=null && (dt.getYear() == currentTime.getYear()) & (dt.getMonth() == currentTime.getMonth()) & (dt.getDate() == currentTime.getDate()))
				{
                    lblDate.setText(General.getListViewTimeFromString(drHistory.getDateTime()));
                }
				else
				{
                    lblDate.setText(General.getListViewDateTimeFromString(drHistory.getDateTime()));
                }

                lblDescription.setText(drHistory.getDescription());

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The dialog cannot be cancelled by touching outside it or pressing back,
                        // so only the Ok button closes it.
                        new AlertDialog.Builder(mContext).setMessage(drHistory.getDescription()).setCancelable(false).setTitle(R.string.History).setPositiveButton("Ok", null).show();
                    }
                });
            }


            return convertView;
        }
    }
    /**
     * Same rendering as HistoryListItemAdapter, but for error rows: it shows getErrorDescription
     * and uses the Error string as the dialog title.
     */
    public class ErrorLogListItemAdapter extends ArrayAdapter<ErrorLogDataTable.ErrorLogDataRow>
    {
        public ErrorLogListItemAdapter(Context context, int textViewResourceId, ErrorLogDataTable.ErrorLogDataRow[] object)
        {
            super(context, textViewResourceId, object);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ErrorLogDataTable.ErrorLogDataRow drErrorLog = super.getItem(position);

            if (drErrorLog !=null)
            {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.layout_gridrow_log, null);
                final TextView lblDate = (TextView) convertView.findViewById(R.id.layout_gridrow_log_datetime);
                final TextView lblDescription = (TextView) convertView.findViewById(R.id.layout_gridrow_log_description);

                Date dt = null;

                try
                {
                    dt = Global.dbDateFormat.parse(drErrorLog.getDateTime());
                }
				catch(ParseException e)
				{
					// unparseable dates fall back to the full date and time
				}

                Date currentTime = new Date();

                // Same rule as for history: a parsed timestamp from today shows the time only, and
                // every other or unparseable value shows the full date and time.
                if (dt!=null && (dt.getYear() == currentTime.getYear()) & (dt.getMonth() == currentTime.getMonth()) & (dt.getDate() == currentTime.getDate()))
				{
                    lblDate.setText(General.getListViewTimeFromString(drErrorLog.getDateTime()));
                }
				else
				{
                    lblDate.setText(General.getListViewDateTimeFromString(drErrorLog.getDateTime()));
                }

                lblDescription.setText(drErrorLog.getErrorDescription());

                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        new AlertDialog.Builder(mContext).setMessage(drErrorLog.getErrorDescription()).setCancelable(false).setTitle(R.string.Error).setPositiveButton("Ok", null).show();
                    }
                });
            }


            return convertView;
        }
    }
}
