package com.StarMicronics.StarSettings;

import printer.bluetooth.PrinterException;
import printer.bluetooth.PrinterPort;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;

/**
 * <b>Description:</b><br>
 * &nbsp;&nbsp;This class is used to send AT command to printer.<br>
 */
public class PrinterSettingsUtility {

    /***
     * Timeout value[millisecond] used when opening the port.
     */
    static final int TIMEOUT_MILLIS = 20 * 1000;

    /***
     * Response returned when a command ended in OK.
     */
    final String OK_RESPONSE = "\r\nOK\r\n";

    /***
     * Response returned when a command ended in ERROR.
     */
    final String ERROR_RESPONSE = "\r\nERROR\r\n";

    /***
     * Firmware information of the connected printer.
     */
    private Map modelProperties;

    /***
     * Printer port.
     */
    PrinterPort port = null;

    /***
     * Waits to receive the corresponding response to a command sent
     * to the printer for a specified period of time.
     *
     * @param responseId	Corresponding response.
     * @param pos			Number of characters after responseId to return (0 = whole rest).
     * @param timeout		Time out.
     * @return				Response starting at responseId,
     * 						"\r\nOK\r\n" when no responseId is given and the command ended in OK,
     * 						"\r\nERROR\r\n" when the command ended in ERROR,
     * 						null on error or timeout.
     */
    private String readResponse(String responseId, int pos, int timeout) {
        long bTime;
        int i;
        int len;
        // Replies accumulate in this 512-byte buffer across polls, and len counts the bytes
        // received so far.
        byte[] buf = new byte[512];
        byte[] buf2;
        String strBuf;

        // The timeout counts from here and is checked before each 200 ms sleep, so a 10000 ms
        // timeout allows about 50 polls and can run over by one sleep plus one read.
        bTime = System.currentTimeMillis();
        len = 0;
        try {
            while (System.currentTimeMillis() - bTime <= timeout) {
                //Wait for data reception
                SystemClock.sleep(200);

                //Store received data
                i = port.readPort(buf, len, buf.length - len);
                // A negative read count ends the wait with null, the same result as a timeout.
                if (i < 0) {
                    break;
                }
                len += i;

                buf2 = new byte[len];
                System.arraycopy(buf, 0, buf2, 0, len);
                // The whole buffer is decoded again on each poll with the platform default
                // charset, so a reply split across several reads is still matched.
                strBuf = new String(buf2);

                // ERROR is checked before OK, so a buffer holding both reports ERROR.
                if (strBuf.indexOf(ERROR_RESPONSE) != -1) {
                    // Callers compare the result with ERROR_RESPONSE by reference, so this must
                    // return the constant itself.
                    return ERROR_RESPONSE;
                }
                // Nothing is returned until OK has arrived. A responseId line seen earlier waits
                // for it, and OK without the responseId keeps polling until the timeout.
                if (strBuf.indexOf(OK_RESPONSE) != -1) {

                    if ((responseId == null) || responseId == "") {
                        return OK_RESPONSE;
                    } else {
                        if ((i = strBuf.indexOf(responseId)) != -1) {
                            strBuf = strBuf.substring(i);
                            if (pos == 0) {
                                return strBuf;
                            } else {
                                // Example: responseId "*AILBA:" (7 characters) with pos 12 returns
                                // the first 19 characters from the match.
                                return strBuf.substring(0, responseId.length() + pos);
                            }
                        }
                    }
                }
            }
        } catch (PrinterException e) {
            return null; //error
        }

        return null; //error
    }

    /***
     * Disconnects the channel.
     */
    public void close() {
        if (port == null) {
            return;
        }
        // port is cleared only after a successful release. If releasePort throws, port stays set
        // and connect keeps refusing.
        try {
            PrinterPort.releasePort(port);
        } catch (PrinterException e) {
            return;
        }
        port = null;
    }

