/*
 * Gives the device a stable ID by reading it from a private file, falling back to the Device_ID
 * system option, and generating a new one only when both are empty. Whatever ID results is written
 * back to both stores on every call, so a value found in only one of them is copied into the
 * other.
 */
package com.lanvovel.services;

import android.content.Context;
import android.util.Log;

import com.lanvovel.core.services.IDeviceIdentification;
import com.lanvovel.dataobjects.SystemOptionDataTable;

import java.util.UUID;

public class DeviceIdentification implements IDeviceIdentification
{
    private static final String mFileName = "device_id";
    private final Context mContext;
    private DeviceIdentification(Context context)
    {
        this.mContext = context;
    }

    public static IDeviceIdentification getInstance(Context context)
    {
        return new DeviceIdentification(context);
    }

    @Override
    public String getDeviceID()
    {
        // Get Existing DeviceID if any
        String deviceID = getEstablishedDeviceId();

        // Create New DeviceID if none exists
        if(deviceID == null)
        {
            deviceID = generateNewDeviceId();
        }

        // Store established Device ID
        if (deviceID != null)
        {
            // Runs only for a non-null ID, which is null only when generation failed; in that case
            // nothing is stored and null is returned.
            setEstablishedDeviceId(deviceID);
        }

        return deviceID;
    }

    private String getEstablishedDeviceId()
    {
        final FileReader fileReader = FileReader.getInstance(mContext);
        byte[] fileBytes = fileReader.getFileBytes(mFileName);

        String establishedDeviceId = null;
        // A missing or empty file counts as no ID, as does an empty option value below.
        if (fileBytes != null && fileBytes.length > 0)
        {
            establishedDeviceId = new String(fileBytes);
            if (establishedDeviceId.equals(""))
            {
                establishedDeviceId = null;
            }
        }

        if(establishedDeviceId == null)
        {
            // Fall back to the System Option Table
            establishedDeviceId = SystemOptionDataTable
                    .getOptionValue(mContext, "Device_ID");
            if (establishedDeviceId == null || establishedDeviceId.isEmpty())
            {
                establishedDeviceId = null;
            }
        }

        return establishedDeviceId;
    }

    private void setEstablishedDeviceId(String deviceId)
    {
        try
        {
            // The file is written before the option, so if the file write throws, the option is
            // not updated either; the error is only logged.
            FileWriter.getInstance(mContext)
                    .writeToDirectory(deviceId.getBytes(), mFileName);

            SystemOptionDataTable.setOptionValue(
                    mContext,
                    "Device_ID",
                    deviceId);
        }
        catch (Exception ex)
        {
            Log.e("setEstablishedDeviceId", ex.toString());
        }
    }

    private static String generateNewDeviceId()
    {
        String deviceID = null;
        // A UUID string without its four dashes is 32 hex characters; the first 30 are kept.
        try
        {
            // Generate a 30 Character long generic ID
            deviceID = UUID.randomUUID().toString().replace("-", "").substring(0, 30);

        }
        catch (Exception ex)
        {
            Log.e("generateNewDeviceId", ex.toString());
        }

        return deviceID;
    }
}
