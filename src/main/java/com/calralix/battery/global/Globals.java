/*
 * Constants shared across the app: FTP connection settings, update folder paths, a preference file
 * name, request and result codes, intent keys, storage paths and OEM identifiers. Each folder path
 * is built by appending a subfolder to the base folder, and each test folder nests a "test"
 * subfolder inside its release folder.
 */
package com.calralix.battery.global;

import android.os.Environment;

public interface Globals {
    /**
     * Fields of an interface are implicitly public, static and final, so every constant here is a
     * compile-time or class-initialization constant, whatever modifiers are written.
     */
    public final String FTP_ADDRESS = "ftp.updates.example";
    public final String FTP_ID = "anonymous";
    public final String FTP_PW = "";
    public final int FTP_PORT = 13246;
    public final String FTP_FOLDER_APP_VERSION = "/Battery";

    /**
     * Release folders end with a slash, for example "/Battery/GNET_Ver1.5/", while the matching
     * test folders on the next lines end without one, so a caller appending a file name must add
     * its own separator for test paths.
     */
    public final String FTP_FOLDER_APP_VERSION_1_5 = FTP_FOLDER_APP_VERSION + "/GNET_Ver1.5/";
    public final String FTP_FOLDER_APP_VERSION_2_0 = FTP_FOLDER_APP_VERSION + "/GNET_Ver2.0/";
    public final String FTP_FOLDER_APP_VERSION_TEST = FTP_FOLDER_APP_VERSION + "/test";

    public final String FTP_FOLDER_APP_VERSION_1_5_TEST = FTP_FOLDER_APP_VERSION + "/GNET_Ver1.5/test";
    public final String FTP_FOLDER_APP_VERSION_2_0_TEST = FTP_FOLDER_APP_VERSION + "/GNET_Ver2.0/test";

    public final String FTP_FOLDER_APP_VERSION_IROAD = FTP_FOLDER_APP_VERSION + "/IROAD/";
    public final String FTP_FOLDER_APP_VERSION_TEST_IROAD = FTP_FOLDER_APP_VERSION + "/IROAD/test";


    public final String FTP_FOLDER_APP_VERSION_IROAD_1_5 = FTP_FOLDER_APP_VERSION + "/IROAD_Ver1.5/";
    public final String FTP_FOLDER_APP_VERSION_IROAD_2_0 = FTP_FOLDER_APP_VERSION + "/IROAD_Ver2.0/";

    public final String FTP_FOLDER_APP_VERSION_IROAD_1_5_TEST = FTP_FOLDER_APP_VERSION + "/IROAD_Ver1.5/test";
    public final String FTP_FOLDER_APP_VERSION_IROAD_2_0_TEST = FTP_FOLDER_APP_VERSION + "/IROAD_Ver2.0/test";

    public final String FTP_FOLDER_APP_VERSION_2_0_A = FTP_FOLDER_APP_VERSION + "/GNET_Ver2.0_A/";
    public final String FTP_FOLDER_APP_VERSION_2_0_A_TEST = FTP_FOLDER_APP_VERSION + "/GNET_Ver2.0_A/test";

    public final String PREFRERENCE_NAME = "ServicePref";
    public final String VERSION_TEXT = "version.txt";
    public final int BATTERY_RESULT = 1010;
    public final int SETTING_RESULT = 5050;
    public final int SETTING_CHECK = 5060;
    public final String BATTERY_INTETNT = "BATTERY";
    public final String SETTING_INTENT = "SETTINGS";
    public final String BUILD_DATE = "20170914";
    /**
     * Evaluated once when the interface is first initialized, from the external storage root, so
     * the value is whatever that root was at that moment, for example "<root>/GPACK/".
     */
    public static final String APP_PATH_GNET = Environment.getExternalStorageDirectory().getPath() + "/GPACK/";
    public static final String APP_PATH_IROAD
            = Environment.getExternalStorageDirectory().getPath() + "/IROAD POWER PACK/";

    /**
     * Compared against DataManager.getOemID() by the device list; OEM_IROAD selects the IPP device
     * names, and any other value, including OEM_GNET, selects the GB and GPACK names.
     */
    public static final int OEM_GNET = 0;
    public static final int OEM_IROAD = 1;
}
