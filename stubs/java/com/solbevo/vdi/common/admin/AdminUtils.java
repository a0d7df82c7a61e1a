package com.solbevo.vdi.common.admin;

/**
 * Stand-in for the Connection Server's AdminUtils, which InstallerUtils looks up by reflection.
 * getAppdataLocation() answers the system property appdata.location, and throws when it is unset,
 * as off a Connection Server, so that the portal runs standalone. A test source: never in the war.
 */
public class AdminUtils {

    public static String getAppdataLocation() {
        String location = System.getProperty("appdata.location");
        if (location == null) {
            throw new IllegalStateException("appdata.location is not set: not a Connection Server");
        }
        return location;
    }
}
