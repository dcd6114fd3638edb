package settings;

import printer.bluetooth.PrinterConnection;

/**
 * Bluetooth settings of an SM-L printer, as SyncrownSettingActivity edits them.
 */
public class ModelInfo {
    public String deviceName;
    public PrinterConnection.PrinterSecurity securityType;
    // Null means no new PIN code
    public String pinCode;

    public ModelInfo(String deviceName, PrinterConnection.PrinterSecurity securityType, String pinCode) {
        this.deviceName = deviceName;
        this.securityType = securityType;
        this.pinCode = pinCode;
    }
}
