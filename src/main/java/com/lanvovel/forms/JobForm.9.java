package com.lanvovel.forms;
import android.content.Context;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.ViewFlipper;
import com.lanvovel.Global;
import com.lanvovel.core.tops.GetAttachmentResult;
import com.lanvovel.core.tops.IRestClient;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.TimeSheetDataTable;

import fargosystems.otg.R;
import java.util.ArrayList;
import java.util.Calendar;
import org.json.JSONObject;

public class JobForm extends Form
{
	private ArrayList<GetAttachmentResult> mAttachments;

	private Context mContext;
	private TabHost mTabHost;

	private int mintAssignmentID;

	private ViewFlipper mvfWaypoints;
	private Animation maniLeftIn;
	private Animation maniLeftOut;
	private Animation maniRightIn;
	private Animation maniRightOut;

	private IRestClient restClient;

	private class GestureListener extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			boolean flipped = false;

			// The waypoint table is reloaded on every fling, so the page limit follows the current
			// row count.
			AssignmentDataSet.WaypointDataTable waypoints = new AssignmentDataSet.WaypointDataTable(mContext);
			waypoints.fillByAssignmentID(mintAssignmentID);

			// Flings are only handled on the first tab; elsewhere false is returned and the event
			// is not consumed.
			if (mTabHost.getCurrentTab() == 0)
			{
				// detect left or right flip
				if((e1.getX() - e2.getX()) > 120 && Math.abs(velocityX)>200)
				{
					// left flip.
					// animate
					if (waypoints.getRowCountDistinct() - 1 != mvfWaypoints.getDisplayedChild())
					{
						mvfWaypoints.setInAnimation(maniLeftIn);
						mvfWaypoints.setOutAnimation(maniLeftOut);
						mvfWaypoints.showNext();
						flipped = true;
					}
				}
				else if((e2.getX() - e1.getX()) > 120 && Math.abs(velocityX) > 200)
				{
					// right flip.
					// animate
					if (mvfWaypoints.getDisplayedChild() != 0)
					{
						mvfWaypoints.setInAnimation(maniRightIn);
						mvfWaypoints.setOutAnimation(maniRightOut);
						mvfWaypoints.showPrevious();
						flipped = true;
					}
				}
				
				// Only a flip that actually changed the page reports a waypoint change.
				if (flipped)
				{	
					onSelectedWaypointChanged();
				}
			}
			
			return flipped;
		}
	}

	private class AttachmentItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			GetAttachmentResult attachment = mAttachments.get(position);
			
			// A null entry at this position is ignored.
			if (attachment == null)
				return;
			
			if (restClient != null)
			{
				// The wheel is shown only when a download request is actually made.
				showAttachmentsLoadingWheel();
				
				restClient.GetAttachmentDownloadPath(attachment);
			}
		}
	}

	private class ReverseGeocodeAsync extends AsyncTask<String, Void, Double[]>
	{
		@Override
		protected Double[] doInBackground(String... params) 
		{
			Double[] result = null;

			String url = null;
			
			if (params != null && params.length != 0)
			{
				url = params[0];
			}
			else
			{
				// With no URL, both coordinates come back null.
				return new Double[2];
			}
			
			JSONObject jsonResult = httpGetBingLocationJSON(url);

			if (jsonResult != null)
			{
				result = extractCoordinatesFromBingResult(jsonResult);
			}
			else
			{
				result = new Double[2];
			}

			return result;
		}

		@Override
		public void onPostExecute(Double[] result) 
		{
			// AsyncTask runs this on the UI thread, so the callback may touch views.
			onReverseGeocodeComplete(result);
		}
	}

	private class TimesheetButtonHandler implements View.OnClickListener
	{
		private void addTimeSheetEntry(String status)
		{
			TimeSheetDataTable tsheet = new TimeSheetDataTable(mContext);

			TimeSheetDataTable.TimeSheetDataRow row = tsheet.newRow();

			row.setDriver(Global.getUserID(mContext));
			row.setTruck(Global.getTruckID(mContext));
			row.setDateTime(Global.dbDateFormat.format(Calendar.getInstance().getTime()));
			row.setStatus(status);
			// New entries start unconfirmed and are stamped with the current time.
			row.setConfirmed(false);

			tsheet.addRow(row);
			tsheet.update();
			
			// The current status is set only after the row has been written.
			Global.setCurrentStatus(mContext, status);
		}

		@Override
		public void onClick(View v)
		{
			// add new timesheet entry.
			switch (v.getId())
			{
				case R.id.btn_job_waypoint_work:
				{
					addTimeSheetEntry(getString(R.string.Work));
					break;
				} 
				case R.id.btn_job_waypoint_poa:
				{
					addTimeSheetEntry(getString(R.string.POA));
					break;
				} 
				case R.id.btn_job_waypoint_rest:
				{
					addTimeSheetEntry(getString(R.string.Rest));
					break;
				}
			}

			// disable the button for the current status and enable the others.
			for (int i = 0; i < mvfWaypoints.getChildCount(); i++)
			{
				View page = mvfWaypoints.getChildAt(i);
				((Button)page.findViewById(R.id.btn_job_waypoint_work)).setEnabled(!Global.getCurrentStatus(mContext).equals(getString(R.string.Work)));
				((Button)page.findViewById(R.id.btn_job_waypoint_poa)).setEnabled(!Global.getCurrentStatus(mContext).equals(getString(R.string.POA)));
				((Button)page.findViewById(R.id.btn_job_waypoint_rest)).setEnabled(!Global.getCurrentStatus(mContext).equals(getString(R.string.Rest)));
			}
		}		
	}
}
