package com.lanvovel.forms;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.core.tops.GetAttachmentResult;
import com.lanvovel.core.tops.IRestClient;
import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.AssignmentDataTable.AssignmentDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.TrunkDataTable.TrunkDataRow;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable;
import com.lanvovel.dataobjects.AssignmentDataSet.WaypointDataTable.WaypointDataRow;
import com.lanvovel.dataobjects.DriverDataTable;
import com.lanvovel.dataobjects.EmailDataTable;
import com.lanvovel.dataobjects.EmailDataTable.EmailDataRow;
import com.lanvovel.dataobjects.MessageDataTable;
import com.lanvovel.dataobjects.MessageDataTable.MessageDataRow;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.ecsEditMode;
import com.lanvovel.forms.AttachmentManagerForm.BlobItem;
import com.lanvovel.services.ApplicationContext;
import com.lanvovel.services.FileReader;
import com.lanvovel.tops.RestClient;

import fargosystems.otg.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class JobForm extends Form
{
	private ArrayList<GetAttachmentResult> mAttachments;
	private Context mContext;
	private DemurrageExpectedBroadcastReceiver mDemurrageReceiver;
	private GestureDetector mGestureDetector;
	private JobUpdateBroadcastReceiver mReceiver;
	private TabHost mTabHost;
	private boolean mblnPODChanged;
	private boolean mblnSignatureIsPOD;
	private byte[] mbytBlob;
	private Button mcmdAttach;
	private Button mcmdGetPaperPOD;
	private Button mcmdShowPOD;
	private int mintAssignmentID;
	private int mintPreviousTab;
	private AutoCompleteTextView mtxtEmail;
	private TextView mtxtPODContainerNumber;
	private TextView mtxtPODSealNumber;
	private ViewFlipper mvfWaypoints;
	private IRestClient restClient;
	private boolean mblnOptionalTimes;
	private boolean mblnHideWaypointTimes;
	private boolean mblnHideAssignmentTimes;

	//region event listeners
	private static interface INavigatedListener
	{
		public void Navigated();
	}
	private class NavigatedFromPODListener implements INavigatedListener
	{

		@Override
		public void Navigated()
		{
			if (mblnPODChanged)
			{
				savePOD();
			}
		}
		
	}
	private class NavigatedToPODListener implements INavigatedListener
	{
		@Override
		public void Navigated()
		{
			if(isCurrentWaypointMissingSealOrContainerNumber())
			{
				// navigate back to the same tab as we came
				mTabHost.setCurrentTab(mintPreviousTab);

				//Notify driver that they can't navigate to the POD because the seal or container number is missing.
				displayMissingContainerSealNumberDialog();
			}
		}		
	}
	private class NavigatedToAttachmentsListener implements INavigatedListener
	{
		@Override
		public void Navigated() {
			//Fetch and display the job attachments
			displayAttachments();
		}
	}
	private class JobUpdateBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//handle the intent
			if(intent.getAction().equals("com.lanvovel.JOB_UPDATE"))
			{
				AssignmentDataTable the_table = new AssignmentDataTable(mContext);
				the_table.fillByAssignmentID(mintAssignmentID);
				//the currently viewed assignment is gone or has an update, so close the form
				if(the_table.getRowCount() == 0 || ((AssignmentDataRow) the_table.getRows().get(0)).getHasUpdate())
				{
					setResult(1001);			
					finish();				
				}
			}
		}		
	}
	// notifies the form that demurrage is expected on one or more waypoints
	private class DemurrageExpectedBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("com.lanvovel.DEMURRAGE_EXPECTED"))
			{
				if(!intent.hasExtra("intWaypointIDs"))
					return;

				// the demurrage is expected for one or more waypoints
				ArrayList<Integer> intWaypointIDs = (ArrayList<Integer>)intent.getExtras().get("intWaypointIDs");
				notifyDemurrageExpected(intWaypointIDs);						
			}
		}		
	}

	private void RefreshPODContainerNumber(String containerNumber)
	{
		mtxtPODContainerNumber.setText(containerNumber);
	}

	private void RefreshPODSealNumber(String sealNumber)
	{
		mtxtPODSealNumber.setText(sealNumber);
	}

	/**
	 * The seal number is locked and marked for sync on the trunk. Then every waypoint with journey
	 * order 2 and activity 4 gets the entered number in its POD observations.
	 */
	private void setImportTrunkSealNumber(TrunkDataTable trunkDataTable, TrunkDataRow rowTrunk, String strSealNumber, boolean isChangedByDriver)
	{
		rowTrunk.setPackageSealNumbers(strSealNumber);
		rowTrunk.setPackageSealNumbersLocked(true);
		rowTrunk.setSyncRequired(true);
		rowTrunk.setEditMode(ecsEditMode.CHANGED);
		trunkDataTable.update();

		// The view is refreshed after the trunk is saved but before the waypoints are saved.
		showJobDataByCurrentWaypoint();

		WaypointDataTable waypointDataTable = new WaypointDataTable(mContext);
		waypointDataTable.fillByAssignmentID(mintAssignmentID);
		for(WaypointDataRow rowWaypoint: waypointDataTable.getRows())
		{
			if (rowWaypoint.getJourneyOrder() == 2)
			{
				if (rowWaypoint.getWaypointActivityID() == 4)
				{
					rowWaypoint.setPODObservations(
							getString(R.string.Driver_entered_seal_number) + " = " + rowTrunk.getPackageSealNumbers());
					rowWaypoint.setEditMode(ecsEditMode.CHANGED);
					rowWaypoint.setSyncRequired(true);
				}
			}
		}
		waypointDataTable.update();

		// Only a seal number entered by the driver produces an alert message.
		if (!isChangedByDriver) return;

		String strBranchCode = DriverDataTable.getDriverBranchCode(this, Global.getUserID(this));
		EmailDataTable emailTable = new EmailDataTable(mContext);
		emailTable.fillByBranchCode(strBranchCode);
		//Only the first recipient of the branch receives the message
		for (EmailDataRow rowEmail : emailTable.getRows()) {
			MessageDataTable nextTable = new MessageDataTable(mContext);
			MessageDataRow row = nextTable.newRow();
			row.setDateTime(Global.dbDateFormat.format(new Date()));
			row.setDirection(2);
			row.setInterlocutor(rowEmail.getEmail());
			row.setMessage(getString(R.string.Seal_number_difference_alert_Job_number_)
					+ " " + rowTrunk.getTrunkNumber() + " " + getString(R.string._has_had_a_seal_number_entered_by_the_driver));
			row.setProcessed("");
			row.setDriver(Global.getUserID(mContext));
			row.setEditMode(ecsEditMode.CHANGED);
			nextTable.addRow(row);

			nextTable.update();
			break;
		}
	}

	/**
	 * Tabs whose indicator has no title TextView are skipped.
	 */
	private void setTabHostTabColor(TabHost tabs)
	{
		if (tabs == null)
		{
			return;
		}
		
		for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if(tv != null)
			{
				tv.setTextColor(getResources().getColor(R.color.ButtonText));
			}
		}
	}
	
	private void updateTabMenu()
	{
		// Tab 0 shows the waypoint menu, tab 3 the POD menu, and every other tab the default menu.
		int intSelectedTab = mTabHost.getCurrentTab();
		switch(intSelectedTab)
		{
			case 0:
				setMenuVariant(ecsMenuVariant.WAYPOINT);
				break;
			case 3:
				setMenuVariant(ecsMenuVariant.POD);
				break;
			default:
				setMenuVariant(ecsMenuVariant.DEFAULT);
				break;
		}
	}
	
	private boolean isCurrentWaypointMissingSealOrContainerNumber()
	{
		// Assignments of haulage type 9 never block navigation to the POD tab.
		AssignmentDataSet ds = new AssignmentDataSet(mContext);
		ds.fillByAssignmentID(mintAssignmentID);
		AssignmentDataRow rowAssignment = ds.getAssignmentDataTable().getRowByAssignmentID(mintAssignmentID);
		if(rowAssignment == null)
		{
			return false;
		}
		if(rowAssignment.getHaulageTypeID() == 9)
			return false;

		int intWaypointPosition = mvfWaypoints.getDisplayedChild(); // Position of the currently viewed waypoint


		WaypointDataRow rowCurrentWaypoint = null;
		TrunkDataRow rowTrunk = null;

		WaypointDataTable tblWaypoint = ds.getWaypointDataTable();
		rowCurrentWaypoint = tblWaypoint.getRowByPositionDistinct(intWaypointPosition);

		if(rowCurrentWaypoint == null)
		{
			// Without a current waypoint, just allow them to navigate
			return false;
		}
		TrunkDataTable tblTrunk = ds.getTrunkDataTable();

		Vector<WaypointDataRow> vctWaypoints = tblWaypoint.getRowsByActivityAndFullAddress(
				intWaypointPosition,
				rowCurrentWaypoint.getWaypointActivityID(),
				rowCurrentWaypoint.getFullAddress());
		if(vctWaypoints == null)
			return false;

		for(WaypointDataRow rowWaypoint : vctWaypoints)
		{
			rowTrunk = tblTrunk.getRowByTrunkID(rowWaypoint.getTrunkID());
			// Trunks that are not job type 2 are never checked.
			if(rowTrunk != null && rowTrunk.getJobTypeID() == 2)
			{
				// Do both the seal and container numbers have input?
				boolean blnContainerNumberIsEmpty = rowTrunk.getContainerNumber().trim().equals("");
				boolean blnSealNumbersIsEmpty = rowTrunk.getPackageSealNumbers().trim().equals("");

				//If either fields in the current waypoint are empty then return true
				if(blnContainerNumberIsEmpty || blnSealNumbersIsEmpty)
				{
					return true;
				}
			}
		}

		return false;
	}
	private Animation maniLeftIn, maniLeftOut, maniRightIn, maniRightOut;
	private ArrayList<BlobItem> marrBlobs;
	
    private void onAddJobAttachmentClicked() {
		Intent intent = new Intent(JobForm.this, FileExplorerForm.class);
		startActivityForResult(intent, 1014);				
    }

    private void onAddJobCameraImageClicked() {
		Intent intent = new Intent(JobForm.this, CameraForm.class);
		startActivityForResult(intent, 1015);
    }

    private void onQAClicked() {
        displayIssueDialog();
    }

	public void onTabChanged()
	{
		updateTabMenu();
		// The listener must be chosen before updatePreviousTabIndex runs. Both isNavigatingFrom
		// and isNavigatingTo compare the current tab with mintPreviousTab, so updating it first
		// would make them equal and no listener would ever fire.
		INavigatedListener listener = createNavigatedListener();
		updatePreviousTabIndex();
		
		if (listener != null)
		{
			listener.Navigated();
		}
	}
	
	/**
	 * Leaving the POD tab (3) is checked first, so a change away from POD saves it even when the
	 * new tab is the attachments tab (4). Tab 4 only exists when restClient was set up.
	 */
	private INavigatedListener createNavigatedListener()
	{
		if (isNavigatingFrom(3))
		{
			return new NavigatedFromPODListener();
		} else if (isNavigatingTo(3))
		{
			return new NavigatedToPODListener();
		} else if(isNavigatingTo(4))
		{
			return new NavigatedToAttachmentsListener();
		} else
		{
			return null;
		}
	}
	
	private void updatePreviousTabIndex()
	{
		mintPreviousTab = mTabHost.getCurrentTab();
	}
	
	private boolean isNavigatingFrom(int index)
	{
		return (mTabHost.getCurrentTab() != index) & (mintPreviousTab == index);
	}
	
	private boolean isNavigatingTo(int index)
	{
		return (mTabHost.getCurrentTab() == index) & (mintPreviousTab != index);
	}
	
	private void initializeRestClient()
	{
		// A missing or empty URL leaves restClient null. That disables the attachments tab and
		// every upload and download below.
		String strTopsUrl = SystemOptionDataTable.getOptionValue(this, "Attached_Documents_URL");
		if (strTopsUrl == null || strTopsUrl.equals(""))
		{
			restClient = null;
		} else
		{
			showAttachmentsLoadingWheel();

			restClient = RestClient.getInstance(mContext, new RestClientListener(), 
					SystemOptionDataTable.getOptionValue(this, "Attached_Documents_URL"));
			// Authenticate uses the CCC_ID option. Results arrive through RestClientListener,
			// which hides the loading wheel.
			restClient.Authenticate(SystemOptionDataTable.getOptionValue(this, "CCC_ID"));
		}
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		try
		{
			mContext = this;
			mintAssignmentID = getIntent().getExtras().getInt("AssignmentID");

			// Get Email addresses
			String branchCode = DriverDataTable.getDriverBranchCode(this, Global.getUserID(this));
			EmailDataTable driver_email_addresses = new EmailDataTable(this);
			driver_email_addresses.fillByBranchCode(branchCode);
			General.SpinnerItem[] spinnerItems = driver_email_addresses.getSpinnerItemArray();
			mtxtEmail.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, 
					spinnerItems));

			String strOptionalTimes = SystemOptionDataTable.getOptionValue(this, "Optional_Times");			
			// tryParseInt falls back to 0 when the option is missing or unparsable. Both hide
			// flags are read only when Optional_Times is set, and are false otherwise.
			mblnOptionalTimes = General.getBooleanFromInt(General.tryParseInt(strOptionalTimes, 0) );
			if(mblnOptionalTimes)
			{
				//Set whether or not waypoint and assignment times should be shown or hidden

				mblnHideWaypointTimes = General.getBooleanFromInt(General.tryParseInt(SystemOptionDataTable.getOptionValue(this, "Hide_Waypoint_Times"), 0));
				mblnHideAssignmentTimes = General.getBooleanFromInt(General.tryParseInt(SystemOptionDataTable.getOptionValue(this, "Hide_Assignment_Times"), 0));			
			}
			else
			{
				mblnHideWaypointTimes = false;
				mblnHideAssignmentTimes = false;
			}
			
			//Initialize the rest client
			initializeRestClient();

			hideAllAttachmentsViews();

			setupTabs();

			// Display assignment objects
			showData();

			//listen for job updates
			IntentFilter the_filter = new IntentFilter("com.lanvovel.JOB_UPDATE");
			mReceiver = new JobUpdateBroadcastReceiver();
			// On API 33 and up, RECEIVER_NOT_EXPORTED keeps other apps from delivering these
			// actions. Older versions use the two-argument overload.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver(mReceiver,  the_filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver(mReceiver,  the_filter);	
			}
			
			//demurrage notification
			IntentFilter demurrageExpectedIntentFilter = new IntentFilter("com.lanvovel.DEMURRAGE_EXPECTED");
			mDemurrageReceiver = new DemurrageExpectedBroadcastReceiver();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver(mDemurrageReceiver, demurrageExpectedIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver(mDemurrageReceiver, demurrageExpectedIntentFilter);	
			}
			
			// animations for flipping between waypoints
			maniLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
			maniLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
			maniRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
			maniRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
			
			mGestureDetector = new GestureDetector(this, new GestureListener());
			
			if(savedInstanceState != null)
			{
				// LAST_TAB and LAST_VIEW are written by onSaveInstanceState. The waypoint buttons
				// are refreshed after restoring the flipper position.
				if(savedInstanceState.containsKey("LAST_TAB") & (mTabHost != null))
				{
					mTabHost.setCurrentTab(savedInstanceState.getInt("LAST_TAB"));
				}
				if(savedInstanceState.containsKey("LAST_VIEW") & (mvfWaypoints != null))
				{
					mvfWaypoints.setDisplayedChild( savedInstanceState.getInt("LAST_VIEW") );
				}
				toggleWaypointButtonsEnabled();
			}
			else
			{
				// By default always show the waypoint tab.
				mTabHost.setCurrentTab(0);
				setMenuVariant(ecsMenuVariant.WAYPOINT);
			}
			
			// Check if the job is approaching demurrage
			demurrageCheck();
			
			initInterfaces();	

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For example, three attachments give the FILES text followed by " (3)". A null or empty list
	 * gives the plain FILES text.
	 */
	private String getAttachmentsTabIndicator()
	{
		//The string we are building
		final String tabName = getString(R.string.FILES);
		String tabIndicator = tabName;

		if (mAttachments == null)
		{
			//ArrayList of attachments is null
			return tabIndicator;
		} else if (mAttachments.size() == 0)
		{
			//There are no attachments
			return tabIndicator;
		} else
		{
			//We have at least one attachment
			tabIndicator = tabName + " (" + mAttachments.size() + ")";
			return tabIndicator;
		}
	}
	
	/**
	 * The tabs are added in a fixed order: 0 waypoints, 1 job, 2 cargo, 3 POD, 4 attachments. The
	 * hard-coded indices in updateTabMenu, createNavigatedListener, onBackPressed and
	 * onSaveInstanceState depend on this order.
	 */
	private void setupTabs()
	{
		//Sets up all of the tabs
		try
		{
			mTabHost = (TabHost)findViewById(R.id.th_job);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		if(mTabHost != null)
		{
			mTabHost.setup();

			//Add Waypoints Tab
			TabSpec waypointTab = mTabHost.newTabSpec("WaypointTab");
			// The waypoint tab gets an invisible indicator with no title TextView, which
			// setTabHostTabColor skips.
			waypointTab.setIndicator(createInvisibleTabView(this, ""));
			waypointTab.setContent(R.id.tab_job_waypoints);
			mTabHost.addTab(waypointTab);

			// Job Tab
			TabSpec jobTab = mTabHost.newTabSpec("JobTab");
			jobTab.setIndicator(getString(R.string.Jobs));
			jobTab.setContent(R.id.tab_job_job);
			mTabHost.addTab(jobTab);

			// Cargo Tab
			TabSpec cargoTab = mTabHost.newTabSpec("CargoTab");
			cargoTab.setIndicator(getString(R.string.Cargo));
			cargoTab.setContent(R.id.tab_job_cargo);
			mTabHost.addTab(cargoTab);

			// POD Tab
			TabSpec podTab = mTabHost.newTabSpec("PODTab");
			podTab.setIndicator(getString(R.string.POD));
			podTab.setContent(R.id.tab_job_pod);
			mTabHost.addTab(podTab);
			
			//Is accessing REST interface enabled?
			if (restClient != null)
			{
				//Attachments Tab
				TabSpec attachmentTab = mTabHost.newTabSpec("AttachmentTab");
				attachmentTab.setIndicator(getAttachmentsTabIndicator());
				attachmentTab.setContent(R.id.tab_job_attachments);
				mTabHost.addTab(attachmentTab);
			} 

			mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

				@Override
				public void onTabChanged(String arg0) {
					JobForm.this.onTabChanged();
				}
			});
			setTabHostTabColor(mTabHost);
		}
	}
	
	private void onJobAttachmentSelected(String filePath)
	{
		// An empty path, or no REST client, is ignored without telling the user.
		if(filePath == null || filePath.equals(""))
		{
			return;
		}

		if (restClient == null)
		{
			return;
		}

		showAttachmentsLoadingWheel();

		restClient.AddAttachmentToAssignment(mintAssignmentID, filePath);
	}
	
	private void onJobCameraImageTaken(String fileName, byte[] imageBytes)
	{
		// Uploads need both a file name and at least one image byte, otherwise nothing is sent.
		if(fileName == null || fileName.equals(""))
			return;
		if(imageBytes == null || imageBytes.length == 0)
			return;

		if (restClient == null)
		{
			return;
		}
		
		showAttachmentsLoadingWheel();
		restClient.AddAttachmentToAssignment(mintAssignmentID, fileName, imageBytes);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{
			case 1007:

				//show next job start form if required.
				if(General.isDefectJobStartCheckRequired(this))
				{
					//Display dialog that tells user they must do a defect report before the job is started.
					shout(getString(R.string.DEFECT_REPORT_MISSING_WARNING_JOB_START));
				}
				else
				{
					//start the data push service
					ApplicationContext.getInstance().getDataPushService().startService(mContext);

					//Make the waypoint buttons visible and enable them.
					toggleWaypointButtonsEnabled();
				}

				break;

			case 1014:
				if (data != null)
				{
					//Get the path to the chosen file
					String strFilePath = data.getStringExtra("Path");
					onJobAttachmentSelected(strFilePath);
				}
				break;

			case 1015:
				if (data != null)
				{
					String strFileName = data.getStringExtra("Filename");
					byte[] blobImage = data.getByteArrayExtra("Image");

					onJobCameraImageTaken(strFileName, blobImage);
				}
				break;

			case 1010:
				if (data != null)
				{
					if(data.getExtras().containsKey("ArrayList"))
					{
						// The attached blob list replaces the previous one, and the POD is saved
						// straight away.
						marrBlobs = data.getExtras().getParcelableArrayList("ArrayList");
						savePOD();
						setAttachButtonText();
					}
				}
			    break;
		}
		
		//Checks the resultCode and does something depending on its value.
		switch(resultCode)
		{
			case 1004:
				if(data != null)
				{
					if(data.getExtras().containsKey("Path"))
					{
						String filePath = data.getExtras().getString("Path");
						FileReader mFileReader = FileReader.getInstance(mContext);
						byte[] arrFileBytes = mFileReader.getFileBytesByFullPath(filePath);
						
						//We have all of the bytes from selected file
						if(arrFileBytes != null && arrFileBytes.length > 0)
						{
							// A paper POD file is stored with mblnSignatureIsPOD set to true, and
							// the signature button is disabled. A file that is missing or has zero
							// bytes changes nothing.
							mbytBlob = arrFileBytes;
							mblnSignatureIsPOD = true;
							mblnPODChanged = true;
							savePOD();
							
							//Update button text
							mcmdGetPaperPOD.setText(getString(R.string.View_Paper_POD));
							mcmdShowPOD.setEnabled(false);
						}
					}		
				}
				break;
				
			case 1005:
				if(data != null)
				{
					if(data.getExtras().containsKey("BLOB"))
					{		
						//Set the Blob and Blob type variables
						mbytBlob = data.getByteArrayExtra("BLOB");
						mblnSignatureIsPOD = false;
						mblnPODChanged = true;
						
						//Save the POD information
						savePOD();
						
						//Update Button Text
						mcmdShowPOD.setText(getString(R.string.View_Signature));
						mcmdGetPaperPOD.setEnabled(false);
					}
				}
				break;
		}
	}
	
	private void setAttachButtonText() 
	{
		if(mcmdAttach != null)
		{
			if(marrBlobs != null)
			{
				if(marrBlobs.size() != 0)
				{
					// For example, two blobs give the Attach text followed by " (2)".
					mcmdAttach.setText(getString(R.string.Attach) + " (" + marrBlobs.size() + ")");
				}
				else
				{
					mcmdAttach.setText(getString(R.string.Attach));	
				}
			}
			else
			{
				mcmdAttach.setText(getString(R.string.Attach));
			}
		}		
	}

	@Override
	public void onBackPressed() 
	{
		if(mTabHost != null)
		{
			//If the image on the POD Form hasn't been saved and the driver has made changes
			//then the changes should be saved when the user hits the back button
			
			if(mblnPODChanged & mTabHost.getCurrentTab() == 3)
			{
				savePOD();
				mblnPODChanged = false;
				showJobDataByCurrentWaypoint();

				//handle the back press again now that the POD is saved
				onBackPressed();
			}	
			else if(mTabHost.getCurrentTab() != 0)
			{
				mTabHost.setCurrentTab(0);
			}
			else
			{
				// return to previous screen
				super.onBackPressed();
			}
			
		}
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// unregisterReceiver throws when the receiver was never registered, for example when
		// initialize failed after creating it. The exception is caught so that the second receiver
		// is still released.
		if(mReceiver != null)
		{
			try
			{
				unregisterReceiver(mReceiver);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(mDemurrageReceiver != null)
		{
			try
			{
				unregisterReceiver(mDemurrageReceiver);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		if(mTabHost != null)
			outState.putInt("LAST_TAB", mTabHost.getCurrentTab());
		if(mvfWaypoints != null)
			outState.putInt("LAST_VIEW", mvfWaypoints.getDisplayedChild());

		// An unsaved POD is saved before the state is captured, so it survives recreation of the
		// activity.
		if((mTabHost != null) && (mTabHost.getCurrentTab() == 3))// POD tab
		{
			if(mblnPODChanged)
			{
				savePOD();
				mblnPODChanged = false;
			}
		}


		super.onSaveInstanceState(outState);
	}
	
	private void downloadJobAttachments()
	{
		//Enables accessing REST interface
		if (restClient != null)
		{
			showAttachmentsLoadingWheel();
			restClient.GetAttachmentsByAssignment(mintAssignmentID);
		}
	}
	
	private void hideAllAttachmentsViews()
	{
		findViewById(R.id.job_attachments_progress).setVisibility(View.GONE);
		findViewById(R.id.job_attachments_list).setVisibility(View.GONE);
		findViewById(R.id.cmd_job_add_attachment).setVisibility(View.GONE);
		findViewById(R.id.cmd_job_add_camera_image).setVisibility(View.GONE);
		findViewById(R.id.job_attachments_tops_web_access_error).setVisibility(View.GONE);
		findViewById(R.id.job_attachments_tops_web_auth_error).setVisibility(View.GONE);
	}
	
	private void showAttachmentsLoadingWheel()
	{		
		// Everything else is hidden first, so only the progress wheel is visible while a request
		// runs.
		hideAllAttachmentsViews();
		findViewById(R.id.job_attachments_progress).setVisibility(View.VISIBLE);
	}
	
	private void hideAttachmentsLoadingWheel()
	{
		findViewById(R.id.job_attachments_progress).setVisibility(View.GONE);
	}
}
