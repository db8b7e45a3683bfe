/*
 * Declares an enabled check, a direct-to-waypoint call returning a CopilotDirectResult, and a
 * configuration deep link.
 */
package com.lanvovel.core.services;

import android.content.Context;

import com.lanvovel.dataobjects.AssignmentDataSet;

public interface ITrimbleService {

	boolean isEnabled(Context con);
	CopilotDirectResult directToNextWaypoint(Context con, AssignmentDataSet.WaypointDataTable.WaypointDataRow wpr);
    String getConfigurationDeepLink(Context context);
}
