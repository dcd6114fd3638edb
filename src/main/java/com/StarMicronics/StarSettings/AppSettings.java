package com.StarMicronics.StarSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Static, process-wide state with no synchronization. setSecuritySetting reads deviceSettings, so
 * it must be set before that call.
 */
public abstract class AppSettings {
    /***
     * Security mode of the printer.
     */
    public static enum SecuritySetting { SSP, PIN_Code }
    // Whether Bluetooth is enabled
    public static boolean enabled = true;
    // Whether Bluetooth discovery is running
    public static boolean discovering;
    // Filter for the printer search, "" finds all printers
    public static String searchFilter = "";
    // Printers found while scanning
    public static List devices = new ArrayList();
    // Connection status of printer.
    public static settings.ConnectionState connectionState;
    // Whether a printer is connected
    public static boolean connected;
    // Name of the device
    public static String deviceName;
    /***
     * Model details of the printer currently connecting.
     */
    public static settings.ModelInfo modelInfo;
    /**
     * Printer's config values for comparing and updating.
     */
    public static PrinterConfig deviceSettings;
    // Whether a PIN code may hold letters as well as digits
    public static boolean allowAlphabetPinCode = false;
}
