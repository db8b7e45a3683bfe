/*
 * Binds an array of General.SpinnerItem to a Spinner through a plain ArrayAdapter, so each entry
 * shows its toString text. Selection events are routed to itemSelected together with the same
 * array. itemSelected is empty here, so a subclass overrides it and uses position to index
 * cboItem.
 */
package com.lanvovel.widgets;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lanvovel.General;

public class ComboBox {

	private General.SpinnerItem[] mcboItem = null;
	
	public ComboBox(Context context, Spinner cbo, General.SpinnerItem[] cboItem){
		mcboItem = cboItem;
		ArrayAdapter dataAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, (Object[]) mcboItem);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbo.setAdapter(dataAdapter);
		cbo.setOnItemSelectedListener(new cbo_OnItemSelectedListener(mcboItem));
	}	
	
    /**
     * Keeps its own reference to the array given at construction, so position maps to the entry
     * shown at that index.
     */
    private class cbo_OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
    	
    	private General.SpinnerItem[] mcboItem = null;
    	
    	public cbo_OnItemSelectedListener(General.SpinnerItem[] cboItem) {
    		
    		mcboItem = cboItem;
    	}
    	
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        itemSelected(parent, view, position, id, mcboItem);
	    }
	
	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
	    }
    }
    
    /**
     * Called for each selection the spinner reports; it does nothing unless a subclass overrides
     * it.
     */
    public void itemSelected(AdapterView<?> parent, View view, int position, long id, General.SpinnerItem[] cboItem) {}
}
