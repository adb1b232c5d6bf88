/*
 * Looks up this app's resources by name at run time, and returns the requested name itself when no
 * matching string resource exists.
 */
package com.privirix.android.adrouter.adadapter;

import android.content.Context;

public class ResUtil {

    public static int getResId(Context context, String itemName, String itemType) {
        return context.getResources().getIdentifier(itemName, itemType, context.getPackageName());
    }

    public static String getString(Context context, String stringName) {
        int strId = getResId(context, stringName, "string");
        // getIdentifier returns 0 when no resource matches, so an unknown key such as "foo" comes
        // back as "foo".
        if (0 == strId){
            return stringName;
        }

        String rtnStr = context.getString(strId);
        if (rtnStr != null){
            return rtnStr;
        }

        return stringName;
    }
}
