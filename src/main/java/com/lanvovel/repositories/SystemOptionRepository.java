package com.lanvovel.repositories;

import android.content.Context;

import com.lanvovel.core.repositories.ISystemOptionRepository;
import com.lanvovel.dataobjects.SystemOptionDataTable;
import com.lanvovel.dataobjects.SystemOptionDataTable.SystemOptionDataRow;

public class SystemOptionRepository implements ISystemOptionRepository {

	private static final String SELECT_COMMAND_BY_NAME = "SELECT * FROM t_SystemOption WHERE Name_tx = '";

	@Override
	public boolean GetBooleanValue(Context context, String name) {
		// Only the first non-null row is read, and only the exact value "1" counts as true.
		SystemOptionDataTable dt = new SystemOptionDataTable(context);
		//Quotes are doubled so the name stays inside the SQL string literal
		dt.fill(SELECT_COMMAND_BY_NAME + String.valueOf(name).replace("'", "''") + "'");
		for (SystemOptionDataRow dr : dt.getRows()) {
			if (dr != null){
				return "1".equals(dr.getValue()); //hopefully one row! But just in case...
			}
		}
		// No matching row, or only null rows, reads as false.
		return false;
	}
}