    /***
     * Enters AT command mode: sends the escape sequence "///" followed by AT*AILBA? and checks the
     * reply.
     *
     * AT command argument
     * (None)
     * Error code
     * Ended in ERROR
     *
     * @return		true=the printer answered the command
     * 				false=error
     */
    public boolean enterATMode() {
        if(port == null)
            throw new IllegalStateException();

        byte[] buf;
        String response;

        try {

            // AT*AILBA? is written only after the 1 s pause before "///" and the 1.5 s pause after
            // it.
            SystemClock.sleep(1000);
            buf = "///".getBytes();
            port.writePort(buf, 0, buf.length);

            SystemClock.sleep(1500);
            buf = "AT*AILBA?\r".getBytes();
            port.writePort(buf, 0, buf.length);

            //processing for "AT*AILBA?\r"
            if ((response = readResponse("*AILBA:", 12, 10000)) == ERROR_RESPONSE ||
                response == null) {
                return false; // error
            }
        } catch (PrinterException e) {
            Log.e("StarSettingUtility", e.getMessage());
            return false; // error
        }

        return true; // ok
    }

    /***
     * AutoConnect enable ?
     *
     * AT command argument
     * (None)
     * AT command response format
     * "\r\n*ADDCP:<value><CR><LF>\r\nOK<CR><LF>"
     * "\r\n*ADNRP:<value><CR><LF>\r\nOK<CR><LF>"
     *
     * Enabled when *ADDCP is 0 and *ADNRP is 1.
     * Error code
     * Ended in ERROR
     *
     * @return		true=Enable
     * 				false=Disable
     * 				(null)=error
     */
    public Boolean isAutoConnectEnabled() {
        byte[] buf;
        String response;
        // A value other than those tested below leaves p1 or p2 false, so the result is false, not
        // null.
        boolean p1 = false;
        boolean p2 = false;

        /******************************
         * (1)AT*ADDCP?\r
         ******************************/
        //send 1st command
        try {
            buf = "AT*ADDCP?\r".getBytes();
            port.writePort(buf, 0, buf.length);

            //wait and get 1st response
            if ((response = readResponse("*ADDCP:", 0, 10000)) == ERROR_RESPONSE || response == null) {
                return null; //error
            }

            //processing for 1st response
            p1 = false;
            // Any value starting with 0 counts as enabled, and 255 or anything else as disabled.
            if (response.startsWith("*ADDCP:0")) {
                p1 = true; // enabled
            } else if (response.startsWith("*ADDCP:255")) {
                p1 = false; // disabled
            }

        } catch (PrinterException e) {
            return null; //error
        }

        /******************************
         * (2)AT*ADNRP?\r
         ******************************/
        //send 2nd command
        try {
            buf = "AT*ADNRP?\r".getBytes();
            port.writePort(buf, 0, buf.length);

            //wait and get 2nd response
            if ((response = readResponse("*ADNRP:", 0, 10000)) == ERROR_RESPONSE || response == null) {
                return null; //error
            }

            //processing for 2nd response
            p2 = false;
            if (response.startsWith("*ADNRP:1")) {
                p2 = true; // enabled
            } else if (response.startsWith("*ADNRP:0")) {
                p2 = false; // disabled
            }

        } catch (PrinterException e) {
            return null; //error
        }

        // True only for ADDCP 0 together with ADNRP 1, the pair that setAutoConnectEnabled(true)
        // writes.
        if (p1 == true && p2 == true) {
            return true;
        } else {
            return false;
        }
    }

    /***
     * Gets device name.
     *
     * AT command argument
     * (None)
     * AT command response format
     * "\r\n*AGLN:"xxx"<CR><LF>\r\nOK<CR><LF>"
     * Error code
     * Ended in ERROR
     *
     * @return		device name
     * 				(null)=error
     */
    public String getDeviceName() {
        byte[] buf;
        String response;
        int pos;

        try {
            // send command
            buf = "AT*AGLN?\r".getBytes();
            port.writePort(buf, 0, buf.length);
            // wait for data reception and get response
            if ((response = readResponse("*AGLN:", 0, 10000)) == ERROR_RESPONSE || response == null) {
                return null; // error
            }
            // processing for response
            // remove start
            pos = response.indexOf("\"");
            // The name is the text between the first two quote characters. Example: *AGLN:"abc"
            // followed by CR LF and OK yields abc.
            response = response.substring(pos + 1);
            // remove last
            pos = response.indexOf("\"");
            response = response.substring(0, pos);

            return response;
        } catch (PrinterException e) {
            return null; // error
        }
    }

