/*
 * Maps Trailer table rows between cursors, REST field arrays and ContentValues, and offers lookups
 * by name or id plus a spinner list. REST rows are added to the table even when their delete flag
 * is set, carrying a DELETED mark so a later update can act on them. Static helpers load a fresh
 * table for each call and return 0 or an empty string when nothing matches.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanvovel.General;

public class TrailerDataTable extends DataTable<TrailerDataTable.TrailerDataRow> 
{
	@Override
	public void setTableName() 
	{
	    this.setTableName("Trailer");		
	}
	
	public TrailerDataTable(Context c)
	{
		super(c, TrailerDataRow.class);
	}
	
	@Override
	public void populateDataRowByREST(String[] fieldValueArray)
	{
		TrailerDataRow r = null;
		
		// Arrays with fewer than four fields are skipped silently. Example: fields 7, T1, a delete
		// flag, 2 give id 7, name T1, type 2; when getBooleanFromREST returns 1 for the flag the
		// row is still added but marked DELETED.
		if (fieldValueArray.length >= 4)
		{		
			r = this.newRow();
			// Integer.parseInt throws NumberFormatException on a non-numeric id or type field.
			r.setID(Integer.parseInt(fieldValueArray[0]));
			r.setTrailerName(fieldValueArray[1]);
			if (General.getBooleanFromREST(fieldValueArray[2]) == 1)
			{
				r.setEditMode(ecsEditMode.DELETED);
			}		
			r.setTrailerType(Integer.parseInt(fieldValueArray[3]));
			this.addRow(r);
		}
	}
	
	@Override
	public void populateDataRow(TrailerDataRow r, Cursor c)
	{
		r.setID(c.getInt(c.getColumnIndex("_id")));
		r.setTrailerName(c.getString(c.getColumnIndex("TrailerName_tx")));
		r.setTrailerType(c.getInt(c.getColumnIndex("fk_TrailerType_in")));
	}
	
	/**
	 * Searches only rows already loaded, with a case-sensitive exact match; returns the first hit
	 * or null.
	 */
	public TrailerDataRow getRowByTrailerName(String strTrailerName)
	{
		for(TrailerDataRow r : this.getRows())
		{
			if (r.getTrailerName().equals(strTrailerName))
			{	
				return r;
			}
		}
		
		return null;
	}
	
	public static int getTrailerIDByTrailerName(Context c, String strTrailerName)
	{
		TrailerDataTable trailerTable = new TrailerDataTable(c);
		
		//  Quotes are doubled so the name stays inside the SQL string literal.
		String escapedTrailerName = strTrailerName == null ? null : strTrailerName.replace("'", "''");
		// UPPER on both sides makes the match case-insensitive; rows are ordered by name, so the
		// first returned has the lowest name.
		trailerTable.fill("UPPER(TrailerName_tx) = UPPER('" + escapedTrailerName + "')", "TrailerName_tx");
		
		for (TrailerDataRow r : trailerTable.getRows())
		{		
			// Returns on the first row; 0 means no trailer matched.
			return r.getID();
		}
		
		return 0;
	}

	public static String getTrailerNameByTrailerID(Context c, int intTrailerID)
	{
		TrailerDataTable trailerTable = new TrailerDataTable(c);

		// Loads by id, then looks the row up again; a missing row or a null name both give an
		// empty string.
		trailerTable.fill(intTrailerID);
		TrailerDataRow r = trailerTable.getRowById(intTrailerID);

		if (r != null)
		{
			if (r.getTrailerName() != null)
			{
				return r.getTrailerName();
			}
			else
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}
	
	@Override
	public void populateContentValues(ContentValues cv, TrailerDataRow r)
	{
		cv.put("_id", r.getID());
		cv.put("TrailerName_tx", r.getTrailerName());
		cv.put("fk_TrailerType_in", r.getTrailerType());
	}
	
	public General.SpinnerItem[] getTrailerNameSpinnerItemArray()
	{
		// One extra slot holds a blank first entry with value -1. Example: two trailers give three
		// items, blank first.
		General.SpinnerItem[] trailerNameSpinnerItemArray = new General.SpinnerItem[this.getRowCount() + 1];
		int counter = 0;
		
		trailerNameSpinnerItemArray[counter] = new General.SpinnerItem();
		trailerNameSpinnerItemArray[counter].setSpinnerText("");
		trailerNameSpinnerItemArray[counter].setValue(Integer.toString(-1));
		
		for (TrailerDataRow t : this.getRows())
		{
			counter++;
			trailerNameSpinnerItemArray[counter] = new General.SpinnerItem();
			trailerNameSpinnerItemArray[counter].setSpinnerText(t.getTrailerName());
			trailerNameSpinnerItemArray[counter].setValue(Long.toString(t.getID()));			
		}
		
		return trailerNameSpinnerItemArray;
	}
	
	public static class TrailerDataRow extends DataRow
	{
		private String mstrTrailerName;
		private int mintTrailerType;
		
		public TrailerDataRow()
		{}
		
		public TrailerDataRow(String strTrailerName, int intTrailerType)
		{
			mstrTrailerName = strTrailerName;
			mintTrailerType = intTrailerType;
		}
			
		public String getTrailerName()
		{
			return mstrTrailerName;
		}
		
		public int getTrailerType()
		{
			return mintTrailerType;
		}
		
		public void setTrailerName(String strTrailerName)
		{
			mstrTrailerName = strTrailerName;
		}
		
		public void setTrailerType(int intTrailerType)
		{
			mintTrailerType = intTrailerType;
		}
	}
}
