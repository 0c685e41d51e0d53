package com.soltenix.gfkmepbnl01;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.soltenix.gfkmepbnl01";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "gfknetherlands";
    public static final String SENSIC_PID = "9290";
    public static final String CLIENT_COUNTRY = "nl";
    public static final String SENSIC_P_PARAM = "nl1";
    public static final int VERSION_CODE = 331000083;
    public static final String VERSION_NAME = "3.3.1";
    public static final boolean SENSIC_TRY_HHID_SPLIT = true;
}
