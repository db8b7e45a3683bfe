/*
 * Stores GPS fixes (latitude, longitude, speed, direction and a timestamp string) in t_GPS, reads
 * back the ten latest, and turns each row into a "~"-terminated payload with coordinates in
 * degrees, minutes and seconds. Each update through this table also refreshes Global.lastRowCount
 * with the table's record count.
 */
package com.lanvovel.dataobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvovel.Global;

import java.util.Date;

public class GPSDataTable extends DataTable<GPSDataTable.GPSDataRow> {

    // SQL
    private static final String SELECT_COMMAND_MOST_RECENT = "SELECT * " +
                                                            "FROM t_GPS " +
                                                            "ORDER BY DateTime_tx DESC " +
                                                            "LIMIT 10";

    public GPSDataTable(Context pContext) {
        super(pContext, GPSDataRow.class);
    }

    @Override
    public void setTableName(){
        setTableName("GPS");
    }

    @Override
    public void populateDataRowByREST(String[] parrValues){

        // Do nothing
    }

    @Override
    public void populateDataRow(GPSDataRow pdrDataRow, Cursor pcurRow){

        pdrDataRow.setID(pcurRow.getInt(pcurRow.getColumnIndex("_id")));
        pdrDataRow.setDateTime(pcurRow.getString(pcurRow.getColumnIndex("DateTime_tx")));
        pdrDataRow.setDirection(pcurRow.getFloat(pcurRow.getColumnIndex("Direction_dc")));
        pdrDataRow.setLongitude(pcurRow.getDouble(pcurRow.getColumnIndex("Longitude_dc")));
        pdrDataRow.setLatitude(pcurRow.getDouble(pcurRow.getColumnIndex("Latitude_dc")));
        pdrDataRow.setSpeed(pcurRow.getFloat(pcurRow.getColumnIndex("Speed_dc")));
    }

    @Override
    public void populateContentValues(ContentValues pContentValues, GPSDataRow pdrDataRow){

        pContentValues.put("Latitude_dc", pdrDataRow.getLatitude());
        pContentValues.put("Longitude_dc", pdrDataRow.getLongitude());
        pContentValues.put("Speed_dc", pdrDataRow.getSpeed());
        pContentValues.put("Direction_dc", pdrDataRow.getDirection());
        pContentValues.put("DateTime_tx", pdrDataRow.getDateTime());
    }

    public void fillByMostRecent(){

        fill(SELECT_COMMAND_MOST_RECENT);
    }

    @Override
    public boolean update(SQLiteDatabase pdb){

        // The count is taken only after the base update returns, so it reflects the rows as they
        // stand after the update; the base result is returned unchanged.
        boolean lblnReturnValue = super.update(pdb);

        // Update the last row count
        Global.lastRowCount = retrieveRecordCount();

        return lblnReturnValue;
    }

    public static class GPSDataRow extends DataRow{

        // Member variables
        private double mdblLatitude;
        private double mdblLongitude;
        private float msngSpeed;
        private float msngDirection;
        private String mstrDateTime;

        /**
         * Leaves every field at its default, with a null timestamp, until set.
         */
        public GPSDataRow (){}

        public GPSDataRow(double pdblLatitude, double pdblLongitude, float psngSpeed, float psngDirection){

            mdblLatitude = pdblLatitude;
            mdblLongitude = pdblLongitude;
            msngSpeed = psngSpeed;
            msngDirection = psngDirection;
            // The row is stamped with the current time, formatted by myDateFormat, at the moment
            // it is constructed.
            mstrDateTime = myDateFormat.format(new Date());
        }

        // public getters
        public double getLatitude(){ return mdblLatitude; }
        public double getLongitude(){ return mdblLongitude; }
        public float getSpeed(){ return msngSpeed; }
        public float getDirection(){ return msngDirection; }
        public String getDateTime(){ return mstrDateTime; }

        // public setters
        public void setLatitude(double pdblValue) { mdblLatitude = pdblValue; }
        public void setLongitude(double pdblValue) { mdblLongitude = pdblValue; }
        public void setSpeed(float psngValue) { msngSpeed = psngValue; }
        public void setDirection(float psngValue) { msngDirection = psngValue; }
        public void setDateTime(String pstrValue){ mstrDateTime = pstrValue;}

        public String getRESTPayloadString(){

            StringBuilder lstrSb = new StringBuilder();

            // Colons, hyphens and spaces are stripped from the timestamp, as in the expense claim
            // payload.
            String lstrDateTime = mstrDateTime.replace(":", "").replace("-", "").replace(" ", "");
            String lstrLatitude = convertDoubleToDegreesMinutesSeconds(mdblLatitude, true);
            String lstrLongitude = convertDoubleToDegreesMinutesSeconds(mdblLongitude, false);

            lstrSb.append(lstrDateTime);
            lstrSb.append("|");
            lstrSb.append(lstrLatitude);
            lstrSb.append("|");
            lstrSb.append(lstrLongitude);
            lstrSb.append("|");
            lstrSb.append(Float.valueOf(msngSpeed).toString());
            lstrSb.append("|");
            lstrSb.append(Float.valueOf(msngDirection).toString());
            // Unlike the claim and expense payloads, each GPS payload ends with "~".
            lstrSb.append("~");

            return lstrSb.toString();
        }

        /**
         * Picks the hemisphere letter from the sign, then truncates rather than rounds at each
         * step. Latitude -33.8688 gives S, 33 degrees, 0.8688 × 60 = 52.128 so 52 minutes, 0.128 ×
         * 60 = 7.68 so 7 seconds: "33'52'7S". Longitude -151.2093 gives "151'12'33W", and 0.0
         * gives "0'0'0N" or "0'0'0E".
         */
        private String convertDoubleToDegreesMinutesSeconds(Double pdblValue, boolean pblnLatitude){

            String lstrIndicator = "";
            Double ldblTemp = 0.0;

            // Check if it is latitude
            if (pblnLatitude){

                // Zero counts as positive, so it gets N here and E for longitude.
                if (pdblValue < 0.0){

                    lstrIndicator = "S";
                }
                else
                {
                    lstrIndicator = "N";
                }
            }
            else
            {
                // Must be longitude
                if (pdblValue < 0.0){

                    lstrIndicator = "W";
                }
                else
                {
                    lstrIndicator = "E";
                }
            }

            // ABS the value
            pdblValue = Math.abs(pdblValue);

            // Get the degrees (whole part)
            Integer lintDegrees = pdblValue.intValue();

            // Get the decimal value
            ldblTemp = (pdblValue - lintDegrees.intValue()) * 60;

            // Get the minutes (whole part)
            Integer lintMinutes = ldblTemp.intValue();

            // Calculate the seconds
            ldblTemp = (ldblTemp - lintMinutes.intValue()) * 60;
            Integer lintSeconds = ldblTemp.intValue();

            // Return the conversion
            return lintDegrees.toString() + "'" + Integer.valueOf(lintMinutes).toString() + "'" + lintSeconds.toString() + lstrIndicator;
        }
    }
}
