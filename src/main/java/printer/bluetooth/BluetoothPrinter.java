/*
 * Configures a printer's Bluetooth module over a port by sending text AT commands and polling for
 * replies. open() obtains the port and sends a wake-up sequence. The setters only validate and
 * store values in fields. applySettings() writes the stored values to the module in a fixed order,
 * while loadSettings() queries the module and overwrites the same fields. Every command waits in
 * readResponse() until an OK or ERROR line arrives or the timeout passes. close() sends one last
 * command and releases the port, and applySettings() and loadSettings() refuse to run unless
 * open() has succeeded.
 */
package printer.bluetooth;

import android.os.SystemClock;

import printer.bluetooth.PrinterConnection.Availability;
import printer.bluetooth.PrinterConnection.DeviceType;
import printer.bluetooth.PrinterConnection.PrinterSecurity;

class BluetoothPrinter implements SettingsChannel {
    /**
     * The port name and settings given to the constructor, which open() passes to the port.
     */
    private String portAddress;
    private String portSetting;
    /**
     * Set by open() and cleared by close() or a failed open. Every command method writes to and
     * reads from it, so each one needs a successful open() first.
     */
    private PrinterPort port = null;
    /**
     * Wait in milliseconds for each reply, used by readResponse() and passed to the port. The
     * constructor always overwrites this ten-second default.
     */
    private int timeoutMillis = 10 * 1000;
    private String bluetoothDeviceName = null;
    private String iosPortName = null;
    /**
     * Stored by setPinCode() and written only when non-null. loadSettings() never reads it back
     * from the module.
     */
    private String pinCode = null;
    private boolean open = false;
    private boolean autoConnect = false;
    /**
     * Written to the module last by applySettings(): true sends AGPM value 2, false sends value 1.
     */
    private boolean powerSavingEnabled = true;
    private boolean discoverable = true;
    private boolean pairable = true;
    private PrinterSecurity securityType = PrinterSecurity.SSP;
    private DeviceType deviceType = DeviceType.StarDeviceTypeDesktopPrinter;

    /**
     * Field initializers run in declaration order, so each capability below copies the one already
     * set above it. Every field in this chain except unsupportedLevel resolves to SUPPORT.
     */
    private Availability defaultSupport = Availability.SUPPORT;
    private Availability deviceNameCapability = defaultSupport;
    private Availability iosPortNameCapability = deviceNameCapability;
    private Availability unsupportedLevel = Availability.NOSUPPORT;
    private Availability autoConnectCapability = iosPortNameCapability;
    private Availability securityTypeCapability = autoConnectCapability;
    private Availability legacySupport = securityTypeCapability;
    private Availability bredrSupport = legacySupport;
    private Availability leSupport = bredrSupport;


    public boolean isOpen() {
        return open;
    }

    @Override
    public String getIosPortName() {
        return iosPortName;
    }

