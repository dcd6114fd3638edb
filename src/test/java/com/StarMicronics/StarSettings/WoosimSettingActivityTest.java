/*
 * Tests WoosimSettingActivity, the portable printer screen. openSettings reaches it through the
 * main list, tap raises a row's dialog, and update writes AppSettings.woosimSettings to the
 * printer. The firmware version read when the screen opens decides whether the security level row
 * can be changed.
 */
package com.StarMicronics.StarSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.InputType;

import org.junit.Test;

import printer.bluetooth.PrinterConnection;
import printer.bluetooth.SimulatedPrinter;

public class WoosimSettingActivityTest extends AppTestBase {
    /**
     * These are row positions in listView_settings on this screen.
     */
    static final int NAME = 0, IOS_PORT_NAME = 1, AUTO_CONNECT = 2, SECURITY_LEVEL = 3, PIN = 4;

    AlertDialog tap(WoosimSettingActivity activity, int row) {
        return tapRow(activity, R.id.listView_settings, row);
    }

    @Test
    public void editedSettingsAreWrittenToThePortablePrinter() {
        // Firmware 5.0 unlocks the security level row.
        SimulatedPrinter printer = plug("BT:SM-S230i", "00:15:0E:00:00:11", "SM-S230i", "5.0");
        WoosimSettingActivity activity = openSettings("BT:SM-S230i", WoosimSettingActivity.class);
        AlertDialog nameEntry = tap(activity, NAME);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, inputType(nameEntry));
        enterText(nameEntry, "Van 7");
        // Entering a name also copies it into the iOS port name, which the next row can then
        // overwrite.
        assertEquals("Van 7", AppSettings.woosimSettings.iosPortName);
        AlertDialog iosPortNameEntry = tap(activity, IOS_PORT_NAME);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, inputType(iosPortNameEntry));
        enterText(iosPortNameEntry, "VanIOS");
        // Choice 0 turns auto connect on, written as ADDCP 0 and ADNRP 1; security level choice 2
        // is written as AGSM "2".
        choose(tap(activity, AUTO_CONNECT), 0);
        choose(tap(activity, SECURITY_LEVEL), 2);
        tap(activity, PIN);
        // The PIN row starts WoosimSecurityActivity, a SecurityActivity, from the recorded intent.
        SecurityActivity pinScreen = start(WoosimSecurityActivity.class, nextStarted(activity));
        choose(tapRow(pinScreen, R.id.listView_security, 0), 1);
        enterText(latestDialog(), "2468");
        pinScreen.findViewById(R.id.button_done).performClick();
        assertEquals("2468", AppSettings.woosimSettings.pinCode);

        update(activity);
        assertTrue(activity.isFinishing());
        assertTrue(AppSettings.settingsUpdated);
        assertEquals("\"Van 7\"", printer.settings.get("AGLN"));
        assertEquals("\"VanIOS\",0", printer.settings.get("ADIPS"));
        assertEquals("0", printer.settings.get("ADDCP"));
        assertEquals("1", printer.settings.get("ADNRP"));
        assertEquals("2", printer.settings.get("AGSM"));
        assertEquals("\"2468\"", printer.settings.get("AGFP"));
    }

    @Test
    public void securityLevelIsLockedBelowFirmwareFiveAndUnpluggedPrinterFails() {
        SimulatedPrinter printer = plug("BT:SM-S210i", "00:15:0E:00:00:12", "SM-S210i", "3.1");
        WoosimSettingActivity activity = openSettings("BT:SM-S210i", WoosimSettingActivity.class);
        // Below firmware 5, here at "3.1", the security level row raises no dialog and security
        // stays SSP.
        assertNull(tap(activity, SECURITY_LEVEL));
        assertEquals(PrinterConnection.PrinterSecurity.SSP, AppSettings.woosimSettings.securityType);

        printer.unplug();
        // An unplugged printer makes the write fail; the screen stays open and shows the
        // communication error.
        update(activity);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.cannot_communicate_message), text(latestDialog()));
    }
}
