package settings;

import printer.bluetooth.PrinterConnection;

/**
 * Bluetooth settings of a portable printer, as WoosimSettingActivity edits them.
 */
public class ConnectionState {
    public String deviceName;
    public String iosPortName;
    public boolean autoConnect;
    public PrinterConnection.PrinterSecurity securityType;
    // Null means no new PIN code
    public String pinCode;

    public ConnectionState(String deviceName, String iosPortName, boolean autoConnect, PrinterConnection.PrinterSecurity securityType, String pinCode) {
        this.deviceName = deviceName;
        this.iosPortName = iosPortName;
        this.autoConnect = autoConnect;
        this.securityType = securityType;
        this.pinCode = pinCode;
    }
}
