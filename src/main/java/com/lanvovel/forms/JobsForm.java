/*
 * Shows every current assignment as a row built from the job summary table, with names looked up
 * in the driver, truck and trailer tables. initialize fills those three lookup tables first
 * because the adapter's getView reads them for every row, then builds the list through displayData
 * and registers the update receiver. displayData is the one reload path: it runs at start-up,
 * after JobForm returns with any result other than RES_JOB_UPDATE, and on each update broadcast.
 * Each reload replaces mdtJobSummary and the adapter, so list positions index the newest table.
 */
package com.lanvovel.forms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.JobSummaryDataTable;
import com.lanvovel.dataobjects.TrailerDataTable;
import com.lanvovel.dataobjects.TruckDataTable;

import fargosystems.otg.R;

import java.text.ParseException;

/**
 * List of the current assignments. Tapping a row opens JobForm, and a "com.lanvovel.JOB_UPDATE"
 * broadcast reloads the list while this form is alive.
 */
public class JobsForm extends ListForm
{

	@Override
	public void setupEventHandlers() 
	{
		// Both buttons must already be bound by setControlReferences, or these calls throw on
		// null.
		cmdAllocateTrunk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onButtonClicked(cmdAllocateTrunk.getId());	
			}
		});
		
		cmdBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});
	}

	/**
	 * Routes by view id; any id other than the allocate button falls through and does nothing.
	 */
	private void onButtonClicked(int buttonID)
	{
		switch (buttonID)
		{
			case R.id.cmd_jobs_allocate_trunk:
				goToAllocateTrunk();
				break;
		}
	}
	
	private void goBack()
	{
		super.onBackPressed();
	}
	
	private void goToAllocateTrunk()
	{
		// JobSearchForm is started without a request code, so its return never reaches
		// onActivityResult and does not reload the list by itself.
		Intent intent = new Intent(this, JobSearchForm.class);
		
		startActivity(intent);
	}
	
	@Override
	public void setContentView() 
	{
		setContentView(R.layout.f_jobs);
	}
	
	@Override
	public void initialize(Bundle savedInstanceState) 
	{
		//populate driver table, as we may need driver names
		
		mdtDriver = new DriverDataTable(this);
		
		// displayData reloads only the job summary; these three tables keep what they held at this
		// point for the life of the form.
		mdtDriver.fill();
		
		mdtTruck = new TruckDataTable(this);
		
		mdtTruck.fill();
		
		mdtTrailer = new TrailerDataTable(this);
		
		mdtTrailer.fill();
		
		// ListForm.onPostCreate has already run setControlReferences and setupEventHandlers before
		// calling initialize; repeating them looks up the same views and replaces the click
		// listeners with equal ones.
		setControlReferences();
		
		setupEventHandlers();
		
		// Must follow setControlReferences, since it touches cmdAllocateTrunk.
		setupDisplay();
		
		displayData();
		
		// displayData above may already have called finish; the receiver is still registered in
		// that case and is removed in onDestroy.
		registerReceivers();
	}

	@Override
	protected void setControlReferences() 
	{
		cmdAllocateTrunk = (Button)findViewById(R.id.cmd_jobs_allocate_trunk);
		cmdBack = (Button)findViewById(R.id.cmd_back);
	}
	
	private void setupDisplay()
	{
		// GONE rather than INVISIBLE, so the button takes no layout space when the user may not
		// allocate trunks.
		if (General.canAllocateTrunk(this))
		{
			cmdAllocateTrunk.setVisibility(View.VISIBLE);
		}
		else
		{
			cmdAllocateTrunk.setVisibility(View.GONE);
		}
	}
	
	public void displayData()
	{
		//remove assignments that have ended
		
		AssignmentDataSet.purgeEndedAssignments(this);
		
		mdtJobSummary = new JobSummaryDataTable(this);
		
		mdtJobSummary.fill();

		// A new adapter over an array of the rows replaces the old one on each reload, in getRows
		// order, which onListItemClick relies on when it maps a tapped position back through
		// getRowByPosition.
		getListView().setAdapter(new AssignmentListAdapter(this, R.layout.f_jobs, 
				mdtJobSummary.getRows().toArray(new JobSummaryDataTable.JobSummaryDataRow[mdtJobSummary.getRowCount()])));
		
		for (JobSummaryDataTable.JobSummaryDataRow jobSummaryDataRow : mdtJobSummary.getRows())
		{
			
			// set Haulier informed for all entries 
			// if it is not already flagged haulier informed
			if(!jobSummaryDataRow.getHaulierInformed())
			{
					// This loop leaves the row objects unchanged, so getView still reads their
					// unflagged value and labels such rows New on this display.
					AssignmentDataSet.setHaulierInformedByAssignmentID(this,jobSummaryDataRow.getID());
			}		
			

		}
		
		// With no rows and no allocate button there is nothing to act on, so the form closes; this
		// can also happen on a reload from the receiver or after JobForm returns.
		if ((!General.canAllocateTrunk(this)) && mdtJobSummary.getRows().isEmpty())
		{
			shout(getString(R.string.No_job_data_available));
			finish();
		}
	}
	
	//Register BroadcastReceivers
	private void registerReceivers()
	{
			    
	    IntentFilter filterJobUpdate = new IntentFilter("com.lanvovel.JOB_UPDATE");
	    mReceiver = new JobUpdateBroadcastReceiver();
	    // From Android O the flags overload is used, with RECEIVER_EXPORTED so the broadcast is
	    // also accepted from other apps; earlier versions have no flags overload.
	    if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.O)
	    {
	        registerReceiver(mReceiver, filterJobUpdate, RECEIVER_EXPORTED);
	    }
	    else
	    {
	        registerReceiver(mReceiver, filterJobUpdate);
	    }
	}	
			  
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		try 
		{
			Intent intent = new Intent(this, JobForm.class);	
			
			// Read first so the same id is cleared in the table and passed to JobForm.
			int assignmentID = mdtJobSummary.getRowByPosition(position).getID();
			
			TextView lblJobUpdate = (TextView)v.findViewById(R.id.lbl_gridrow_job_update);
			
			if (lblJobUpdate != null)
			{	
				// The label text set by getView stands for the row's state: an Ended label stays
				// visible, while New and Update labels are hidden and the stored has-update flag
				// is cleared.
				if (lblJobUpdate.getVisibility() == View.VISIBLE) 
				{
					// check existence of assignment ended lable
					if(!lblJobUpdate.getText().equals(getString(R.string.Ended)))
					{
						lblJobUpdate.setVisibility(View.INVISIBLE);
						//Clear in Assignment table
						AssignmentDataSet.clearHasUpdateByAssignmentID(this,assignmentID);
						
					}
					// Flag down that Haulier is aware of update 
					mdtJobSummary.getRowByPosition(position).setHaulierInformed(true);
					mdtJobSummary.getRowByPosition(position).setHasUpdate(false);
					
				}
			}
		 
			intent.putExtra("AssignmentID", assignmentID);
			
			// ACT_JOB_FORM lets onActivityResult tell this result apart from others.
			startActivityForResult(intent, Global.ACT_JOB_FORM);
		}
		catch(Exception ex)
		{
			// Any failure is printed and swallowed, so the tap opens nothing, while label changes
			// already made above stay.
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean blnRefresh = false;
		
		if (requestCode == Global.ACT_JOB_FORM)
		{
			// RES_JOB_UPDATE skips the reload. Any other result, including a cancelled one,
			// reloads the list.
			if (resultCode != Global.RES_JOB_UPDATE)
			{
				blnRefresh = true;
			}
		}
		
		if (blnRefresh)
		{
			displayData();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Removes the receiver added in registerReceivers, so no broadcast calls displayData on a
		// destroyed form.
		super.onDestroy();
		//Remove BroadcastReceiver
		this.unregisterReceiver(mReceiver);
	}
	
	/**
	 * Called only for hazardous rows; for other rows getView hides the icon and leaves the class
	 * label as inflated.
	 */
	private void DisplayHazardWarnings(View view,JobSummaryDataTable.JobSummaryDataRow jobSummaryDataRow)
	{
		//Show hazardous warning icon and lable, populate Hazard text
		String hazardText = jobSummaryDataRow.getHazardDetail();
		ImageView imgHazardous = (ImageView)view.findViewById(R.id.img_gridrow_job_warning);
		imgHazardous.setVisibility(View.VISIBLE);
		TextView lbl = (TextView)view.findViewById(R.id.lbl_gridrow_job_hazards_class);
		lbl.setVisibility(View.VISIBLE);
		lbl.setText(hazardText);		
	}
		
	/**
	 * getView builds each row from the job summary row and the enclosing form's driver, truck and
	 * trailer tables.
	 */
	private class AssignmentListAdapter extends ArrayAdapter<JobSummaryDataTable.JobSummaryDataRow>
	{
		public AssignmentListAdapter(Context context, int layoutID, JobSummaryDataTable.JobSummaryDataRow[] jobSummaryDataRows)	
		{
			super(context, layoutID, jobSummaryDataRows);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is never reused: a new row is inflated on every call, and convertView is
			// returned unchanged only when the item is null.
			View view = convertView;
			
			String detailsString ="";
			
			JobSummaryDataTable.JobSummaryDataRow jobSummaryDataRow = getItem(position);
			
			if (jobSummaryDataRow != null)
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				view = inflater.inflate(R.layout.layout_gridrow_job, null);
				
				if (view != null)
				{	
					try 
					{
						String date = General.getShortDate(getContext(), jobSummaryDataRow.getDateTime());
						String time = General.getTime(getContext(), jobSummaryDataRow.getDateTime());
						                                  
						// The default value is formatted by the same call, so a stored time that
						// formats like it shows only the date, while any other time is appended
						// after a space, for example the date plus " 14:30".
						String defaultTimeString = General.getTime(getContext(), "1899-12-30 00:00:00");
						
						//the time is left out when it is the default time
						if (time.equals(defaultTimeString))
						{
							time = "";
						}
						else
						{
							time = " " + time;
						}
						
						String dateTime = date + time;
						
						TextView lbl = (TextView)view.findViewById(R.id.lbl_gridrow_job_datetime);
						lbl.setText(dateTime);
					}
					catch (ParseException e) 
					{
						// On a parse failure the date-time label keeps its layout text.
						e.printStackTrace();
					}
					
					//Driver is only displayed if allocated
					DriverDataTable.DriverDataRow driverDataRow = mdtDriver.getRowById(jobSummaryDataRow.getDriverID());

					// The driver label is set only when the driver has a device login, this device
					// has an id, and the driver's device id is missing or differs from it; a
					// driver recorded on this device leaves the label as inflated.
					if (driverDataRow != null)
					{
						if (driverDataRow.getDeviceLogin() != null)
						{
							String deviceID = General.getDeviceUniqueID(JobsForm.this);
						
							if (deviceID != null)
							{
								if ((driverDataRow.getDeviceID() == null) || (!driverDataRow.getDeviceID().equals(deviceID)))
								{
									// Orange marks a driver other than the user logged in here;
									// the current user's own row uses the normal text colour.
									TextView lbl = (TextView)view.findViewById(R.id.lbl_gridrow_job_cargo_driver);
									
									lbl.setText(driverDataRow.getDeviceLogin());
								
									//Show if another user is logged in on another device - ok if null
									
									if (Global.getUserID(JobsForm.this) != driverDataRow.getID())
									{
										lbl.setTextColor(getResources().getColor(R.color.Orange));
									}
									else
									{
										lbl.setTextColor(getResources().getColor(R.color.Text));
									}
								}
							}
						}
					}
					
					//Truck is only displayed if allocated
					TruckDataTable.TruckDataRow truckDataRow = mdtTruck.getRowById(jobSummaryDataRow.getTruckID());

					// Same rule as the driver, keyed on registration number and compared with the
					// truck selected on this device.
					if (truckDataRow != null)
					{
						if (truckDataRow.getRegistrationNumber() != null)
						{
							String deviceID = General.getDeviceUniqueID(JobsForm.this);
						
							if (deviceID != null)
							{
								if ((truckDataRow.getDeviceID() == null) || (!truckDataRow.getDeviceID().equals(deviceID)))
								{
									TextView lbl = (TextView)view.findViewById(R.id.lbl_gridrow_job_cargo_truck);
									
									lbl.setText(truckDataRow.getRegistrationNumber());
									
									//Show if another user is logged in on another device - ok if null
									
									if (Global.getTruckID(JobsForm.this) != truckDataRow.getID())
									{
										lbl.setTextColor(getResources().getColor(R.color.Orange));
									}
									else
									{
										lbl.setTextColor(getResources().getColor(R.color.Text));
									}
								}	
							}
						}
					}
					
					//Trailer is only displayed if allocated
					TrailerDataTable.TrailerDataRow trailerDataRow = mdtTrailer.getRowById(jobSummaryDataRow.getTrailerID());
					
					// Unlike driver and truck, the trailer is shown without a device check, in
					// orange when it is not the trailer set on this device.
					if (trailerDataRow != null)
					{
						if (trailerDataRow.getTrailerName() != null)
						{
							TextView lbl = (TextView)view.findViewById(R.id.lbl_gridrow_job_cargo_trailer);
					
							lbl.setText(trailerDataRow.getTrailerName());

							//Show if another trailer is logged in on another device - ok if null
							
							if (Global.getTrailer(JobsForm.this) != trailerDataRow.getID())
							{
								lbl.setTextColor(getResources().getColor(R.color.Orange));
							}
							else
							{
								lbl.setTextColor(getResources().getColor(R.color.Text));
							}
						}
					}
					
					//Show Waypoints (PODs) of assignment
					TextView lblWaypoints = (TextView)view.findViewById(R.id.lbl_gridrow_job_waypoints);
					lblWaypoints.setText(jobSummaryDataRow.getWaypoints());
					
					//Show hazardous warning icon and lable, populate Hazard text
					if ((jobSummaryDataRow.getTrunkHazardous() || jobSummaryDataRow.getCargoHazardous()))
					{						
						DisplayHazardWarnings(view, jobSummaryDataRow);	
					}
					else
					{
						ImageView imgHazardous = (ImageView)view.findViewById(R.id.img_gridrow_job_warning);
						imgHazardous.setVisibility(View.INVISIBLE);
					}
					
					//Show update label
					if (jobSummaryDataRow.getHasUpdate() | !jobSummaryDataRow.getEndDateTime().equals(""))	
					{	
						((TextView)view.findViewById(R.id.lbl_gridrow_job_update)).setVisibility(View.VISIBLE);
						
						// An empty end time means not ended; getEndDateTime must not be null. The
						// label priority is Ended, then New for rows not yet flagged haulier
						// informed, then Update.
						if (!jobSummaryDataRow.getEndDateTime().equals(""))
						{
							((TextView)view.findViewById(R.id.lbl_gridrow_job_update)).setText(R.string.Ended);
						}
						else if (!jobSummaryDataRow.getHaulierInformed())
						{
							((TextView)view.findViewById(R.id.lbl_gridrow_job_update)).setText(R.string.New);
						}
						else
						{
							((TextView)view.findViewById(R.id.lbl_gridrow_job_update)).setText(R.string.Update);
						}
					}
					else
						((TextView)view.findViewById(R.id.lbl_gridrow_job_update)).setVisibility(View.INVISIBLE);
					
					//Job type
					
					TextView lblJobType = (TextView)view.findViewById(R.id.lbl_gridrow_job_jobtype);

					// Container jobs take the cargo text from the assignment's containers and the
					// weight text from the combined-weight helper; other haulage types build both
					// from package and cargo fields.
					if (jobSummaryDataRow.getHaulageTypeID() == Global.HAULAGE_TYPE_CONTAINER)
					{
						// A single trunk shows its job type, and an id other than import, export
						// or reposition leaves the label empty; two or more trunks show the
						// combine type name instead.
						if (jobSummaryDataRow.getTrunkCount() < 2)
						{
							switch(jobSummaryDataRow.getJobTypeID())
							{
								case Global.JOB_TYPE_IMPORT:
									detailsString=getString(R.string.Import);
									break;
									
								case Global.JOB_TYPE_EXPORT:
									detailsString=getString(R.string.Export);
									break;
									
								case Global.JOB_TYPE_REPOSITION:
									detailsString=getString(R.string.Reposition);
									break;
							}
							
							lblJobType.setText(detailsString);
						}
						else 
						{
							lblJobType.setText(General.getCombineTypeName(getContext(), jobSummaryDataRow.getCombineTypeCode()));
						}
						
						detailsString = "";
						
						String cargo = AssignmentDataSet.getAssignmentContainerDetails(getContext(), jobSummaryDataRow.getID());
						
						TextView lblCargo = (TextView)view.findViewById(R.id.lbl_gridrow_job_cargo);
						lblCargo.setText(cargo);
						
						lblCargo = (TextView)view.findViewById(R.id.lbl_gridrow_job_cargo_description);
						
						String sMaxWeightText = "";
						
						sMaxWeightText = General.getCombinedWeight(getContext(), jobSummaryDataRow.getCombineTypeCode(), 
								jobSummaryDataRow.getGrossWeight(), jobSummaryDataRow.getMaxWeight());
						
						lblCargo.setText(sMaxWeightText);

					}
					else
					{
						if (jobSummaryDataRow.getTrunkCount() < 2)
							{
							switch(jobSummaryDataRow.getJobTypeID())
							{
								case Global.JOB_TYPE_IMPORT:
									detailsString=getString(R.string.Import);
									break;
									
								case Global.JOB_TYPE_EXPORT:
									detailsString=getString(R.string.Export);
									break;
									
								case Global.JOB_TYPE_REPOSITION:
									detailsString=getString(R.string.Reposition);
									break;
							}
							
							lblJobType.setText(detailsString);
						
							}
						else 
						{
							lblJobType.setText(General.getCombineTypeName(getContext(), jobSummaryDataRow.getCombineTypeCode()));
						}
					
						detailsString ="";
						
						//Packages and Cargo
						String cargo =  getString(R.string.Packages)+": "+
								Html.fromHtml(jobSummaryDataRow.getPackageTypeName())+", "+getString(R.string.Cargo)+": "+  
								Html.fromHtml(jobSummaryDataRow.getCargoDescription());
						
						((TextView)view.findViewById(R.id.lbl_gridrow_job_cargo)).setText(cargo);
						
						// Number of Packages and Weight
						
						if(jobSummaryDataRow.getNumberOfPackages() != 0)
						{
							// Each part is added only when non-zero, so 5 packages, 1200 kg and no
							// volume read "No:5 Kg:1200", and a row with only weight starts with a
							// space, " Kg:1200".
							detailsString = "No:" + Integer.toString(jobSummaryDataRow.getNumberOfPackages());
						}

						// The max weight replaces the gross weight for Reload and Indirect Reload,
						// decided by the job-type label text set above; the gross weight must
						// still be non-zero for either to show.
						if(jobSummaryDataRow.getGrossWeight() != 0)
						{
							//Show max weight for Reload and Indirect Reload job types
							
							if (lblJobType.getText().toString().equals(getString(R.string.Reload)) || lblJobType.getText().toString().equals(getString(R.string.Indirect_Reload))
									)
							{
								// Converting through Float and intValue drops the fraction, so
								// 1200.9 shows as 1200.
								detailsString = detailsString+" Kg:" +  Integer.toString(Float.valueOf(jobSummaryDataRow.getMaxWeight()).intValue());
							}
							
							else 
							{	
									detailsString = detailsString+" Kg:" +  Integer.toString(Float.valueOf(jobSummaryDataRow.getGrossWeight()).intValue());
							}
						}
		    
						if(jobSummaryDataRow.getVolume() != 0)
						{	
							detailsString = detailsString+" m3:"  + Integer.toString(Float.valueOf(jobSummaryDataRow.getVolume()).intValue());
						}
						
						((TextView)view.findViewById(R.id.lbl_gridrow_job_cargo_description)).setText(detailsString);
						
					}	
					
					//Reference
					TextView lblReference = (TextView)view.findViewById(R.id.lbl_gridrow_job_id);

					// Shows, for example, "ID = 42" with the localised ID string.
					lblReference.setText(getContext().getString(R.string.ID) + " = "+ Integer.valueOf(jobSummaryDataRow.getID()).toString());
				}
			}						
			return view;
		}		
	}
	
	/**
	 * Refreshes the list on each update broadcast; a receiver registered without a handler runs
	 * onReceive on the main thread, so displayData can replace the adapter directly.
	 */
	public class JobUpdateBroadcastReceiver extends BroadcastReceiver
	{
		 @Override
		 public void onReceive(Context context, Intent intent) 
		 {
			 //we received the event for a job update
			 //refresh the form
			 
			if( intent.getAction().equals("com.lanvovel.JOB_UPDATE"))
			{	
				 displayData();
			}
		 }
	}
	
	/**
	 * Filled once in initialize and read by getView for every row.
	 */
	private DriverDataTable mdtDriver = null;
	private TruckDataTable mdtTruck = null;
	private TrailerDataTable mdtTrailer = null;
	/**
	 * Replaced on each displayData; positions from onListItemClick index the latest table.
	 */
	private JobSummaryDataTable mdtJobSummary;
	private JobUpdateBroadcastReceiver mReceiver;
	
	private Button cmdAllocateTrunk = null;
	private Button cmdBack;
	

}