    /***
     * Get the module type information.
     *
     * AT command argument
     * (None)
     * AT command response format
     * "\r\n*AILTI:<p1>,<module type><CR><LF>\r\nOK<CR><LF>"
     * module type:
     * 				"6"(EBi/HB03,HB04)
     * 				"11"(EBi2/HB05,HB06,BB05)
     * Error code
     * Ended in ERROR
     *
     * @return		The name of the module type string.
     * 				(null)=error
     */
    public String getModuleInfo() {
        byte[] buf;
        String response;
        int pos;
        String moduleType;
        // This is returned as is when the module type is neither 6 nor 11.
        String moduleName = "Unknown";

        try {
            
            // send command
            buf = "AT*AILTI?\r".getBytes();
            port.writePort(buf, 0, buf.length);
            // wait for data reception and get response
            if ((response = readResponse("\r\n*AILTI:", 0, 10000)) == ERROR_RESPONSE || response == null) {
                return null; // error
            }
            // processing for response
            // remove start
            pos = response.indexOf(",");
            // The module type is the text after the first comma, up to the next CR. Example: CR LF
            // *AILTI:1,11 CR LF gives "11".
            response = response.substring(pos + 1);
            // remov second paramater
            pos = response.indexOf("\r");
            moduleType = response.substring(0, pos);

            // modelProperties is filled by connect, so a successful connect must come first. The
            // model name only selects which naming table applies.
            if (modelProperties.get("ModelName").equals("DK-AirCash")) {
                // EBi or EBi2
                if (moduleType.equals("6")) {
                    moduleName = "SAC10EBi";
                } else if (moduleType.equals("11")) {
                    moduleName = "SAC10EBi2";
                }
            } else {
                // HB03/04 or HB05/06
                if (moduleType.equals("6")) {
                    moduleName = "IFBD-HB03/04";
                } else if (moduleType.equals("11")) {
                    moduleName = "IFBD-HB05/06, BB05";
                }
            }

            return moduleName;
        } catch (PrinterException e) {
            return null; // error
        }
    }

    /***
     * Get the security setting.
     *
     * AT command argument
     * (None)
     * AT command response format
     * "\r\n*AGSM:<security><CR><LF>\r\nOK<CR><LF>"
     * p1  security:
     * 				"2":Pin Code
     * 				"4":SSP
     * Error code
     * Ended in ERROR
     *
     * @return  PIN_Code or SSP, (null)=error or other value
     */
    public AppSettings.SecuritySetting getSecuritySetting() {
        byte[] buf;
        String response;

        /******************************
         * (0)AT*AGSM?\r
         ******************************/
        //send command
        try {
            // send command
            buf = "AT*AGSM?\r".getBytes();
            port.writePort(buf, 0, buf.length);

            // wait for data reception and get response
            if ((response = readResponse("*AGSM:", 0, 10000)) == ERROR_RESPONSE || response == null) {
                return null; //error
            }

            // processing for response
            if (response.startsWith("*AGSM:2")) {
                return AppSettings.SecuritySetting.PIN_Code; //p1 = 2: PIN Code
            }
            if (response.startsWith("*AGSM:4")) {
                return AppSettings.SecuritySetting.SSP; //p1 = 4: SSP
            }
        } catch (PrinterException e) {
            return null; //error
        }

        // Values other than 2 and 4 return null, the same as an error, so a caller cannot tell the
        // two apart.
        return null; //error
    }

    /***
     * Get iAP name.
     *
     * AT command argument
     * (None)
     * AT command response format
     * "\r\n*ADIPS:"xxx"<CR><LF>\r\nOK<CR><LF>"
     * Error code
     * Ended in ERROR
     *
     * @return		iAP name
     * 				(null)=error
     */
    public String getIapName() {
        byte[] buf;
        String response;
        int pos;

        try {
            // send command
            buf = "AT*ADIPS?\r".getBytes();
            port.writePort(buf, 0, buf.length);

            // wait for data reception and get response
            if ((response = readResponse("*ADIPS:", 0, 10000)) == ERROR_RESPONSE || response == null) {
                return null; // error
            }
            // processing for response
            // remove start
            pos = response.indexOf("\"");
            // The name is taken between the first two quote characters, as in getDeviceName.
            response = response.substring(pos + 1);
            // remov $lastparamater
            pos = response.indexOf("\"");
            response = response.substring(0, pos);

            return response;
        } catch (PrinterException e) {
            return null; // error
        }
    }

