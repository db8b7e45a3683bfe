package com.lanvovel.services;

import com.lanvovel.dataobjects.AssignmentDataSet;
import com.lanvovel.dataobjects.DataTable;

/**
 * The entity types the job sync counts attempts for (server/Assignment.syncAssignments):
 * 1 assignment, 2 trunk, 3 waypoint, 4 cargo.
 */
public final class ActiveSyncEntityType {

    public static final int ASSIGNMENT = 1, TRUNK = 2, WAYPOINT = 3, CARGO = 4;

    private ActiveSyncEntityType() {
    }

    public static String ToString(int entityType) {
        switch (entityType) {
            case ASSIGNMENT: return "Assignment";
            case TRUNK: return "Trunk";
            case WAYPOINT: return "Waypoint";
            case CARGO: return "Cargo";
            default: return "Unknown(" + entityType + ")";
        }
    }

    /**
     * The table of the data set that holds rows of this type, or null for an unknown type.
     */
    public static DataTable ToDataTable(AssignmentDataSet ds, int entityType) {
        switch (entityType) {
            case ASSIGNMENT: return ds.getAssignmentDataTable();
            case TRUNK: return ds.getTrunkDataTable();
            case WAYPOINT: return ds.getWaypointDataTable();
            case CARGO: return ds.getCargoDataTable();
            default: return null;
        }
    }
}
