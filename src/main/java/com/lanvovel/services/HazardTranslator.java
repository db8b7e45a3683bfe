/*
 * Localises the field labels inside a hazard description. For each listed string resource, it
 * finds the English text in the input and swaps in the same resource's text in the app's current
 * locale. An English-locale Resources object is built once per call from a copy of the context
 * configuration. The replacements then run in the listed order, each on the result of the previous
 * one.
 */
package com.lanvovel.services;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanvovel.core.services.IHazardTranslator;

import fargosystems.otg.R;

import java.util.Locale;

public class HazardTranslator implements IHazardTranslator{

    private Context context;

    public HazardTranslator(Context context){
        this.context = context;
    }

    /**
     * Convenience entry that builds a one-off translator for a single string.
     */
    public static String translate(Context context, String s) {
        HazardTranslator translator = new HazardTranslator(context);
        return translator.translate(s);
    }

    @Override
    public String translate(String s) {
        if (s == null) {
            return "";
        }

        Resources engResource = getLocalizedResources(context, Locale.ENGLISH);
        Resources appResource = context.getResources();
        for (int id : getResourceIDsToReplace()){
            s = replace(s, engResource, appResource, id);
        }

        return s;
    }

    private static int[] getResourceIDsToReplace(){
        return new int[] {
            R.string.UN_Number,
            R.string.Proper_Shipping_Name,
            R.string.Classes,
            R.string.Outer_Packages,
            R.string.Outer_Package_Type,
            R.string.Inner_Packages,
            R.string.Inner_Package_Type,
            R.string.Net_Weight,
            R.string.Gross_Weight,
            R.string.Packing_Group,
            R.string.Emergency_Contact,
            R.string.Tunnel_Code
        };
    }

    private static String replace(String s, Resources engResource,
                                  Resources appResource, int resourceID){
        // The guards return an empty string, not the input; translate never passes a null string
        // here.
        if (s == null || engResource == null || appResource == null || resourceID == 0){
            return "";
        }
        try {
            // A resource that fails to load is skipped, so one missing label leaves the remaining
            // replacements intact.
            String findString = engResource.getString(resourceID);
            String replaceString = appResource.getString(resourceID);
            s = s.replace(findString, replaceString);
        } catch (Exception ex) {
            // Ignore resources that can't be loaded
        }

        return s;
    }

    private static Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copies the configuration so that setting English affects only the new context, not the
        // caller's resources.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

}
