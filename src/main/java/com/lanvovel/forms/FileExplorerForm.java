/*
 * Lets the user browse external storage and pick a file, returning its path to the caller.
 * displayDirectory fills two parallel lists, display names and full paths, whose indexes must
 * match because clicks and the back key read paths by list position. Choosing a folder lists it,
 * and choosing a file returns it with RES_ATTACHMENT_CHOSEN. Back climbs to the parent folder
 * until the root, where it closes the form.
 */
package com.lanvovel.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovel.Global;

import fargosystems.otg.R;

import java.io.File;
import java.util.ArrayList;

public class FileExplorerForm extends ListForm{

	Context mContext = this;
	/**
	 * Display names for the current listing. Folder names end in a slash.
	 */
	ArrayList<String> validFileNames = new ArrayList<>();
	/**
	 * Full paths in the same order as validFileNames.
	 */
	ArrayList<String> validFilePaths = new ArrayList<>();
	
	// Layout
	@Override
	public void setContentView(){
		setContentView(R.layout.f_file_explorer);
	}
	
	@Override
	public void initialize(Bundle savedInstanceState){
		displayDirectory(getRootDirectory());
	}

	private void displayDirectory(String path){
		TextView txtPath = (TextView) findViewById(R.id.txt_file_explorer_path);
		txtPath.setText(path);
		
		File directory = new File(path);
		File[] files = directory.listFiles();
		// Both lists are rebuilt for every folder shown.
		validFileNames = new ArrayList<>();
		validFilePaths = new ArrayList<>();
		// Only an unlistable root ends the form, which then shows a message and finishes.
		if(files == null && path.equals(getRootDirectory())){
			shout(getString(R.string.Unable_to_access_external_storage));
			finish();
		}else{		
			// Below the root, the first two entries are a root shortcut and the "../" parent link.
			// onBackPressed depends on that order. A folder below the root that cannot be listed
			// shows only these two.
			if(!path.equals(getRootDirectory())){
				validFileNames.add(getRootDirectory());
				validFilePaths.add(getRootDirectory());

				validFileNames.add("../");
				validFilePaths.add(directory.getParent());
			}
			
			for(int i=0; files != null && i<files.length; i++){
				File file = files[i];
				
				// Hidden and unreadable entries are left out. For example, a folder Docs below the
				// root lists as the root path, ../, then a.pdf and Sub/.
				if(!file.isHidden() && file.canRead()){
					validFilePaths.add(file.getPath());
					validFileNames.add(file.getName() + (file.isDirectory() ? "/" : ""));
				}
			}
			
			setListAdapter(new ArrayAdapter<>(FileExplorerForm.this, R.layout.layout_gridrow_textview, validFileNames));
		} 
	}

	@Override
	public void setupEventHandlers(){}
	
	// Events
	@Override
	 protected void onListItemClick(ListView parent, View row, int position, long id){
		// position indexes validFilePaths because the adapter shows validFileNames in the same
		// order.
		File file = new File(validFilePaths.get(position));
      
		if(file.isDirectory()){
			if(file.canRead()){
				displayDirectory(validFilePaths.get(position));
			}else{
				new AlertDialog.Builder(this)
					.setTitle("[" + file.getName() + "] folder can't be read!")
					.setPositiveButton("OK", null).show();
			}
		}else{
			Intent i = new Intent();
			i.putExtra("Path", file.getPath());
			// The chosen file's path is returned under "Path".
			setResult(Global.RES_ATTACHMENT_CHOSEN, i);
			finish();
		}
	}
	
	@Override
	public void onBackPressed(){
		File parentFolder = null;
		
		// The second entry is the parent folder link when not at the root.
		if(validFileNames.size() > 1 && validFileNames.get(1).equals("../")){
			parentFolder = new File(validFilePaths.get(1));
		}
		
		// At the root there is no ../ entry, so Back finishes. An unreadable parent also finishes
		// the form.
		if(parentFolder != null && parentFolder.isDirectory() && parentFolder.canRead()){
			displayDirectory(validFilePaths.get(1));
		}else{
			finish();
		}
	}
	
	private String getRootDirectory(){
		// Shared external storage is the root, and listings below it show a shortcut back to it.
		return Environment.getExternalStorageDirectory().getPath();
	}
}
