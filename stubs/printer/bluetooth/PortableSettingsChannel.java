/*
 * Settings live in fields between calls. open must come first, since loadSettings and
 * applySettings throw PrinterException while no port is held. loadSettings copies the plugged
 * printer's map into the fields, the setters change only the fields, and applySettings writes them
 * back. It keeps whatever follows the quoted name in ADIPS and writes AGFP only when a PIN was
 * set. close releases the port and sets it to null.
 */
package printer.bluetooth;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import printer.bluetooth.PrinterConnection.Availability;
import printer.bluetooth.PrinterConnection.PrinterSecurity;

/**
 * Stand-in for the printer maker's settings code for portable printers, which can't be had here.
 * Through the port it reads and writes the name, iOS port name, auto connect, security and PIN of
 * the SimulatedPrinter behind it, straight in the printer's settings.
 */
class PortableSettingsChannel implements SettingsChannel {
    /**
     * The printer's security code for each PrinterSecurity, in the enum's order.
     */
    private static final List<String> SECURITY_CODES = Arrays.asList("4", "5", "2", "1");

    private final String portName;
    private final String portSettings;
    private final int timeoutMillis;
    private PrinterPort port = null;
    private String deviceName = null;
    private String iosPortName = null;
    private boolean autoConnect = false;
    private PrinterSecurity securityType = PrinterSecurity.SSP;
    private String pinCode = null;

    PortableSettingsChannel(String portName, String portSettings, int timeoutMillis) {
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeoutMillis = timeoutMillis;
    }

    private Map<String, String> printerSettings() throws PrinterException {
        if (port == null)
            throw new PrinterException("Do not open a port.");
        return port.printer().settings;
    }

    private static String unquote(String value) {
        return value.substring(1, value.indexOf('"', 1));
    }

    @Override
    public void open() throws PrinterException {
        port = PrinterPort.getPort(portName, portSettings, timeoutMillis);
    }

    @Override
    public void loadSettings() throws PrinterException {
        Map<String, String> settings = printerSettings();
        deviceName = unquote(settings.get("AGLN"));
        iosPortName = unquote(settings.get("ADIPS"));
        autoConnect = settings.get("ADDCP").equals("0") && settings.get("ADNRP").equals("1");
        securityType = PrinterSecurity.values()[SECURITY_CODES.indexOf(settings.get("AGSM"))];
    }

    @Override
    public void applySettings() throws PrinterException {
        Map<String, String> settings = printerSettings();
        String iosPortFields = settings.get("ADIPS");
        settings.put("AGLN", "\"" + deviceName + "\"");
        settings.put("ADIPS", "\"" + iosPortName + "\"" + iosPortFields.substring(iosPortFields.indexOf('"', 1) + 1));
        settings.put("ADDCP", autoConnect ? "0" : "255");
        settings.put("ADNRP", autoConnect ? "1" : "0");
        settings.put("AGSM", SECURITY_CODES.get(securityType.ordinal()));
        if (pinCode != null)
            settings.put("AGFP", "\"" + pinCode + "\"");
    }

    @Override
    public void close() throws PrinterException {
        PrinterPort.releasePort(port);
        port = null;
    }

    @Override
    public String getBluetoothDeviceName() {
        return deviceName;
    }

    @Override
    public void setBluetoothDeviceName(String bluetoothDeviceName) {
        this.deviceName = bluetoothDeviceName;
    }

    @Override
    public String getIosPortName() {
        return iosPortName;
    }

    @Override
    public void setIosPortName(String iosPortName) {
        this.iosPortName = iosPortName;
    }

    @Override
    public boolean isAutoConnect() {
        return autoConnect;
    }

    @Override
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    @Override
    public PrinterSecurity getSecurityType() {
        return securityType;
    }

    @Override
    public void setSecurityType(PrinterSecurity securityType) {
        this.securityType = securityType;
    }

    @Override
    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    @Override
    public Availability getIosPortNameCapability() {
        return Availability.SUPPORT;
    }

    @Override
    public Availability getSecurityTypeCapability() {
        return Availability.SUPPORT;
    }

    @Override
    public Availability getAutoConnectCapability() {
        return Availability.SUPPORT;
    }

    @Override
    public Availability getDeviceNameCapability() {
        return Availability.SUPPORT;
    }
}
