/*
 * Tests PrinterConnection against a SimulatedPrinter that is plugged in before each test,
 * unplugged after it, and logs every AT command it receives in commands. A connection is built for
 * a port, opened, filled with loadSettings, changed through setters and written with
 * storeSettings. The tests check both the stored settings map and the exact order of the commands.
 * Setters check their input on their own, and storeSettings refuses some combinations of settings.
 */
package printer.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.bluetooth.PrinterConnection.DeviceType;
import printer.bluetooth.PrinterConnection.PrinterSecurity;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest {
    final SimulatedPrinter printer = new SimulatedPrinter("BT:Desk", "00:12:F3:00:00:05", "TSP650II", "1.0");

    @Before
    public void plug() {
        printer.plug();
    }

    @After
    public void unplug() {
        printer.unplug();
    }

    /**
     * Every test uses a desktop-type connection to BT:Desk with empty port settings.
     */
    static PrinterConnection connection() throws PrinterException {
        return new PrinterConnection("BT:Desk", "", 10000, DeviceType.StarDeviceTypeDesktopPrinter);
    }

    PrinterConnection loaded() throws PrinterException {
        PrinterConnection connection = connection();
        connection.open();
        connection.loadSettings();
        // Clearing the log after loading leaves only the commands that the test itself causes.
        printer.commands.clear();
        return connection;
    }

    @Test
    public void storedSettingsAreHeldByThePrinterAndLoadBack() throws PrinterException {
        PrinterConnection connection = connection();
        connection.open();
        // Opening sends one query and nothing else.
        assertEquals(Arrays.asList("AT*AILBA?"), printer.commands);
        connection.loadSettings();
        // Before any change, the device name and the iOS name both read as the model, auto connect
        // is off and security is SSP.
        assertEquals("TSP650II", connection.getDeviceName());
        assertEquals("TSP650II", connection.getIosPortName());
        assertFalse(connection.isAutoConnect());
        assertEquals(PrinterSecurity.SSP, connection.getSecurityType());

        connection.setDeviceName("Bar 2");
        connection.setIosPortName("Bar2IOS");
        connection.setAutoConnect(true);
        connection.storeSettings();
        connection.close();
        // The last command after storing and closing is AT*ADDM.
        assertEquals("AT*ADDM", printer.commands.get(printer.commands.size() - 1));
        assertEquals("\"Bar 2\"", printer.settings.get("AGLN"));
        assertEquals("\"Bar2IOS\",0", printer.settings.get("ADIPS"));

        // A fresh connection reads back what was stored, so the values live in the printer rather
        // than in the connection object.
        connection = connection();
        connection.open();
        connection.loadSettings();
        connection.close();
        assertEquals("Bar 2", connection.getDeviceName());
        assertEquals("Bar2IOS", connection.getIosPortName());
        assertTrue(connection.isAutoConnect());
        assertEquals(PrinterSecurity.SSP, connection.getSecurityType());
    }

    @Test
    public void eachConnectionOpensItsOwnPrinter() throws PrinterException {
        SimulatedPrinter other = new SimulatedPrinter("BT:Desk2", "00:12:F3:00:00:06", "TSP650II", "1.0");
        other.plug();
        try {
            PrinterConnection connection = connection();
            // Building a second connection without opening it sends nothing to its printer, and
            // opening the first connection talks only to BT:Desk.
            new PrinterConnection("BT:Desk2", "", 10000, DeviceType.StarDeviceTypeDesktopPrinter);
            connection.open();
            assertEquals(Arrays.asList("AT*AILBA?"), printer.commands);
            assertTrue(other.commands.isEmpty());
        } finally {
            other.unplug();
        }
    }

    @Test
    public void disabledSecurityIsReadAndWrittenBack() throws PrinterException {
        // AGSM "1" reads as DISABLE and is written back unchanged on store.
        printer.settings.put("AGSM", "1");
        PrinterConnection connection = loaded();
        assertEquals(PrinterSecurity.DISABLE, connection.getSecurityType());
        connection.storeSettings();
        assertEquals("1", printer.settings.get("AGSM"));
    }

    @Test
    public void settersRefuseBadNamesAndPins() throws PrinterException {
        PrinterConnection connection = connection();
        // Names are refused when empty, longer than 16 characters, or containing a double quote or
        // a non-ASCII letter; PINs are refused when shorter than four or longer than 16
        // characters, or when they contain a hyphen. No open is needed, so these checks run in the
        // setters themselves.
        for (String name : new String[]{"", "12345678901234567", "say \"hi\"", "Café"}) {
            assertThrows(PrinterException.class, () -> connection.setDeviceName(name));
            assertThrows(PrinterException.class, () -> connection.setIosPortName(name));
        }
        for (String pin : new String[]{"123", "12345678901234567", "12-4"}) {
            assertThrows(PrinterException.class, () -> connection.setPinCode(pin));
        }
        // Punctuation like this is accepted in names, and letters of either case are accepted in a
        // PIN.
        connection.setDeviceName("#1 Bar;2!?%&,.@_");
        connection.setIosPortName("(a)[b]{c}=~^*+/|");
        connection.setPinCode("abCD1234");
    }

    @Test
    public void openingAndCallsBeforeOpenAreRefused() throws PrinterException {
        // The constructor alone refuses a TCP port name; loading or storing before open throws,
        // and so does opening once the printer is unplugged.
        assertThrows(PrinterException.class, () -> new PrinterConnection("TCP:192.0.2.1", "", 10000, DeviceType.StarDeviceTypeDesktopPrinter));
        PrinterConnection connection = connection();
        assertThrows(PrinterException.class, connection::loadSettings);
        assertThrows(PrinterException.class, connection::storeSettings);
        printer.unplug();
        assertThrows(PrinterException.class, connection::open);
    }

    @Test
    public void errorReplyIsRefused() throws PrinterException {
        // a module that knows no iOS port name
        printer.settings.remove("ADIPS");
        PrinterConnection connection = connection();
        connection.open();
        // The error reply to the ADIPS read makes loadSettings throw.
        assertThrows(PrinterException.class, connection::loadSettings);
    }

    @Test
    public void numericComparisonIsRefusedBeforeAnyCommand() throws PrinterException {
        PrinterConnection connection = loaded();
        connection.setDeviceName("Changed");
        // Numeric comparison security is refused before any command goes out, even with a name
        // change pending.
        connection.setSecurityType(PrinterSecurity.SSP_NUMERIC_COMPARISON);
        assertThrows(PrinterException.class, connection::storeSettings);
        assertTrue(printer.commands.isEmpty());
    }

    @Test
    public void autoConnectWithPinCodeIsRefused() throws PrinterException {
        PrinterConnection connection = loaded();
        connection.setAutoConnect(true);
        connection.setSecurityType(PrinterSecurity.PINCODE);
        assertThrows(PrinterException.class, connection::storeSettings);
        // The refused store leaves ADDCP at its stored 255 and sends no ADDCP write.
        assertEquals("255", printer.settings.get("ADDCP"));
        assertFalse(printer.commands.stream().anyMatch(command -> command.startsWith("AT*ADDCP=")));
    }

    @Test
    public void pinCodeWritesConnectionPolicyAgainOffAndPowerModeLast() throws PrinterException {
        PrinterConnection connection = loaded();
        connection.setSecurityType(PrinterSecurity.PINCODE);
        connection.setPinCode("5555");
        connection.storeSettings();
        // Each write ends with ",1". The ADIPS value is queried before it is rewritten, and the
        // three-command policy-off sequence is sent both before and after the AGSM write. The PIN
        // follows, and the AGPM write comes last.
        String[] policyOff = {"AT*ADDCP=255,1", "AT*ADNRP=0,1", "AT*ADWDRP=0,000000000000,0,0,\"\",1"};
        assertEquals(Arrays.asList("AT*AGLN=\"TSP650II\",1", "AT*ADIPS?", "AT*ADIPS=\"TSP650II\",0,1",
                policyOff[0], policyOff[1], policyOff[2], "AT*AGSM=2,1", policyOff[0], policyOff[1], policyOff[2],
                "AT*AGFP=\"5555\",1", "AT*AGPM=2,1"), printer.commands);
    }
}
