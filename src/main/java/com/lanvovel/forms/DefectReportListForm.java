/*
 * Lists stored defect reports, newest check first, and opens DefectReportForm either to view one
 * or to create one. displayData loads the report and defect tables into a DefectReportDataSet and
 * hands the report rows to an ArrayAdapter whose getView shows each row's check date and time. The
 * New button offers a popup menu whose choice sets truck-only or trailer-only extras, and the ad
 * hoc button opens DefectReportAddHocForm. Both start with ACT_NEW_DEFECTREPORT, so
 * onActivityResult reloads the list when they return.
 */
package com.lanvovel.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanvovel.General;
import com.lanvovel.Global;
import com.lanvovel.dataobjects.DefectReportDataSet;
import com.lanvovel.dataobjects.DefectReportDataSet.DefectReportDataTable.DefectReportDataRow;

import fargosystems.otg.R;

import java.text.ParseException;

public class DefectReportListForm extends ListForm{

	/**
	 * The activity itself. The inner adapter uses it to get the layout inflater and to format
	 * dates.
	 */
	private Context mContext = this;
	
	// Events
		@Override
		public void setupEventHandlers(){
			setupButtonClickEventHandler(R.id.btn_defectreportlist_new);
			setupButtonClickEventHandler(R.id.btn_defectreportlist_addhoc);
			setupButtonClickEventHandler(R.id.cmd_back);
		}
		
	@Override
	public void setContentView(){
		setContentView(R.layout.f_defectreportlist);
	}
	
	@Override
	public void initialize(Bundle savedInstanceState){
		// The list is built once here and rebuilt afterwards only from onActivityResult.
		displayData();
	}
	
	@Override
	protected void onListItemClick(ListView parent, View row, int position, long id) {
	  super.onListItemClick(parent, row, position, id);
	  
		 Intent i = new Intent(this, DefectReportForm.class);
	  		 
		 // The adapter's array follows the sorted table order, so the clicked position maps
		 // directly to its report row.
		 DefectReportDataRow dr = (DefectReportDataRow)getListAdapter().getItem(position);
		 
		 i.putExtra("DefectID", dr.getID());
		 
		 // Only ACT_NEW_DEFECTREPORT is handled in onActivityResult, so coming back from viewing a
		 // report does not reload the list.
		 this.startActivityForResult(i, Global.ACT_EDIT_DEFECTREPORT);
	 }
	
	@Override
	public void buttonClicked(int btnID){
		switch(btnID){
			case R.id.btn_defectreportlist_new: {
				Button btnNew = (Button) findViewById(R.id.btn_defectreportlist_new);
				PopupMenu popup = new PopupMenu(this, btnNew);
				popup.inflate(R.menu.m_defect_popup_list);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		            @Override
					public boolean onMenuItemClick(MenuItem item) {

						Intent i;
						i = new Intent(DefectReportListForm.this, DefectReportForm.class);
						
						// The branch is chosen by the item's visible title, so a title other than
						// Truck or Trailer opens DefectReportForm with neither flag set.
						String value = item.getTitle().toString();

						switch (value){
							case "Truck":
								i.putExtra("DefectReportForm.TruckOnly", true);
								i.putExtra("DefectReportForm.isJobForm",false);

								break;
							case "Trailer":
								i.putExtra("DefectReportForm.TrailerOnly", true);
								i.putExtra("DefectReportForm.isJobForm",false);

								break;
						}

						DefectReportListForm.this.startActivityForResult(i, Global.ACT_NEW_DEFECTREPORT);
						return true;
		            }
				});
				popup.show();

				
				break;
				
			}
			case R.id.cmd_back: {
				goBack();				
				break;
			}
			case R.id.btn_defectreportlist_addhoc: {
				Intent i;
				i = new Intent(DefectReportListForm.this, DefectReportAddHocForm.class);
				startActivityForResult(i, Global.ACT_NEW_DEFECTREPORT);
				break;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnData){
		switch(requestCode){
			// Only ACT_NEW_DEFECTREPORT (new report or ad hoc report) reloads the list. Other request
			// codes are ignored.
			case Global.ACT_NEW_DEFECTREPORT:
				// Returning from adding a defect report, so refresh the list.
				displayData();
				
				break;
		}
	}
	
	public void goBack(){
		super.onBackPressed();
	}
	
	private void displayData(){		
		DefectReportDataSet dsData = new DefectReportDataSet(this);
		// The sort string orders reports by DateTimeChecked_tx descending, so the latest check is
		// at the top of the list.
		dsData.defectReport.fillSorted("DateTimeChecked_tx DESC");
		dsData.defect.fill();
		dsData.purge();
		
		dsData = new DefectReportDataSet(this);
		dsData.defectReport.fillSorted("DateTimeChecked_tx DESC");
		dsData.defect.fill();
		
		
		// The array is sized to getRowCount so toArray fills it exactly. The layout id only
		// matters to ArrayAdapter's own view building, which the getView override below does not
		// call.
		DefectReportListItemAdapter adapter = new DefectReportListItemAdapter(this, R.layout.f_defectreportlist, 
				dsData.defectReport.getRows().toArray(new DefectReportDataRow[dsData.defectReport.getRowCount()]));
		setListAdapter(adapter);
	}
	
	public class DefectReportListItemAdapter extends ArrayAdapter<DefectReportDataRow> {

	   public DefectReportListItemAdapter(Context context, int textViewResourceId,  DefectReportDataRow[] values) {
	      super(context, textViewResourceId, values);
	   }

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
	      DefectReportDataRow item = super.getItem(position);
	      
	      if (item != null) {
	         LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         // A fresh gridrow layout is inflated for every item, and convertView is not reused.
	         convertView = inflater.inflate(R.layout.layout_gridrow, null);
	            
	    	  TextView lblGridRow = (TextView) convertView.findViewById(R.id.lbl_layout_gridrow);
	          
	          try {
	        	  // Shows the check time as the short date, a space, then the time. If either
	        	  // conversion throws ParseException, the label keeps its layout text and the
	        	  // stack trace is printed.
	        	  lblGridRow.setText(General.getShortDate(mContext, item.getDateTimeChecked()) + " " + General.getTime(mContext, item.getDateTimeChecked()));
			  } catch (ParseException e) {
				e.printStackTrace();
			  }
	      }

	      // For a null item the incoming convertView is returned untouched.
	      return convertView;
	   }
	}
}
