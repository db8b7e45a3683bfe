/*
 * Lists every stored system option in a ListView, one row per option with a localized name and its
 * value. initialize loads the table in fetchData and then binds its rows through
 * SystemOptionListItemAdapter. Only the Service_Address row reacts to clicks: it asks for a
 * password, and a correct one opens a second dialog. That dialog's OK deletes and recreates the
 * app database, stores the entered address, and brings Main forward. All other values are shown
 * disabled.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovel.General;
import com.lanvovel.Main;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable.SystemOptionDataRow;
import com.lanvovel.dataobjects.ecsEditMode;

import fargosystems.otg.R;

public class SystemOptionForm extends Form {
	/**
	 * The form itself as context, used by the adapter and the dialogs built inside this class.
	 */
	private Context mContext = this;
	/**
	 * Filled by fetchData; displayData and setSystemOptionValue read its rows.
	 */
	private SystemOptionDataTable mdtSystemOption = null;

	@Override
	public void setupEventHandlers() {}

	@Override
	public void setContentView() {
		setContentView(R.layout.f_systemoption);
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		fetchData();
		displayData();
	}

	@Override
	public void onButtonClicked(int viewID) {}

    private void fetchData() {
		// Each call replaces the previous table with a freshly filled one.
		mdtSystemOption = new SystemOptionDataTable(this);
		mdtSystemOption.fill();
	};

    private void displayData() {
    	ListView lvSystemOption = null;
    	try {
    		lvSystemOption = (ListView)this.findViewById(R.id.lvSystemOption);
    	} catch(Exception ex) {
			Toast.makeText(mContext, ex.getMessage(), Toast.LENGTH_LONG).show();
    	}
    	
		if (lvSystemOption != null) {
			// Rows are copied into an array sized by getRowCount, so the list is a snapshot: a
			// later fetchData alone does not rebind it.
			SystemOptionListItemAdapter adapter = new SystemOptionListItemAdapter(this, R.layout.layout_gridrow_systemoption, mdtSystemOption.getRows().toArray(new SystemOptionDataRow[mdtSystemOption.getRowCount()]));
			lvSystemOption.setAdapter(adapter);
		}
		
	};
	
	/**
	 * Binds one SystemOptionDataRow per list position to the layout_gridrow_systemoption row
	 * layout.
	 */
	public class SystemOptionListItemAdapter extends ArrayAdapter<SystemOptionDataRow> {
			public SystemOptionListItemAdapter(Context context, int textViewResourceId, SystemOptionDataRow[] objects) {
				super(context, textViewResourceId, objects);
			}
	
	        public View getView (int position, View convertView, ViewGroup parent) {
	        	final SystemOptionDataRow rowSystemOption = super.getItem(position);
	        	View itemView = convertView;
	            if (rowSystemOption != null) {//Get data
	                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                // Each row with data gets a freshly inflated view; convertView is returned
	                // unchanged only when the item is null.
	                itemView = vi.inflate(R.layout.layout_gridrow_systemoption, null);
	                TextView tvOptionValue = (TextView)itemView.findViewById(R.id.system_option_value);
	                tvOptionValue.setText(rowSystemOption.getValue());

	                // The enabled state marks which value can be edited, and only Service_Address
	                // gets a click listener.
	                if (!rowSystemOption.getName().equals("Service_Address")) {
                        tvOptionValue.setEnabled(false);
                    }
                    else {
                        tvOptionValue.setEnabled(true);
                        tvOptionValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // First dialog: a centered text field inside a FrameLayout asks
                                // for the password.
                                final EditText input = new EditText(mContext);
                                FrameLayout container = new FrameLayout(mContext);

                                input.setGravity(Gravity.CENTER);

                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                container.addView(input, params);
                                new AlertDialog.Builder(mContext)
                                        .setView(container)
                                        .setTitle(getString(R.string.Password))
                                        .setPositiveButton(getString(R.string.OK),new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int which){
                                                // The input must match a fixed string exactly. Any
                                                // other text leaves all data untouched and reports
                                                // an invalid password.
                                                if (input.getText().toString().equals("ADMIN_PASSWORD_PLACEHOLDER"))
                                                {
                                                    // Second dialog asks for the new address; this input
                                                    // shadows the password field of the outer dialog.
                                                    final EditText input = new EditText(mContext);
                                                    FrameLayout container = new FrameLayout(mContext);

                                                    input.setGravity(Gravity.CENTER);

                                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    container.addView(input, params);
                                                    new AlertDialog.Builder(mContext)
                                                            .setView(container)
                                                            .setTitle(getString(R.string.Service_Address))
                                                            .setPositiveButton(getString(R.string.OK),new DialogInterface.OnClickListener(){
                                                                public void onClick(DialogInterface dialog, int which){
                                                                    // The database is deleted and recreated empty before
                                                                    // setOptionValue runs. Main is then started with
                                                                    // FLAG_ACTIVITY_CLEAR_TOP, which closes the
                                                                    // activities above Main if it is already in the
                                                                    // task.
                                                                    mContext.deleteDatabase("TOPSAndroid");
                                                                    mContext.openOrCreateDatabase("TOPSAndroid", MODE_PRIVATE, null).close();
                                                                    SystemOptionDataTable.setOptionValue(mContext, "Service_Address", input.getText().toString());
                                                                    Intent intent = new Intent(mContext, Main.class);
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    startActivity(intent);
                                                                }
                                                            })
                                                            .setNegativeButton(getString(R.string.Cancel), null)
                                                            .show();
                                                }
                                                else
                                                    shout(getString(R.string.Invalid_password));
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.Cancel), null)
                                        .show();
                            }
                        });
                    }

	                TextView tvOptionName = (TextView)itemView.findViewById(R.id.system_option_name);
	                // The displayed name is looked up from the stored option name through
	                // General.getStringFromName.
	                tvOptionName.setText(General.getStringFromName(mContext, rowSystemOption.getName()));
	            }
	            return itemView;
	        }
	
	}

	private void textView_Clicked(String strOption)
	{
		FrameLayout container = new FrameLayout(mContext);
		final EditText input = new EditText(mContext);
		if (strOption.equals(getString(R.string.Service_Address)))
		{
			input.setGravity(Gravity.CENTER);
	        input.setText(SystemOptionDataTable.getOptionValue(mContext, strOption));

	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
	        container.addView(input, params);
	        new AlertDialog.Builder(mContext)
	        .setView(container)
	        .setTitle("Please enter new Service Address")
	        .setPositiveButton("OK",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					setSystemOptionValue(strOption, input.getText().toString());
				}
		    	})
	    	.setNegativeButton("Cancel",null)
	    	.create()
	    	.show();
		}
	}

	/**
	 * Finds the row with this name; if its value differs, the row is marked CHANGED, saved, and
	 * the table reloaded. An equal value or an unknown name writes nothing.
	 */
	private void setSystemOptionValue(String Name, String Value)
	{
		for (SystemOptionDataRow rowSysOp : mdtSystemOption.getRows())
		{
			if (rowSysOp.getName().equals(Name))
			{
				if (!rowSysOp.getValue().equals(Value))
				{
					rowSysOp.setValue(Value);
					rowSysOp.setEditMode(ecsEditMode.CHANGED);
					mdtSystemOption.update();
					fetchData();
				}
				// Stops at the first name match, whether or not the value changed.
				break;
			}
		}
	}
}
