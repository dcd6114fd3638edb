package com.StarMicronics.StarSettings;

/***
 * Class to handle settings.
 */
public class PrinterConfig {
    /***
     * Device name.
     */
    public String deviceName;
    /***
     * iAP name.
     */
    public String iapName;
    /***
     * Whether Enable or Disable auto reconnect.
     */
    public boolean autoConnectEnable;
    /***
     * There are two kinds of security : PIN Code and SSP.
     */
    public AppSettings.SecuritySetting securitySetting;
    /***
     * PIN code.
     */
    public String pinCode;
    /***
     * Module of the printer.
     */
    public String moduleType;

    /***
     * Constructor
     * Initializes all vars.
     */
    public PrinterConfig(String deviceName, String iapName, boolean autoConnectEnable, AppSettings.SecuritySetting securitySetting, String pinCode, String moduleType) {
        // Values are stored as given and none of them is checked.
        this.deviceName = deviceName;
        this.iapName = iapName;
        this.autoConnectEnable = autoConnectEnable;
        this.securitySetting = securitySetting;
        this.pinCode = pinCode;
        this.moduleType = moduleType;
    }

    /***
     * Converts object to string.
     */
    @Override
public String toString() {
    // A null securitySetting prints as PIN Code, and a null pinCode prints as (null). Every other
    // field is formatted with %s, so null shows as "null".
    StringBuilder builder = new StringBuilder();

    builder.append(String.format("deviceName : %s\n", deviceName));
    builder.append(String.format("iAPname : %s\n", iapName));
    builder.append(String.format("autoConnectEnable = %s\n", autoConnectEnable ? "true" : "false"));
    builder.append(String.format("securitySetting : %s\n", securitySetting == AppSettings.SecuritySetting.SSP ? "SSP" : "PIN Code"));
    builder.append(String.format("pinCode = %s\n", pinCode == null ? "(null)" : pinCode));
    builder.append(String.format("module type : %s\n", moduleType));

    
    return builder.toString();
}
    }
