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
    // Whether the port settings leave out ";p": the main screen's spinner has its first item chosen
    public static boolean omitPortableOption = true;
    // Whether a settings screen has written the printer, for the main screen's "complete" dialog
    public static boolean settingsUpdated;
    // Filter for the printer search, "" finds all printers
    public static String searchFilter = "";
    // Printers found while scanning
    public static List devices = new ArrayList();
    // Settings of the portable printer that WoosimSettingActivity edits
    public static settings.ConnectionState woosimSettings;
    // Whether a printer is connected
    public static boolean connected;
    // Port name of the printer whose settings are edited
    public static String portName;
    /***
     * Settings of the SM-L printer that SyncrownSettingActivity edits.
     */
    public static settings.ModelInfo syncrownSettings;
    /**
     * Printer's config values for comparing and updating.
     */
    public static PrinterConfig deviceSettings;
    // Whether a PIN code may hold letters as well as digits
    public static boolean allowAlphabetPinCode = false;
}
