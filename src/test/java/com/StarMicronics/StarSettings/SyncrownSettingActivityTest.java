/*
 * Tests SyncrownSettingActivity, the SM-L settings screen, and its SyncrownSecurityActivity PIN
 * screen. Rows are tapped by position through the inherited helpers, and update writes
 * AppSettings.syncrownSettings to the printer.
 */
package com.StarMicronics.StarSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import printer.bluetooth.SimulatedPrinter;

public class SyncrownSettingActivityTest extends AppTestBase {
    /**
     * These are row positions in listView_settings on the SM-L screen.
     */
    static final int NAME = 0, SECURITY = 1, PIN = 2;

    SyncrownSecurityActivity openPinScreen(SyncrownSettingActivity activity) {
        // Tapping the row only records an intent, so the PIN screen is started from that intent.
        tapRow(activity, R.id.listView_settings, PIN);
        return start(SyncrownSecurityActivity.class, nextStarted(activity));
    }

    @Test
    public void editedSettingsAreWrittenToTheSmLPrinter() {
        SimulatedPrinter printer = plug("BT:SM-L200", "00:11:62:00:00:13", "SM-L200", "1.0");
        SyncrownSettingActivity activity = openSettings("BT:SM-L200", SyncrownSettingActivity.class);
        enterText(tapRow(activity, R.id.listView_settings, NAME), "Shelf 3");
        choose(tapRow(activity, R.id.listView_settings, SECURITY), 1);
        SyncrownSecurityActivity pinScreen = openPinScreen(activity);
        choose(tapRow(pinScreen, R.id.listView_security, 0), 1);
        // Five digits go in, but only the first four are kept, as the assertion below shows.
        enterText(latestDialog(), "98765");
        pinScreen.findViewById(R.id.button_done).performClick();
        assertEquals("9876", AppSettings.syncrownSettings.pinCode);

        update(activity);
        assertTrue(activity.isFinishing());
        assertTrue(AppSettings.settingsUpdated);
        // The name and PIN are written quoted, and security choice 1 is written as AGSM "2".
        assertEquals("\"Shelf 3\"", printer.settings.get("AGLN"));
        assertEquals("2", printer.settings.get("AGSM"));
        assertEquals("\"9876\"", printer.settings.get("AGFP"));
    }

    @Test
    public void shortPinIsRefusedAndCleared() {
        plug("BT:SM-L200", "00:11:62:00:00:13", "SM-L200", "1.0");
        SyncrownSecurityActivity pinScreen = openPinScreen(openSettings("BT:SM-L200", SyncrownSettingActivity.class));
        choose(tapRow(pinScreen, R.id.listView_security, 0), 1);
        // Three digits are too short: they bring up the SM-L specific error and leave no PIN.
        enterText(latestDialog(), "123");
        assertEquals(pinScreen.getString(R.string.pincode_character_number_error_syncrown), text(latestDialog()));
        assertNull(pinScreen.pinCode);
    }
}