    @Override
    public void setIosPortName(String iosPortName) throws PrinterException {
        // Null clears the stored name, so applySettings() leaves the module's current value
        // untouched.
        if (iosPortName == null) {
            this.iosPortName = null;
            return;
        }

        // Length is counted in Java chars, 1 to 16 inclusive. The regex then allows only ASCII
        // letters, digits, space and the listed punctuation, which has no double quote.
        if (iosPortName.length() < 1 || iosPortName.length() > 16)
            throw new PrinterException("Invalid iOS port name length. length = " + iosPortName.length());

        if (!iosPortName.matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$"))
            throw new PrinterException("Invalid iOS port name characters.");

        this.iosPortName = iosPortName;
    }

    @Override
    public Availability getIosPortNameCapability() {
        return this.iosPortNameCapability;
    }

    @Override
    public void close() throws PrinterException {
        // The finally block releases the port and resets state even when the final command fails
        // or times out, so a later open() starts from scratch.
        try {
            disconnect();
        } finally {
            PrinterPort.releasePort(port);
            this.port = null;
            this.open = false;
        }
    }

    @Override
    public PrinterSecurity getSecurityType() {
        return this.securityType;
    }

    @Override
    public void setSecurityType(PrinterSecurity securityType) {
        // SSP and PINCODE force power saving back on, so the next applySettings() writes AGPM
        // value 2. DISABLE keeps whatever was set or loaded. A null argument throws
        // NullPointerException at the switch.
        switch (securityType) {
            case SSP:
                this.powerSavingEnabled = true;
                break;
            case PINCODE:
                this.powerSavingEnabled = true;
                break;
            case DISABLE:
                break;
            default:
                break;
        }
        this.securityType = securityType;
    }

    @Override
    public Availability getSecurityTypeCapability() {
        return this.securityTypeCapability;
    }

    @Override
    public void setBluetoothDeviceName(String deviceName) throws PrinterException {
        // Same rules as setIosPortName: null clears the value, otherwise the name must be 1 to 16
        // chars from the same character set.
        if (deviceName == null) {
            this.bluetoothDeviceName = null;
            return;
        }

        if (deviceName.length() < 1 || deviceName.length() > 16)
            throw new PrinterException("Invalid bluetooth device name length. length = " + deviceName.length());

        if (!deviceName.matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$"))
            throw new PrinterException("Invalid bluetooth device name characters.");

        this.bluetoothDeviceName = deviceName;
    }

    /**
     * Only checks the arguments and stores them; no port is obtained until open(). A null portName
     * throws NullPointerException at startsWith.
     */
    BluetoothPrinter(String portName, String portSettings, int ioTimeoutMillis, DeviceType deviceType) throws PrinterException {
        if (deviceType == DeviceType.StarDeviceTypePortablePrinter)
            throw new PrinterException("The portable printer is not supported.");

        if (!portName.startsWith("BT:"))
            throw new PrinterException("This fuction is available form the bluetooth interface.");

        this.portAddress = portName;
        this.portSetting = portSettings;
        this.timeoutMillis = ioTimeoutMillis;
        this.deviceType = deviceType;
    }

    @Override
    public void applySettings() throws PrinterException {
        if (!isOpen())
            throw new PrinterException("Do not open a port.");

        // This check comes before any write, so a rejected security type sends nothing to the
        // module.
        if (securityType == PrinterSecurity.SSP_NUMERIC_COMPARISON)
            throw new PrinterException("Invalid StarBluetoothSecurity parameter.");

        // Names are written before the autoConnect/PINCODE check below, so that exception can
        // leave a new name already stored on the module.
        if (this.bluetoothDeviceName != null)
            applyBluetoothName(this.bluetoothDeviceName);

        if (this.iosPortName != null) {
            applyIosPortName(this.iosPortName);
        }

        boolean requireConnectionPolicy = this.autoConnect;
        if (requireConnectionPolicy && this.securityType == PrinterSecurity.PINCODE)
            throw new PrinterException("When securityType is PINCODE, autoConnect can not set \"true\".");

        // The connection policy goes before the security type. With PINCODE, autoConnect must be
        // false, so the off policy is sent once here and again after the security change.
        applyConnectionPolicy(requireConnectionPolicy);
        applySecurityType(this.securityType);

        if (this.securityType == PrinterSecurity.PINCODE)
            applyConnectionPolicy(false);

        // A null pinCode leaves the module's pin unchanged.
        if (this.pinCode != null)
            applyPinCode(this.pinCode);


        // Power mode is written last, after the security type, whose setter may have forced
        // powerSavingEnabled to true.
        applyPowerMode();
    }

    @Override
    public boolean isAutoConnect() {
        return this.autoConnect;
    }

    @Override
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    @Override
    public void loadSettings() throws PrinterException {
        if (!isOpen())
            throw new PrinterException("Do not open a port.");

        // Fields are overwritten one at a time, so a failure partway leaves the earlier fields
        // updated from the module and the later ones as they were.
        this.bluetoothDeviceName = readBluetoothDeviceName();
        this.iosPortName = readIosPortName();
        this.autoConnect = isConnectionPolicyEnabled();
        // readSecurityType() returns null for an unrecognised code, so securityType can become
        // null here.
        this.securityType = readSecurityType();
        this.powerSavingEnabled = isPowerSavingEnabled();
    }

    @Override
    public Availability getAutoConnectCapability() {
        return this.autoConnectCapability;
    }

    @Override
    public Availability getDeviceNameCapability() {
        return this.deviceNameCapability;
    }

    @Override
    public void setPinCode(String pinCode) throws PrinterException {
        // Null clears the stored pin. Otherwise the pin must be 4 to 16 ASCII letters or digits.
        if (pinCode == null) {
            this.pinCode = null;
            return;
        }

        if (pinCode.length() < 4 || pinCode.length() > 16)
            throw new PrinterException("Invalid pincode characters length. length = " + pinCode.length());

        if (!pinCode.matches("^[0-9a-zA-Z]+$"))
            throw new PrinterException("Invalid pincode characters.");

        this.pinCode = pinCode;
    }

    @Override
    public String getBluetoothDeviceName() {
        return this.bluetoothDeviceName;
    }

    @Override
    public void open() throws PrinterException {
        // A second call while the port is open does nothing.
        if (isOpen())
            return;
        try {
            openPort(portAddress, portSetting);
            initializePrinter();
            this.open = true;
        } catch (PrinterException e) {
            PrinterPort.releasePort(port);
            this.port = null;
            this.open = false;
            throw e;
        }
    }

    private String readBluetoothDeviceName()
            throws PrinterException {
        byte[] params = "AT*AGLN?\r".getBytes();
        this.port.writePort(params, 0, params.length);

        String text = null;
        int startTag = 0;
        int endTag = 0;

        String readData = readResponse("*AGLN:", 0, this.timeoutMillis);

        text = readData;

        // Takes the text between the first two double quotes of the reply; for example, a reply
        // starting *AGLN:"ABC" yields ABC.
        startTag = text.indexOf("\"");
        text = text.substring(startTag + 1);
        endTag = text.indexOf("\"");
        text = text.substring(0, endTag);

        return text;
    }

    private boolean isPowerSavingEnabled() throws PrinterException {
        byte[] params = "AT*AGPM?\r".getBytes();
        this.port.writePort(params, 0, params.length);

        String data = readResponse("*AGPM:", 0, this.timeoutMillis);

        // Any reply other than code 1 counts as enabled. This matches applyPowerMode(), which
        // writes 2 for enabled and 1 for disabled.
        if (!data.startsWith("*AGPM:1"))
            return true;
        else
            return false;
    }

    private PrinterSecurity readSecurityType() throws PrinterException {
        PrinterSecurity type = null;

        byte[] params = "AT*AGSM?\r".getBytes();
        this.port.writePort(params, 0, params.length);

        String data = readResponse("*AGSM:", 0, this.timeoutMillis);

        // Codes other than 1, 2 and 4 leave the result null.
        if (data.startsWith("*AGSM:1")) {
            type = PrinterSecurity.DISABLE;
        } else if (data.startsWith("*AGSM:2")) {
            type = PrinterSecurity.PINCODE;
        } else if (data.startsWith("*AGSM:4")) {
            type = PrinterSecurity.SSP;
        }

        return type;
    }
    private String readIosPortName() throws PrinterException {
        byte[] params = "AT*ADIPS?\r".getBytes();
        this.port.writePort(params, 0, params.length);

        String text = null;
        int startTag = 0;
        int endTag = 0;

        String readData = readResponse("*ADIPS:", 0, this.timeoutMillis);

        text = readData;

        // Uses the same quote extraction as readBluetoothDeviceName(), applied to the ADIPS reply.
        startTag = text.indexOf("\"");
        text = text.substring(startTag + 1);
        endTag = text.indexOf("\"");
        text = text.substring(0, endTag);

        return text;
    }

    private void applyPowerMode() throws  PrinterException {
        byte[] params;
        if (this.powerSavingEnabled)
            params = "AT*AGPM=2,1\r".getBytes();
        else
            params = "AT*AGPM=1,1\r".getBytes();

        this.port.writePort(params, 0, params.length);

        readResponse(null, 0, this.timeoutMillis);
    }

    /**
     * Polls the port every 200 ms, appending to one 512-byte buffer and rescanning everything
     * received so far. An ERROR line throws at once; until an OK line arrives it keeps waiting.
     * With no keyword it returns the fixed OK text. Otherwise it returns the text from the keyword
     * onward, cut to the keyword length plus length chars when length is non-zero; for example,
     * "*AILBA:" (7 chars) with length 12 returns 19 chars.
     */
    private String readResponse(String keyword, int length, int timeoutMillis)
            throws PrinterException {
        String response = null;
        int readSize = 0;

        int keywordIndex = 0;
        byte[] buffer = new byte[512];

        long now = System.currentTimeMillis();
        // Elapsed time is measured from entry, so the default 10000 ms allows about 50 reads
        // before the timeout exception.
        while (System.currentTimeMillis() - now <= timeoutMillis) {
            SystemClock.sleep(200);

            int readLength = this.port.readPort(buffer, readSize, buffer.length - readSize);
            // A negative read count is treated as a failed port.
            if (readLength >= 0)
                readSize += readLength;
            else {
                throw new PrinterException("Could not read the response data.");
            }

            // Only the filled part of the buffer is decoded, using the platform default charset.
            byte[] target = new byte[readSize];
            System.arraycopy(buffer, 0, target, 0, readSize);

            String data = new String(target);
            if (data.indexOf("\r\nERROR\r\n") != -1) {
                throw new PrinterException("Returned the error response from printer.");
            }

            // The keyword is searched for only after OK has arrived, so a reply is parsed only
            // once it is complete.
            if (data.indexOf("\r\nOK\r\n") == -1) {
                continue;
            }

            if ((keyword == null) || (keyword == "")) {
                return "\r\nOK\r\n";
            }

            keywordIndex = data.indexOf(keyword);
            if (keywordIndex == -1) {
                continue;
            }
            response = data.substring(keywordIndex);
            if (length == 0) {
                return response;
            }
            int responseValueIndex = keyword.length() + length;
            return response.substring(0, responseValueIndex);
        }

        throw new PrinterException("Occured the timeout during reading the response data.");
    }

    private void disconnect(){
        // A null port, after a failed open or a close, has nothing to disconnect. sneakyThrow lets
        // any checked exception leave this method, so close() passes it on after its finally block.
        try{
            if(this.port == null)
                return;

            // Waits for OK like the other commands, so a silent module makes close() throw after
            // the timeout, though close() still releases the port.
            byte[] params = "AT*ADDM\r".getBytes();
            this.port.writePort(params, 0, params.length);

            readResponse(null, 0, this.timeoutMillis);
        }catch(Throwable thrown){
            throw sneakyThrow(thrown);
        }
    }

    private void applySecurityType(PrinterSecurity securityType) throws PrinterException {
        byte[] params;

        // The command follows the securityType field, which applySettings() also passes in: SSP
        // sends 4, DISABLE sends 1, and any other value, including PINCODE, sends 2.
        if (this.securityType == PrinterSecurity.SSP)
            params = "AT*AGSM=4,1\r".getBytes();
        else if (this.securityType == PrinterSecurity.DISABLE)
            params = "AT*AGSM=1,1\r".getBytes();
        else
            params = "AT*AGSM=2,1\r".getBytes();

        this.port.writePort(params, 0, params.length);

        readResponse(null, 0, this.timeoutMillis);
    }

    private void applyBluetoothName(String bluetoothDeviceName) throws PrinterException {
        // The name goes between double quotes without escaping. setBluetoothDeviceName() allows no
        // double quote, so the quotes stay balanced.
        byte[] params = String.format("AT*AGLN=\"%s\",1\r", bluetoothDeviceName).getBytes();
        this.port.writePort(params, 0, params.length);

        readResponse(null, 0, this.timeoutMillis);
    }

    private void openPort(String portName, String portSettings) throws PrinterException {
        this.port = PrinterPort.getPort(portName, portSettings, this.timeoutMillis);
        // Waits 1.5 s after obtaining the port before initializePrinter() sends anything.
        SystemClock.sleep(1500);
    }

    private void applyConnectionPolicy(boolean autoConnect) throws PrinterException {
        byte[] params;

        // Each of the three commands must get its OK before the next is sent. autoConnect true
        // writes 0, 1 and a fixed record; false writes 255, 0 and a zeroed record.
        params = String.format("AT*ADDCP=%s,1\r", (autoConnect) ? "0" : "255").getBytes();
        this.port.writePort(params, 0, params.length);

        readResponse(null, 0, this.timeoutMillis);

        params = String.format("AT*ADNRP=%s,1\r", (autoConnect) ? "1" : "0").getBytes();
        this.port.writePort(params, 0, params.length);

        readResponse(null, 0, this.timeoutMillis);

        params = String.format("AT*ADWDRP=%s,1\r", (autoConnect) ? "0,0012F3112233,2,1,\"\"" : "0,000000000000,0,0,\"\"").getBytes();
        this.port.writePort(params, 0, params.length);

        readResponse(null, 0, this.timeoutMillis);
    }

    private void initializePrinter()
            throws PrinterException {
        // Throws here rather than writing to a null port.
        if (this.port == null) {
            throw new PrinterException("The port is null");
        }

        // The pauses before and after the escape bytes are part of the sequence. The AILBA query
        // then only confirms that the module answers, and its 19-char result is discarded.
        SystemClock.sleep(1000);
        // "///" escape sequence
        byte[] buffer = { 47, 47, 47 };

        this.port.writePort(buffer, 0, buffer.length);

        SystemClock.sleep(1500);

        byte[] params = "AT*AILBA?\r".getBytes();
        this.port.writePort(params, 0, params.length);

        readResponse("*AILBA:", 12, this.timeoutMillis);
    }

    private void applyPinCode(String pinCode)
            throws PrinterException {
        // Re-checks 1 to 16 chars, which is looser than setPinCode()'s 4 to 16, so any value that
        // came through the setter passes.
        if ((pinCode.length() < 1) || (pinCode.length() > 16)) {
            throw new PrinterException("The length of entered pin code was invalid. Valid length is from 1 to 16.");
        }

        byte[] params = String.format("AT*AGFP=\"%s\",1\r", pinCode).getBytes();
        this.port.writePort(params, 0, params.length);

        readResponse(null, 0, this.timeoutMillis);
    }

    private void applyIosPortName(String iosPortName) throws PrinterException {
        byte[] params = "AT*ADIPS?\r".getBytes();
        this.port.writePort(params, 0, params.length);

        String data = readResponse("*ADIPS:", 0, this.timeoutMillis);

        // Keeps the first line of the reply and drops everything up to the second double quote;
        // for example, *ADIPS:"old",X becomes ,X, so the command written is AT*ADIPS="new",X,1 and
        // only the quoted name changes.
        String line = data.substring(0, data.indexOf("\r"));
        line = line.substring(line.indexOf("\"") + 1);
        line = line.substring(line.indexOf("\"") + 1);

        params = String.format("AT*ADIPS=\"%s\"%s,1\r", iosPortName, line).getBytes();
        this.port.writePort(params, 0, params.length);

        readResponse(null, 0, this.timeoutMillis);
    }

    private boolean isConnectionPolicyEnabled() throws PrinterException {
        boolean p1 = false;
        boolean p2 = false;

        // Returns true only when ADDCP reads 0 and ADNRP reads 1, the two values
        // applyConnectionPolicy(true) writes. The third record is not checked.
        byte[] params = "AT*ADDCP?\r".getBytes();
        this.port.writePort(params, 0, params.length);

        String data = readResponse("*ADDCP:", 0, this.timeoutMillis);

        if (data.startsWith("*ADDCP:0")) {
            p1 = true;
        }
        else if (data.startsWith("*ADDCP:255")) {
            p1 = false;
        }

        params = "AT*ADNRP?\r".getBytes();
        this.port.writePort(params, 0, params.length);

        data = readResponse("*ADNRP:", 0, this.timeoutMillis);

        if (data.startsWith("*ADNRP:1")) {
            p2 = true;
        }
        else if (data.startsWith("*ADNRP:0")) {
            p2 = false;
        }

        if ((p1) && (p2))
            return true;
        else
            return false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast is unchecked, so the original throwable propagates
        // unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
