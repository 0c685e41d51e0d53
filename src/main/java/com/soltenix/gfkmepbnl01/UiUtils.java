/*
 * Static helpers: the app name from the build settings, a map from every string resource name to
 * its id read by reflection, and the person id constant and device map that the upgrade migration
 * reads.
 */
package com.soltenix.gfkmepbnl01;

import android.content.Context;

import com.wakoopa.pokey.util.Debug;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class UiUtils {
    /**
     * The person id that old installs share; their device id tells the real person id through
     * italyDeviceIdMap.
     */
    public static final String ITALY_PROBLEMATIC_PERSON_ID = "98";

    /**
     * Device id to person id for ITALY_PROBLEMATIC_PERSON_ID. Empty in this flavour
     * (CLIENT_COUNTRY "nl").
     */
    public static final Map<String, String> italyDeviceIdMap = new HashMap<>();

    /**
     * The context is ignored; the name is fixed for each build.
     */
    public static String getApplicationName(Context context) {
        return BuildSettings.name;
    }

    /**
     * Every string resource of the app, by name, for Tracker.setResourceStringList.
     */
    public static Map<String, Integer> getAllStringResources() {
        Map<String, Integer> strings = new HashMap<>();
        // getFields returns the public fields of the generated R.string class, each a static int,
        // so getInt(null) reads it without an instance.
        for (Field field : R.string.class.getFields()) {
            try {
                strings.put(field.getName(), field.getInt(null));
            } catch (IllegalAccessException e) {
                Debug.log("UiUtils", "Cannot read string resource " + field.getName());
            }
        }
        return strings;
    }
}
