/*
 * Builds CoPilot deep links: one that asks CoPilot to route to a waypoint's address, and one that
 * opens its configuration screen. Both are gated on the Use_COPILOT_INTEGRATION system option,
 * which defaults to off. The stop link's query takes the form "location name|address", with
 * characters that would break the link syntax removed from the address.
 */
package com.lanvovel.services;

import android.content.Context;

import com.lanvovel.General;
import com.lanvovel.core.services.CopilotDirectResult;
import com.lanvovel.core.services.ITrimbleService;
import com.lanvovel.dataobjects.AssignmentDataSet;

public class TrimbleService implements ITrimbleService {

    @Override
    public CopilotDirectResult directToNextWaypoint(Context context,
            AssignmentDataSet.WaypointDataTable.WaypointDataRow row) {

        if (!isEnabled(context)) {
            CopilotDirectResult result = new CopilotDirectResult();
            result.success = false;
            return result;
        }

        CopilotDirectResult result = new CopilotDirectResult();
        String copilotString;

        String query = getCoPilotMapping(row);

        if (query != null) {
            // Any non-null query contains the separating pipe, so the check below passes whenever
            // the row has an address.
            copilotString = "copilot://options?type=STOPS&query=" + query;
        } else {
            copilotString = "copilot://options?type=STOPS&query=";
        }

        // A missing row or address leaves the query empty; then success stays false and
        // copilotString is not set.
        if (!copilotString.equals("copilot://options?type=STOPS&query=")) {
            result.success = true;
            result.copilotString = copilotString;
        }

        return result;
    }

    @Override
    public String getConfigurationDeepLink(Context context) {
        if (!isEnabled(context)) {
            // Null signals that the integration is disabled; callers get the link only when the
            // option is on.
            return null;
        }

        return "copilot://options?type=CONFIG&EnableCustomButton=true&AppLaunchBundleID=fargosystems.otg";
    }

    @Override
    public boolean isEnabled(Context context) {
        return General.getSystemOptionBoolean(context, "Use_COPILOT_INTEGRATION", false);
    }

    private String getCoPilotMapping(AssignmentDataSet.WaypointDataTable.WaypointDataRow row) {
        if (row == null) {
            return null;
        }

        String address = row.getFullAddress();

        if (address == null) {
            return null;
        }

        address = SanitiseCoPilotString(address);

        String locationName = getLocationName(address);
        // For "Unit 4\nDepot Road\nTown", the name is "Depot Road" and the query becomes "Depot
        // Road|Unit 4\nDepot Road\nTown".
        return String.format("%1$s|%2$s", locationName, address);
    }

    private static String SanitiseCoPilotString(String string) {
        if (string == null) {
            return null;
        }

        // Removes &, | and =, since & and = delimit link parameters and | separates name from
        // address. The separating pipe is added only after this step.
        String result = string.replace("&", "");
        result = result.replace("|", "");
        result = result.replace("=", "");

        return result;
    }

    private static String getLocationName(String address) {
        // The second line is taken as the name; an address without a newline gives an empty name,
        // leaving the query as "|address".
        if (address.contains("\n")) {
            String[] addressComponents = address.split("\n");
            if (addressComponents.length > 1) {
                return addressComponents[1];
            }
        }

        return "";
    }
}
