/*
 * Declares the Bluetooth settings operations: opening and closing a port, storing values with
 * setters, pushing them with applySettings() or reading them back with loadSettings(), and
 * querying per-setting Availability. In BluetoothPrinter, applySettings() and loadSettings()
 * require a prior open().
 */
package printer.bluetooth;

import printer.bluetooth.PrinterConnection.Availability;
import printer.bluetooth.PrinterConnection.PrinterSecurity;

interface SettingsChannel {

    String getIosPortName();

    void setIosPortName(String iosPortName) throws PrinterException;

    Availability getIosPortNameCapability();

    void close() throws PrinterException;

    PrinterSecurity getSecurityType();

    void setSecurityType(PrinterSecurity securityType);

    Availability getSecurityTypeCapability();

    void setBluetoothDeviceName(String bluetoothDeviceName) throws PrinterException;

    /**
     * In BluetoothPrinter the setters only store values, so nothing reaches the device without
     * this call.
     */
    void applySettings()
            throws PrinterException;

    boolean isAutoConnect();

    void setAutoConnect(boolean autoConnect);

    void loadSettings()
            throws PrinterException;

    Availability getAutoConnectCapability();

    Availability getDeviceNameCapability();

    void setPinCode(String pinCode) throws PrinterException;

    String getBluetoothDeviceName();

    void open() throws PrinterException;
}
