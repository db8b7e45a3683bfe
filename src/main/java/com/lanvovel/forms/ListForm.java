/*
 * Base for list screens: onCreate only sets the layout, then onPostCreate switches to full screen,
 * binds controls, wires handlers and calls initialize in that order, so views exist when
 * initialize runs. It also supplies the shared options menu, which routes each item to another
 * form or a helper, plus hooks for button and spinner events, toasts and tab header views.
 */
package com.lanvovel.forms;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovel.General;
import com.lanvovel.core.services.ITrimbleService;
import com.lanvovel.dataexchange.MasterDatabase;
import com.lanvovel.services.TrimbleService;

import fargosystems.otg.R;

public abstract class ListForm extends ListActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Subclasses inflate their layout here, before onPostCreate looks up any views.
		setContentView();
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		General.setFullScreen();
		
		setControlReferences();
		
		setupEventHandlers();
		
		initialize(savedInstanceState);
	}
	
	public void setMenuEnabled(boolean blnMenuEnabled)
	{
		mblnMenuEnabled = blnMenuEnabled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Returning false keeps the menu from showing; setMenuEnabled must run before
		// onCreateOptionsMenu to take effect.
		if (mblnMenuEnabled)
		{
			//inflate the menu with our menu file
			//which adds items to the action bar
			
			MenuInflater inflater = getMenuInflater();
			
			inflater.inflate(R.menu.m_main, menu);
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int intFeatureID, MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.cmd_m_main_configure_mapping:
			configureMapping();
			break;
			
		case R.id.cmd_m_main_logs:
			Intent intentLogs = new Intent(this, LogForm.class);
			startActivity(intentLogs);
			break;
			
		case R.id.cmd_m_main_options:
			Intent intentSystemOption = new Intent(this, SystemOptionForm.class);
			startActivity(intentSystemOption);
			break;
			
		case R.id.cmd_m_main_pushdata:
			Intent intentPushData = new Intent(this, PushDataForm.class);
			startActivity(intentPushData);
			break;
			
		case  R.id.cmd_m_main_gps:
			Intent intentGPS = new Intent(this, GPSForm.class);
			startActivity(intentGPS);
			break;
			
		case R.id.cmd_m_main_legal:
			Intent intentLegal = new Intent(this, LegalForm.class);
			startActivity(intentLegal);
			break;

		case R.id.cmd_m_main_privacy_policy:
			General.showPrivacyPolicy(this);
			break;

		case R.id.cmd_m_main_backup_database:
			MasterDatabase.exportDataBaseFile(this);
			break;
		}
		
		// Every item, including ids not listed above, is reported as handled.
		return true;
	}
	
	//Configure mapping application
	private void configureMapping()
	{
		ITrimbleService trimbleService = new TrimbleService();
		
		// Stops with a toast when mapping is not enabled, but silently when no deep link is given.
		if (!trimbleService.isEnabled(this))
		{
			//Mapping not enabled
			
			shout(getString(R.string.Mapping_not_configured));
			
			return;
		}
		
		String deepLink = trimbleService.getConfigurationDeepLink(this);
		
		if (deepLink == null)
		{
			return;
		}
		
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    
	    // Opened with ACTION_VIEW, so whichever app handles that URI receives it.
	    intent.setData(Uri.parse(deepLink));
	    
	    startActivity(intent);
	}
	
	protected void buttonClicked(int buttonID)
	{
		//override this method for each button that needs an on click event handler
	}
	
	protected void textChanged(int intControlID)
	{
		//override this method for each text box that needs a text change event handler
	}
	
	protected void selectedItemChanged(int intControlID)
	{
		//override this method for each spinner that needs an item selected event handler
	}
	
	protected void setupButtonClickEventHandler(int intControlID)
	{
		// The id must exist in the current layout; the listener passes the button's own id to
		// buttonClicked, which subclasses override.
		final Button cmdTarget = (Button)findViewById(intControlID);
		
		cmdTarget.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buttonClicked(cmdTarget.getId());
			}
		});
	}
	
	protected void setupItemSelectedEventHandler(int intControlID)
	{
		// Selection changes are forwarded by control id; a cleared selection is ignored.
		final Spinner cboTarget = (Spinner)findViewById(intControlID);
		
		cboTarget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	    {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	        {
	             selectedItemChanged(cboTarget.getId());
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) 
	        {
	        }
	    });
	}
	
	protected void shout(String strMessage)
	{
		Toast.makeText(ListForm.this, strMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Inflates the shared tab header layout with no parent and sets its label text.
	 */
	protected static View createTabView(Context context, String text) 
	{
		
		// create inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        // inflate view from xml
        View v = inflater.inflate(R.layout.tabs_bg, null);
        // customize view by changing text of text view 
        TextView txt = (TextView) v.findViewById(R.id.tabsText);
        txt.setText(text);
            
		return v;
	}
	protected static View createInvisibleTabView(Context context, String text) 
	{
	    View tabView = createTabView(context, text);  

	    // GONE makes the tab view take no layout space.
	    tabView.setVisibility(View.GONE);

	    return tabView;
	} 

	public abstract void  setContentView();
	public abstract void initialize(Bundle savedInstanceState);
	/**
	 * Optional, unlike the abstract hooks; the default binds nothing.
	 */
	protected void setControlReferences(){}
	public abstract void setupEventHandlers();
	
	/**
	 * The menu is shown unless a subclass turns it off.
	 */
	private boolean mblnMenuEnabled = true;
}
