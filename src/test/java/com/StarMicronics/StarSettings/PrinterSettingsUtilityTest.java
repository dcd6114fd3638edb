/*
 * Exercises PrinterSettingsUtility against a SimulatedPrinter whose settings map holds the
 * module's stored values. Each test connects, switches to command mode with enterATMode, then
 * reads or writes a setting and checks the map. JUnit builds a fresh instance for every test, so
 * each one starts with a new printer and utility. tearDown closes the utility before unplugging
 * the printer.
 */
package com.StarMicronics.StarSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printer.bluetooth.SimulatedPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsUtilityTest {
    final SimulatedPrinter printer = new SimulatedPrinter("BT:Desk", "00:12:F3:00:00:05", "TSP650II", "1.0");
    final PrinterSettingsUtility utility = new PrinterSettingsUtility();

    @After
    public void tearDown() {
        utility.close();
        printer.unplug();
    }

    /**
     * Plugs in the given printer and brings the utility into command mode; the getters and setters
     * below rely on this order.
     */
    void inCommandMode(SimulatedPrinter printer, String portName) {
        printer.plug();
        assertTrue(utility.connect(portName, ""));
        assertTrue(utility.enterATMode());
    }

    @Test
    public void errorReplyGivesNull() {
        printer.plug();
        assertTrue(utility.connect("BT:Desk", ""));
        // without the "///" escape the module answers ERROR
        assertNull(utility.getDeviceName());
        // After entering command mode, the same read returns the model name.
        assertTrue(utility.enterATMode());
        assertEquals("TSP650II", utility.getDeviceName());
    }

    @Test
    public void failedFirmwareReadReleasesThePort() {
        // A null firmware version makes connect fail.
        SimulatedPrinter silent = new SimulatedPrinter("BT:Silent", "00:12:F3:00:00:07", "TSP650II", null);
        silent.plug();
        try {
            assertFalse(utility.connect("BT:Silent", ""));
        } finally {
            silent.unplug();
        }
        // Connecting to another printer afterwards succeeds, which shows that the failed connect
        // did not keep hold of the port.
        printer.plug();
        assertTrue(utility.connect("BT:Desk", ""));
    }

    @Test
    public void autoConnectIsOnOnlyForTheWrittenPair() {
        inCommandMode(printer, "BT:Desk");
        // Neither mixed pair, ADDCP 0 with ADNRP 0 or ADDCP 255 with ADNRP 1, reads as on.
        printer.settings.put("ADDCP", "0");
        printer.settings.put("ADNRP", "0");
        assertFalse(utility.isAutoConnectEnabled());
        printer.settings.put("ADDCP", "255");
        printer.settings.put("ADNRP", "1");
        assertFalse(utility.isAutoConnectEnabled());
        // Turning auto connect on writes ADDCP 0, ADNRP 1 and a pair record in ADWDRP; turning it
        // off zeroes that record, and the read follows.
        assertTrue(utility.setAutoConnectEnabled(true));
        assertEquals("0", printer.settings.get("ADDCP"));
        assertEquals("1", printer.settings.get("ADNRP"));
        assertEquals("0,0012F3112233,2,1,\"\"", printer.settings.get("ADWDRP"));
        assertTrue(utility.isAutoConnectEnabled());
        assertTrue(utility.setAutoConnectEnabled(false));
        assertEquals("0,000000000000,0,0,\"\"", printer.settings.get("ADWDRP"));
        assertFalse(utility.isAutoConnectEnabled());
    }

    @Test
    public void moduleNameDependsOnModelAndModuleType() {
        inCommandMode(printer, "BT:Desk");
        // The reported name depends on AILTI: "1,6" maps to IFBD-HB03/04, while "1,3" has no name
        // and gives "Unknown".
        printer.settings.put("AILTI", "1,6");
        assertEquals("IFBD-HB03/04", utility.getModuleInfo());
        printer.settings.put("AILTI", "1,3");
        assertEquals("Unknown", utility.getModuleInfo());

        // The utility is closed first so that it can connect to the second printer.
        utility.close();
        SimulatedPrinter airCash = new SimulatedPrinter("BT:Cash", "00:12:F3:00:00:06", "DK-AirCash", "1.0");
        try {
            inCommandMode(airCash, "BT:Cash");
            // A DK-AirCash maps both its default AILTI and "1,6" to names different from the
            // desktop model's.
            assertEquals("SAC10EBi2", utility.getModuleInfo());
            airCash.settings.put("AILTI", "1,6");
            assertEquals("SAC10EBi", utility.getModuleInfo());
        } finally {
            airCash.unplug();
        }
    }

    @Test
    public void iosPortNameWriteKeepsTheFieldsAfterTheName() {
        inCommandMode(printer, "BT:Desk");
        // Only the quoted name is replaced; the fields after it are written back unchanged.
        printer.settings.put("ADIPS", "\"Old\",2,5");
        assertTrue(utility.setIapName("New"));
        assertEquals("\"New\",2,5", printer.settings.get("ADIPS"));
        assertEquals("New", utility.getIapName());
    }

    @Test
    public void pinCodeLengthIsCheckedBeforeTheWrite() {
        inCommandMode(printer, "BT:Desk");
        // An empty PIN and a 17-character PIN are refused before any write, so AGFP keeps its
        // "1234"; 16 characters is the longest PIN accepted.
        assertFalse(utility.setPinCode(""));
        assertFalse(utility.setPinCode("12345678901234567"));
        assertEquals("\"1234\"", printer.settings.get("AGFP"));
        assertTrue(utility.setPinCode("1234567890123456"));
        assertEquals("\"1234567890123456\"", printer.settings.get("AGFP"));
    }
}