    /***
     * Connect printer.
     *
     * @param portName			Port name of printer.
     * @param portSettings		Port settings passed to the port.
     *
     * @return				true:successed connect, false:failed to connect.
     */
    public boolean connect(String portName, String portSettings) {
        // A second connect without close throws, so close must run first.
        if(port != null) {
            Log.e("StarSettingUtility", "port is not null");
            throw new IllegalStateException();
        }

        try {
            port = PrinterPort.getPort(portName, portSettings, TIMEOUT_MILLIS);
            // getModuleInfo reads modelProperties, so it depends on this assignment.
            modelProperties = port.getFirmwareInformation();

        } catch (PrinterException e) {
            Log.e("StarSettingUtility", e.getMessage());
            close();
            return false;
        }

        // Waits 2 s after opening, so no command is sent sooner than that.
        SystemClock.sleep(2000);
        return true;
    }

    /***
     * AutoConnect enable/disable.
     *
     * @param enabled	Selects Enable/Disable.
     *
     *  Value	Enable/Disable
     *  255		Disable
     *  0		Enable
     *
     * @return 	true:success,  false:failure
     */
    public boolean setAutoConnectEnabled(boolean enabled) {
        // The three commands go out in order and each must end in OK. A failure stops the rest and
        // leaves the earlier ones applied.
        byte[] buf;
        String cmd;
        String response;

        /******************************
         * (1)AT*ADDCP=p1,1\r
         ******************************/
        //send 1st command
        try {
            String p1;

            // Enable writes ADDCP 0 and ADNRP 1, the values isAutoConnectEnabled reads as enabled.
            // Disable writes 255 and 0.
            if (enabled == true) {
                //Enable
                p1 = "0";
            } else {
                //Disable
                p1 = "255";
            }

            //create new command
            cmd = String.format("AT*ADDCP=%s,1\r", p1);
            buf = cmd.getBytes();
            port.writePort(buf, 0, buf.length);
            if ((response = readResponse(null, 0, 10000)) == null || response.equals(ERROR_RESPONSE)) {
                return false; //error
            }
        } catch (PrinterException e) {
            return false; //error
        }

        /******************************
         * (2)AT*ADNRP=p1,1\r
         ******************************/
        //send 2nd command
        try {
            String p1;

            if (enabled == true) {
                //Enable
                p1 = "1";
            } else {
                //Disable
                p1 = "0";
            }

            //create new command
            cmd = String.format("AT*ADNRP=%s,1\r", p1);
            buf = cmd.getBytes();
            port.writePort(buf, 0, buf.length);
            if ((response = readResponse(null, 0, 10000)) == null || response.equals(ERROR_RESPONSE)) {
                return false; //error
            }
        } catch (PrinterException e) {
            return false; //error
        }

        /******************************
         * (3)AT*ADWDRP=p1,1\r
         ******************************/
        //send 3rd command
        try {
            String p1;

            if (enabled == true) {
                //Enable
                p1 = "0,0012F3112233,2,1,\"\"";
            } else {
                //Disable
                p1 = "0,000000000000,0,0,\"\"";
            }

            //create new command
            cmd = String.format("AT*ADWDRP=%s,1\r", p1);
            buf = cmd.getBytes();
            port.writePort(buf, 0, buf.length);
            if ((response = readResponse(null, 0, 10000)) == null || response.equals(ERROR_RESPONSE)) {
                return false; //error
            }
        } catch (PrinterException e) {
            return false; //error
        }

        return true; //success
    }

    /***
     * Sets device name.
     *
     * @param devName	Device name
     *
     * @return 	true:success,  false:failure
     */
    public boolean setDeviceName(String devName) {
        byte[] buf;
        String response;
        String cmd;

        try {
            // send command
            cmd = String.format("AT*AGLN=\"%s\",1\r", devName);
            // devName is placed inside the quotes unchanged, followed by the ,1 argument.
            buf = cmd.getBytes();
            port.writePort(buf, 0, buf.length);
            if ((response = readResponse(null, 0, 10000)) == null || response.equals(ERROR_RESPONSE)) {
                return false; // error
            }
        } catch (PrinterException e) {
            return false; // error
        }

        return true; // success
    }

