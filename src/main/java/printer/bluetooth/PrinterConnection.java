/*
 * Picks one SettingsChannel by device type in the constructor and forwards every call to it, with
 * no state of its own. A caller opens the connection, loads the printer's settings, changes them
 * through the setters, stores them and closes it, as SyncrownSettingActivity does. Each failure
 * arrives as a PrinterException from the channel.
 */
package printer.bluetooth;

/**
 * Reads and writes a printer's Bluetooth settings. The work is done by the SettingsChannel for
 * the device type: BluetoothPrinter, with AT commands, for desktop printers, and
 * PortableSettingsChannel for portable printers.
 */
public class PrinterConnection {

    public enum DeviceType { StarDeviceTypeDesktopPrinter, StarDeviceTypePortablePrinter }

    public enum PrinterSecurity { SSP, SSP_NUMERIC_COMPARISON, PINCODE, DISABLE }

    public enum Availability { SUPPORT, NOSUPPORT }

    /**
     * Final and set only in the constructor, so one PrinterConnection always talks through the
     * same channel.
     */
    private final SettingsChannel connection;

    /**
     * Only the portable type selects PortableSettingsChannel; every other DeviceType, desktop
     * included, goes to BluetoothPrinter, which also receives the type.
     */
    public PrinterConnection(String portName, String portSettings, int timeoutMillis, DeviceType deviceType) throws PrinterException {
        if (deviceType == DeviceType.StarDeviceTypePortablePrinter) {
            connection = new PortableSettingsChannel(portName, portSettings, timeoutMillis);
        } else {
            connection = new BluetoothPrinter(portName, portSettings, timeoutMillis, deviceType);
        }
    }

    public void open() throws PrinterException {
        connection.open();
    }

    public void loadSettings() throws PrinterException {
        connection.loadSettings();
    }

    /**
     * Named storeSettings here but calls the channel's applySettings, which writes the held values
     * to the printer; BluetoothPrinter needs open to have succeeded first.
     */
    public void storeSettings() throws PrinterException {
        connection.applySettings();
    }

    public void close() throws PrinterException {
        connection.close();
    }

    public String getDeviceName() {
        return connection.getBluetoothDeviceName();
    }

    public void setDeviceName(String deviceName) throws PrinterException {
        connection.setBluetoothDeviceName(deviceName);
    }

    public String getIosPortName() {
        return connection.getIosPortName();
    }

    public void setIosPortName(String iosPortName) throws PrinterException {
        connection.setIosPortName(iosPortName);
    }

    public boolean isAutoConnect() {
        return connection.isAutoConnect();
    }

    public void setAutoConnect(boolean autoConnect) {
        connection.setAutoConnect(autoConnect);
    }

    public PrinterSecurity getSecurityType() {
        return connection.getSecurityType();
    }

    public void setSecurityType(PrinterSecurity securityType) {
        connection.setSecurityType(securityType);
    }

    public void setPinCode(String pinCode) throws PrinterException {
        connection.setPinCode(pinCode);
    }

    /**
     * Each capability getter reports SUPPORT or NOSUPPORT straight from the channel, so the answer
     * depends on which channel the device type chose.
     */
    public Availability getDeviceNameCapability() {
        return connection.getDeviceNameCapability();
    }

    public Availability getIosPortNameCapability() {
        return connection.getIosPortNameCapability();
    }

    public Availability getSecurityTypeCapability() {
        return connection.getSecurityTypeCapability();
    }

    public Availability getAutoConnectCapability() {
        return connection.getAutoConnectCapability();
    }
}
