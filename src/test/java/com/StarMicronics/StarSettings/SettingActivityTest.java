/*
 * Covers SettingActivity, the desktop settings screen, and its PIN screen SecurityActivity. open
 * plugs in a TSP650II and opens the screen through the main list; tap and tapRow act on list rows
 * and return the dialog they raise. update writes the edited AppSettings.deviceSettings to the
 * printer. A successful write finishes the activity, and MainActivity, reached through the
 * inherited main controller, then shows a completion dialog. The PIN screen keeps its own pinCode,
 * which the tests find in AppSettings after Done is clicked.
 */
package com.StarMicronics.StarSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import printer.bluetooth.SimulatedPrinter;

import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTestBase {
    /**
     * These are row positions in listView_settings; position 1 is not used here.
     */
    static final int NAME = 0, AUTO_CONNECT = 2, SECURITY = 3, PIN = 4, HELP = 5;

    /**
     * Set by open, so that tests can unplug the printer or read what was written to it.
     */
    SimulatedPrinter printer;

    SettingActivity open() {
        printer = plug("BT:Desk", "00:12:F3:00:00:05", "TSP650II", "1.0");
        return openSettings("BT:Desk", SettingActivity.class);
    }

    AlertDialog tap(SettingActivity activity, int row) {
        return tapRow(activity, R.id.listView_settings, row);
    }

    SecurityActivity openPinScreen(SettingActivity activity) {
        tap(activity, PIN);
        // Under Robolectric a started activity is only recorded as an intent, so the PIN screen is
        // built from that intent with start.
        return start(SecurityActivity.class, nextStarted(activity));
    }

    @Test
    public void editedSettingsAreWrittenToThePrinterAndCompletionShowsOnce() {
        SettingActivity activity = open();
        // The action bar title joins the model and the module type read when the screen opens.
        assertEquals("TSP650II : " + AppSettings.deviceSettings.moduleType, activity.getActionBar().getTitle().toString());
        enterText(tap(activity, NAME), "Counter 1");
        // Choice 1 on the security row selects the PIN setting, which is written as AGSM "2".
        choose(tap(activity, SECURITY), 1);
        SecurityActivity pinScreen = openPinScreen(activity);
        // Row 0, choice 1, opens the PIN entry dialog, which latestDialog then returns.
        choose(tapRow(pinScreen, R.id.listView_security, 0), 1);
        enterText(latestDialog(), "4711");
        pinScreen.findViewById(R.id.button_done).performClick();

        update(activity);
        assertTrue(activity.isFinishing());
        // The write goes out with empty port settings. The name is written both to AGLN and as the
        // iOS name in ADIPS, and ADDCP 255 shows that auto connect was left off.
        assertEquals("", printer.portSettings);
        assertEquals("\"Counter 1\"", printer.settings.get("AGLN"));
        assertEquals("\"Counter 1\",0", printer.settings.get("ADIPS"));
        assertEquals("2", printer.settings.get("AGSM"));
        assertEquals("\"4711\"", printer.settings.get("AGFP"));
        assertEquals("255", printer.settings.get("ADDCP"));

        // Completion is reported only once: the first resume shows the dialog, and a second pause
        // and resume shows none.
        ShadowAlertDialog.reset();
        main.resume();
        assertEquals(main.get().getString(R.string.complete_description), text(latestDialog()));
        ShadowAlertDialog.reset();
        main.pause().resume();
        assertNull(latestDialog());
    }

    @Test
    public void pinSecurityTurnsAutoConnectOffAfterTheWrite() {
        SettingActivity activity = open();
        // Setting AppSettings directly skips the dialog that guards this mix; the write still sets
        // AGSM and turns auto connect off with ADDCP 255 and ADNRP 0.
        AppSettings.deviceSettings.autoConnectEnable = true;
        AppSettings.deviceSettings.securitySetting = AppSettings.SecuritySetting.PIN_Code;
        update(activity);
        assertTrue(activity.isFinishing());
        assertEquals("2", printer.settings.get("AGSM"));
        assertEquals("255", printer.settings.get("ADDCP"));
        assertEquals("0", printer.settings.get("ADNRP"));
    }

    @Test
    public void pinEntryKeepsFourToSixteenCharactersAndLettersOnlyWhenAllowed() {
        SecurityActivity pinScreen = openPinScreen(open());
        choose(tapRow(pinScreen, R.id.listView_security, 0), 1);
        AlertDialog entry = latestDialog();
        EditText input = (EditText) shadowOf(entry).getView();
        // While letters are not allowed, text containing a letter is dropped whole, and longer
        // digit strings are cut to 16 characters.
        input.setText("12a4");
        assertEquals("", input.getText().toString());
        input.setText("12345678901234567890");
        assertEquals("1234567890123456", input.getText().toString());
        press(entry, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234567890123456", pinScreen.pinCode);

        choose(tapRow(pinScreen, R.id.listView_security, 0), 1);
        // Three digits fall below the four-character minimum, so an error dialog replaces the
        // entry and the stored PIN is cleared to null.
        enterText(latestDialog(), "123");
        assertEquals(pinScreen.getString(R.string.pincode_character_number_error), text(latestDialog()));
        assertNull(pinScreen.pinCode);

        // Row 1, choice 1, allows letters; the next entry dialog then takes plain text and accepts
        // "ab12".
        choose(tapRow(pinScreen, R.id.listView_security, 1), 1);
        assertTrue(AppSettings.allowAlphabetPinCode);
        choose(tapRow(pinScreen, R.id.listView_security, 0), 1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, inputType(latestDialog()));
        enterText(latestDialog(), "ab12");
        pinScreen.findViewById(R.id.button_done).performClick();
        assertEquals("ab12", AppSettings.deviceSettings.pinCode);
    }

    @Test
    public void emptyNameIsRefused() {
        SettingActivity activity = open();
        // An empty name leaves the name read from the printer in place.
        enterText(tap(activity, NAME), "");
        assertEquals("TSP650II", AppSettings.deviceSettings.deviceName);
    }

    @Test
    public void autoConnectWithPinSecurityAsksToSwitchToSspAndLocksSecurity() {
        SettingActivity activity = open();
        // Security is set to PIN first, so turning auto connect on raises a question instead of
        // applying at once.
        choose(tap(activity, SECURITY), 1);
        choose(tap(activity, AUTO_CONNECT), 0);
        AlertDialog question = latestDialog();
        assertEquals(activity.getString(R.string.AutoConnectionAlert), text(question));
        assertFalse(AppSettings.deviceSettings.autoConnectEnable);
        // Accepting also switches security to SSP. Afterwards the security row only shows a lock
        // alert, and dismissing it changes nothing.
        press(question, AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppSettings.deviceSettings.autoConnectEnable);
        assertEquals(AppSettings.SecuritySetting.SSP, AppSettings.deviceSettings.securitySetting);

        AlertDialog locked = tap(activity, SECURITY);
        assertEquals(activity.getString(R.string.SecuritySettingAlert), text(locked));
        press(locked, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(AppSettings.SecuritySetting.SSP, AppSettings.deviceSettings.securitySetting);
    }

    @Test
    public void unpluggedPrinterShowsFailureDialogOnUpdate() {
        SettingActivity activity = open();
        // With the printer gone, the write fails: the screen stays open and shows the
        // communication error, and settingsUpdated stays false.
        printer.unplug();
        update(activity);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.cannot_communicate_message), text(latestDialog()));
        assertFalse(AppSettings.settingsUpdated);
    }

    @Test
    public void helpRowShowsHelp() {
        SettingActivity activity = open();
        tap(activity, HELP);
        Intent intent = nextStarted(activity);
        HelpActivity help = start(HelpActivity.class, intent);
        assertEquals(help.getString(R.string.help), help.getTitle().toString());
        // The help screen's content is a ScrollView whose first child is the TextView holding
        // help_text.
        ScrollView scroll = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }
}
