package printer.bluetooth;

import printer.bluetooth.PrinterConnection.Availability;
import printer.bluetooth.PrinterConnection.PrinterSecurity;

interface PrinterConnection2 {

    String getIosPortName();

    void setIosPortName(String iosPortName) throws PrinterException;

    Availability getPinlessSupport();

    void close() throws PrinterException;

    PrinterSecurity getSecurityType();

    void setSecurityType(PrinterSecurity securityType);

    Availability getPincodeSupport();

    void setBluetoothDeviceName(String bluetoothDeviceName) throws PrinterException;

    /**
     * BluetoothPrinter throws unless open() has succeeded, and writes the stored values to the
     * device.
     */
    void applySettings()
            throws PrinterException;

    boolean isAutoConnect();

    void setAutoConnect(boolean autoConnect);

    /**
     * Replaces the stored values with those read from the device; BluetoothPrinter also requires
     * an opened port.
     */
    void loadSettings()
            throws PrinterException;

    Availability getSspSupport();

    Availability getSecureConnectionSupport();

    void setPinCode(String pinCode) throws PrinterException;

    String getBluetoothDeviceName();

    void open() throws PrinterException;
}
