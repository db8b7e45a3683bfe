/*
 * Maps file names to extensions and extensions to MIME types, using Android's MimeTypeMap first
 * and a static table of Office formats as a fallback. Table entries are keyed by extension with a
 * leading dot, while the public methods take and return extensions without one.
 */
package com.lanvovel;

import android.webkit.MimeTypeMap;

import java.util.Iterator;
import java.util.Vector;

public class MimeTypes {

    /**
     * Filled once by the static initializer and only read afterwards; each entry's extension
     * includes its leading dot.
     */
    private static Vector<MimeType> mMimeTypes = new Vector<>();

    /**
     * Null or blank names give "". When MimeTypeMap yields nothing, the fallback takes the text
     * from the last dot; for example "report v2.docx" gives ".docx" and then "docx", while
     * "archive" gives "".
     */
    public static String getFileExtension(String strFileName) {

        String strExtension = "";

        if (strFileName != null && !strFileName.trim().equals("")) {
            MimeTypeMap objMime = MimeTypeMap.getSingleton();
            strExtension = objMime.getFileExtensionFromUrl(strFileName);

            if (strExtension == null || strExtension.trim().equals("")) {
                int intDotIndex = strFileName.lastIndexOf(".");
                strExtension = intDotIndex >= 0 ? strFileName.substring(intDotIndex) : "";
            }

        }
        // The fallback substring contains exactly one dot, its first character, so removing dots
        // only strips that prefix.
        if (strExtension.startsWith(".")) {
            strExtension = strExtension.replace(".", "");
        }
        return strExtension;
    }

    /**
     * A null extension gives "". If MimeTypeMap has no type, the extension is given a dot and
     * matched case-sensitively against the table; for example "docx" becomes ".docx" and returns
     * the Word document type. With no match, whatever MimeTypeMap returned, possibly null, is
     * passed back.
     */
    public static String getMimeTypeByExtension(String strFileExtension) {
        String strMimeType = "";

        if (strFileExtension != null) {
            MimeTypeMap objMime = MimeTypeMap.getSingleton();
            strMimeType = objMime.getMimeTypeFromExtension(strFileExtension);

            if (strMimeType == null || strMimeType.trim().equals("")) {
                if (!strFileExtension.startsWith(".")) {
                    strFileExtension = "." + strFileExtension;
                }
                Iterator<MimeType> objIterMimeTypes = mMimeTypes.iterator();
                while (objIterMimeTypes.hasNext()) {
                    MimeType objMimeType = objIterMimeTypes.next();
                    // The loop does not stop at a match, so a later entry would win. Every table
                    // extension is distinct, however, so at most one matches.
                    if (objMimeType.getExtension().equals(strFileExtension)) {
                        strMimeType = objMimeType.getMimeType();
                    }
                }

            }
        }

        return strMimeType;
    }

    static {
        // Fallback entries for Word, Excel and PowerPoint extensions, each key written with its
        // leading dot to match the lookup.
        mMimeTypes.add(new MimeType(".doc", "application/msword"));
        mMimeTypes.add(new MimeType(".dot", "application/msword"));
        mMimeTypes.add(new MimeType(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        mMimeTypes.add(new MimeType(".dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template"));
        mMimeTypes.add(new MimeType(".docm", "application/vnd.ms-word.document.macroEnabled.12"));
        mMimeTypes.add(new MimeType(".dotm", "application/vnd.ms-word.template.macroEnabled.12"));

        mMimeTypes.add(new MimeType(".xls", "application/vnd.ms-excel"));
        mMimeTypes.add(new MimeType(".xlt", "application/vnd.ms-excel"));
        mMimeTypes.add(new MimeType(".xla", "application/vnd.ms-excel"));
        mMimeTypes.add(new MimeType(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        mMimeTypes.add(new MimeType(".xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template"));
        mMimeTypes.add(new MimeType(".xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12"));
        mMimeTypes.add(new MimeType(".xltm", "application/vnd.ms-excel.template.macroEnabled.12"));
        mMimeTypes.add(new MimeType(".xlam", "application/vnd.ms-excel.addin.macroEnabled.12"));
        mMimeTypes.add(new MimeType(".xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12"));

        mMimeTypes.add(new MimeType(".ppt", "application/vnd.ms-powerpoint"));
        mMimeTypes.add(new MimeType(".pot", "application/vnd.ms-powerpoint"));
        mMimeTypes.add(new MimeType(".pps", "application/vnd.ms-powerpoint"));
        mMimeTypes.add(new MimeType(".ppa", "application/vnd.ms-powerpoint"));
        mMimeTypes.add(new MimeType(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"));
        mMimeTypes.add(new MimeType(".potx", "application/vnd.openxmlformats-officedocument.presentationml.template"));
        mMimeTypes.add(new MimeType(".ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow"));
        mMimeTypes.add(new MimeType(".ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12"));
        mMimeTypes.add(new MimeType(".pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12"));
        mMimeTypes.add(new MimeType(".potm", "application/vnd.ms-powerpoint.template.macroEnabled.12"));
        mMimeTypes.add(new MimeType(".ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12"));

    }

    /**
     * A fixed pair of extension and MIME type, set only through the constructor.
     */
    public static class MimeType {

        private String mstrExtension = "";
        private String mstrMimeType = "";

        public MimeType(String strExtension, String strMimeType) {
            mstrExtension = strExtension;
            mstrMimeType = strMimeType;
        }

        public String getExtension() {
            return mstrExtension;
        }

        public String getMimeType() {
            return mstrMimeType;
        }
    }

}
