package com.StarMicronics.StarSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import printer.bluetooth.SimulatedPrinter;

/**
 * Drives the app as a user does: plugs stand-in printers, starts MainActivity, taps list rows and
 * answers dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    final List<SimulatedPrinter> printers = new ArrayList<>();
    final List<ActivityController<?>> controllers = new ArrayList<>();
    ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        for (SimulatedPrinter printer : printers) {
            printer.unplug();
        }
        AppSettings.settingsUpdated = false;
        AppSettings.omitPortableOption = true;
        AppSettings.allowAlphabetPinCode = false;
    }

    SimulatedPrinter plug(String portName, String macAddress, String modelName, String firmwareVersion) {
        SimulatedPrinter printer = new SimulatedPrinter(portName, macAddress, modelName, firmwareVersion);
        printer.plug();
        printers.add(printer);
        return printer;
    }

    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    MainActivity startMain() {
        MainActivity activity = start(MainActivity.class, null);
        main = (ActivityController<MainActivity>) controllers.get(controllers.size() - 1);
        // the permission request MainActivity starts on API 31 and later
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> entries(MainActivity activity) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < activity.listAdapter.getCount(); i++) {
            entries.add(activity.listAdapter.getItem(i));
        }
        return entries;
    }

    /**
     * Waits until the main list shows the entry of portName, then taps it.
     */
    static void tapEntry(MainActivity activity, String portName) {
        waitUntil(() -> entries(activity).stream().anyMatch(entry -> entry.startsWith(portName + "\n")));
        List<String> entries = entries(activity);
        ListView list = activity.findViewById(R.id.listView_securitySettings);
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).startsWith(portName + "\n")) {
                // position 0 is the header row
                list.performItemClick(list, i + 1, i + 1);
            }
        }
    }

    /**
     * Waits for the activity that activity starts, and returns its intent.
     */
    static Intent nextStarted(Activity activity) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Taps the entry of portName on a new main screen and starts the settings screen it opens.
     */
    <T extends Activity> T openSettings(String portName, Class<T> activityClass) {
        MainActivity activity = startMain();
        tapEntry(activity, portName);
        Intent intent = nextStarted(activity);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        main.pause();
        return start(activityClass, intent);
    }

    /**
     * Taps row position of the settings list and returns the dialog it shows, if any.
     */
    static AlertDialog tapRow(Activity activity, int listId, int position) {
        ShadowAlertDialog.reset();
        ListView list = activity.findViewById(listId);
        list.performItemClick(list, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void enterText(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The input type of the text field in dialog.
     */
    static int inputType(AlertDialog dialog) {
        return ((EditText) shadowOf(dialog).getView()).getInputType();
    }

    static void choose(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Presses Done, then Update, and waits for the write to end with the screen closed or a
     * dialog shown.
     */
    static void update(Activity activity) {
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.button_done).performClick();
        AlertDialog confirmation = latestDialog();
        press(confirmation, AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> activity.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != confirmation);
    }

    /**
     * Waits for the dialog that follows the progress dialog of a task, and returns its message.
     */
    static String messageAfterTask() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return text(ShadowAlertDialog.getLatestAlertDialog());
    }

    static String text(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
