/*
 * Shows the legal layout; it has no controls, loading or button handling, so every hook is empty.
 */
package com.lanvovel.forms;

import android.os.Bundle;

import fargosystems.otg.R;

public class LegalForm extends Form 
{
	@Override
	public void setupEventHandlers() 
	{
	}
	
	@Override
	public void setContentView() 
	{
		setContentView(R.layout.f_legal);
	}
	
	@Override
	public void initialize(Bundle savedInstanceState) 
	{
	
	}
	
	@Override
	public void onButtonClicked(int buttonID) 
	{
		
	}
}
