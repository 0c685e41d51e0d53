/*
 * Constants for this build: the Tracker constructors read the region, key and secret, and
 * setClientVersion reads the version.
 */
package com.soltenix.gfkmepbnl01;

import com.wakoopa.pokey.configuration.Region;

public class BuildSettings {

    public static final String name = "Digital Trends";
    public static final Region region = Region.EU;
    public static final Boolean debugUI = false;
    public static final int version = 331000083;
    public static final String key = "YOUR_TRACKER_KEY";
    public static final String secret = "YOUR_TRACKER_SECRET";
}