    /***
     * Sets pin code.
     *
     * @param pinCode	pin code string (1 to 16 characters)
     *
     * @return 	true:success,  false:failure
     */
    public boolean setPinCode(String pinCode) {
        byte[] buf;
        String response;
        String cmd;
        int byteLength; // digit of pinCode

        try {
            // check format
            byteLength = pinCode.length();

            // Only the length is checked, 1 to 16, and before anything is written. A null argument
            // throws NullPointerException, since only PrinterException is caught.
            if (byteLength < 1 || 16 < byteLength) {
                return false; // error
            }

            // send command
            cmd = String.format("AT*AGFP=\"%s\",1\r", pinCode);
            buf = cmd.getBytes();
            port.writePort(buf, 0, buf.length);
            if ((response = readResponse(null, 0, 10000)) == null || response.equals(ERROR_RESPONSE)) {
                return false; // error
            }
        } catch (PrinterException e) {
            return false; // error
        }
        return true; // success
    }

    /***
     * Sets security setting.
     * The value is taken from the stored printer config.
     *
     * @param sec Security setting:SSP or Pin Code
     *
     * @return 	true:success,  false:failure
     */
    public boolean setSecuritySetting(AppSettings.SecuritySetting sec) {

        byte[] buf;
        String response;
        String cmd;
        boolean success = false; // return value

        // Any value in deviceSettings.securitySetting other than SSP, including null, sends the PIN
        // code command. deviceSettings itself must be set.
        try {
            // send command
            if (AppSettings.deviceSettings.securitySetting == (AppSettings.SecuritySetting.SSP)) {
                cmd = "AT*AGSM=4,1\r"; // SSP
            } else {
                cmd = "AT*AGSM=2,1\r"; // Pin Code
            }

            buf = cmd.getBytes();
            port.writePort(buf, 0, buf.length);

            // wait for data reception and get response
            if ((response = readResponse(null, 0, 10000)) == null || response.equals(ERROR_RESPONSE)) {
                success = false; //error
            } else {
                success = true; //success
            }

        } catch (PrinterException e) {
            success = false; // PrinterException
        }

        return success;
    }

    /***
     * Set iAP name.
     * The rest of the current setting after the name is kept.
     *
     * @param newiAPName	iAP name
     *
     * @return 	true:success,  false:failure
     */
    public boolean setIapName(String newiAPName) {
        byte[] buf;
        String response;
        String cmd;
        String iAPNo; 	// rest of the current setting after the name
        int pos; 		// position information
        boolean success = false; // return value

        // The current setting is read first so that the fields after the name are written back
        // unchanged.
        try {
            // send command
            cmd = "AT*ADIPS?\r";
            buf = cmd.getBytes();
            port.writePort(buf, 0, buf.length);

            // wait for data reception and get response
            if ((response = readResponse("*ADIPS:", 0, 10000)) == null || response.equals(ERROR_RESPONSE)) {
                Log.e("StarSettingUtility", "set_iAPname(): printer response is null or ERROR. Failed to get current settings.");
                success = false; // error
            } else {
                // processing for response
                pos = response.indexOf("\r");
                // Example: *ADIPS:"old",2 CR LF is cut at the first CR, then past both quotes,
                // leaving iAPNo ",2". The new command is then AT*ADIPS="new",2,1 CR.
                response = response.substring(0, pos);

                // skip current iAP name
                pos = response.indexOf("\"");
                response = response.substring(pos + 1);

                // get iAPNo
                pos = response.indexOf("\"");
                iAPNo = response.substring(pos + 1);

                // send command
                cmd = String.format("AT*ADIPS=\"%s\"%s,1\r", newiAPName, iAPNo);
                buf = cmd.getBytes();
                port.writePort(buf, 0, buf.length);

                // wait for data reception and get response
                if ((response = readResponse(null, 0, 10000)) == null || response.equals(ERROR_RESPONSE)) {
                    Log.e("StarSettingUtility", "set_iAPname(): printer response is null or ERROR. Failed to set new settings");
                    success = false; //error
                } else {
                    success = true; //success
                }
            }
        } catch (PrinterException e) {
            success = false; // PrinterException
        }

        return success;
    }
}
