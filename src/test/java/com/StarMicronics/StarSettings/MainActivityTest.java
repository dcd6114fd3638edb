/*
 * Drives MainActivity under Robolectric through the inherited AppTestBase helpers. Printers are
 * plugged in with plug before startMain, and the scan list is read back with entries. Tapping an
 * entry with tapEntry either starts another activity, checked with nextStarted, or ends in a
 * dialog, checked with messageAfterTask. Settings read from a tapped printer are left in static
 * AppSettings fields, which the assertions then inspect.
 */
package com.StarMicronics.StarSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import printer.bluetooth.PrinterConnection;
import printer.bluetooth.SimulatedPrinter;

public class MainActivityTest extends AppTestBase {

    @Test
    public void mainScreenShowsHeaderFooterSpinnerAndAsksForBluetoothPermissions() {
        MainActivity activity = startMain();
        ListView list = activity.findViewById(R.id.listView_securitySettings);
        // Exactly one header and one footer wrap the scanned entries, so these counts leave the
        // printers out; the footer also serves as the scan status line checked later.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(activity.getString(R.string.lan_bt_device), activity.btDeviceHeader.getText().toString());
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(activity.getString(R.string.lan_notfind), activity.notFoundFooter.getText().toString());
        // The Bluetooth settings spinner offers two choices; the desktop test below selects the
        // second one.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_btsettings)).getAdapter().getCount());
        // Starting the screen is enough to request both Bluetooth permissions, in this order.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void permissionNoticeShowsUnlessBothPermissionsAreGranted() {
        MainActivity activity = startMain();
        String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        // Granting both permissions raises no toast.
        activity.onRequestPermissionsResult(1000, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        // A single denial among the two is enough to show the notice.
        activity.onRequestPermissionsResult(1000, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.bluetooth_permission_notice), ShadowToast.getTextOfLatestToast());
        // The reset keeps the next assertion from seeing the earlier toast.
        ShadowToast.reset();
        // An empty result, with no permissions and no grants, also counts as not granted and shows
        // the notice.
        activity.onRequestPermissionsResult(1000, new String[0], new int[0]);
        assertEquals(activity.getString(R.string.bluetooth_permission_notice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanListsSupportedPrintersAndFollowsThemAway() {
        // Five printers are plugged in, but only two are expected in the list: the LAN TSP650II
        // and the Bluetooth printer at 00:12:f3:00:00:05. The LAN ACP-100 and TSP143IIILAN and the
        // Bluetooth entry at AA:BB:CC:00:00:04 are left out.
        plug("TCP:192.0.2.10", "00:11:62:00:00:01", "ACP-100", "1.0");
        plug("TCP:192.0.2.11", "00:11:62:00:00:02", "TSP143IIILAN", "1.0");
        plug("TCP:192.0.2.12", "00:11:62:00:00:03", "TSP650II", "1.0");
        plug("BT:Other", "AA:BB:CC:00:00:04", "TSP650II", "1.0");
        SimulatedPrinter desktop = plug("BT:Desk", "00:12:f3:00:00:05", "TSP650II", "1.0");
        MainActivity activity = startMain();
        TextView status = activity.notFoundFooter;

        // The list fills in after startup, so the test polls until it reaches the expected size
        // instead of asserting at once.
        waitUntil(() -> entries(activity).size() == 2);
        // Each entry's text is the port name, followed by the address and then the model, each on
        // its own line after " - ".
        assertEquals(Arrays.asList("TCP:192.0.2.12\n - 00:11:62:00:00:03\n - TSP650II", "BT:Desk\n - 00:12:f3:00:00:05\n - TSP650II"), entries(activity));
        // Once printers are found, the footer shows the browser description instead of the
        // not-found text.
        assertEquals(activity.getString(R.string.browser_description), status.getText().toString());

        // Unplugging one printer drops only its entry; once every plugged printer is gone, the
        // list empties and the footer falls back to the not-found text.
        desktop.unplug();
        waitUntil(() -> entries(activity).size() == 1);
        for (SimulatedPrinter printer : printers) {
            printer.unplug();
        }
        waitUntil(() -> entries(activity).isEmpty() && status.getText().toString().equals(activity.getString(R.string.lan_notfind)));
    }

    @Test
    public void tapOnLanEntryOpensItsWebPage() {
        plug("TCP:127.0.0.1", "00:11:62:00:00:01", "TSP650II", "1.0");
        MainActivity activity = startMain();
        tapEntry(activity, "TCP:127.0.0.1");
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1", intent.getDataString());
    }

    @Test
    public void tapOnDesktopEntryReadsItsSettingsWithAtCommands() {
        SimulatedPrinter printer = plug("BT:Desk", "00:12:F3:00:00:05", "TSP650II", "1.0");
        // Quoted values come back unquoted: AGLN becomes deviceName and the name in ADIPS becomes
        // iapName, while ADDCP 0 with ADNRP 1 reads as autoConnectEnable true.
        printer.settings.put("AGLN", "\"Kitchen\"");
        printer.settings.put("ADIPS", "\"KitchenIOS\",0");
        printer.settings.put("ADDCP", "0");
        printer.settings.put("ADNRP", "1");
        MainActivity activity = startMain();
        ((Spinner) activity.findViewById(R.id.spinner_btsettings)).setSelection(1);
        // With the spinner's second item selected, the desktop printer is opened with port
        // settings ";p", as the assertion below shows.
        tapEntry(activity, "BT:Desk");
        assertEquals(SettingActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(";p", printer.portSettings);
        // The read values are kept in the static AppSettings fields together with the port name;
        // with no AGSM set, security reads as SSP and no PIN is read back.
        PrinterConfig config = AppSettings.deviceSettings;
        assertEquals("Kitchen", config.deviceName);
        assertEquals("KitchenIOS", config.iapName);
        assertTrue(config.autoConnectEnable);
        assertEquals(AppSettings.SecuritySetting.SSP, config.securitySetting);
        assertNull(config.pinCode);
        // The default TSP650II module reports this module type.
        assertEquals("IFBD-HB05/06, BB05", config.moduleType);
        assertEquals("BT:Desk", AppSettings.portName);
    }

    @Test
    public void failedReadShowsErrorDialog() {
        // a security mode the app cannot read
        plug("BT:Desk", "00:12:F3:00:00:05", "TSP650II", "1.0").settings.put("AGSM", "1");
        MainActivity activity = startMain();
        // Earlier dialogs are cleared so that the assertion sees only the dialog from this tap.
        ShadowAlertDialog.reset();
        tapEntry(activity, "BT:Desk");
        assertEquals(activity.getString(R.string.cannot_communicate_message), messageAfterTask());
        // A failed read starts no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapOnSmLEntryReadsNameAndSecurity() {
        // An SM-L200 entry opens SyncrownSettingActivity; AGSM "2" reads as PINCODE, and the
        // device name comes back as the model.
        SimulatedPrinter printer = plug("BT:SM-L200", "00:11:62:00:00:06", "SM-L200", "1.0");
        printer.settings.put("AGSM", "2");
        openSettings("BT:SM-L200", SyncrownSettingActivity.class);
        assertEquals("SM-L200", AppSettings.syncrownSettings.deviceName);
        assertEquals(PrinterConnection.PrinterSecurity.PINCODE, AppSettings.syncrownSettings.securityType);
        assertEquals("BT:SM-L200", AppSettings.portName);
    }

    @Test
    public void entryWithSmLPrefixButOtherModelIsRefused() {
        // Because it reports model TSP100, this entry is refused with the same communication error
        // as a failed read.
        plug("BT:Other", "34:81:F4:00:00:07", "TSP100", "1.0");
        MainActivity activity = startMain();
        ShadowAlertDialog.reset();
        tapEntry(activity, "BT:Other");
        assertEquals(activity.getString(R.string.cannot_communicate_message), messageAfterTask());
    }

    @Test
    public void tapOnPortableEntryChecksFirmwareAndReadsSettings() {
        // A portable model opens WoosimSettingActivity; firmware "3.1" passes the check and is
        // kept as a float, and ADIPS supplies the iOS port name.
        SimulatedPrinter printer = plug("BT:SM-S210i", "00:15:0E:00:00:08", "SM-S210i", "3.1");
        printer.settings.put("ADIPS", "\"PortableIOS\",0");
        WoosimSettingActivity settings = openSettings("BT:SM-S210i", WoosimSettingActivity.class);
        assertEquals(3.1f, settings.firmwareVersion, 0.001f);
        assertEquals("SM-S210i", AppSettings.woosimSettings.deviceName);
        assertEquals("PortableIOS", AppSettings.woosimSettings.iosPortName);
        assertFalse(AppSettings.woosimSettings.autoConnect);
        assertEquals(PrinterConnection.PrinterSecurity.SSP, AppSettings.woosimSettings.securityType);
    }

    @Test
    public void firmwareBelowThreeIsRefusedOnlyForFourModelFamilies() {
        // Each of these four models at firmware 2.9 is refused, while the SM-R410 at 1.0 opens its
        // settings screen, so the firmware floor applies only to these families.
        List<String> refused = Arrays.asList("SM-S220i", "SM-T300i", "SM-T400i", "SM-S210i");
        for (String model : refused) {
            plug("BT:" + model, "00:15:0E:00:00:09", model, "2.9");
        }
        plug("BT:SM-R410", "1C:B8:57:00:00:10", "SM-R410", "1.0");
        MainActivity activity = startMain();
        for (String model : refused) {
            // The reset sits inside the loop so that each tap's dialog is checked on its own.
            ShadowAlertDialog.reset();
            tapEntry(activity, "BT:" + model);
            assertEquals(activity.getString(R.string.non_supported_firmware_message), messageAfterTask());
        }
        tapEntry(activity, "BT:SM-R410");
        assertEquals(WoosimSettingActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void firmwareReplyWithoutVersionIsRefused() {
        // the reply ends right after "Ver"
        plug("BT:SM-R410", "1C:B8:57:00:00:13", "SM-R410", "");
        MainActivity activity = startMain();
        ShadowAlertDialog.reset();
        // An empty version is refused like a low one, with the firmware message rather than the
        // communication error.
        tapEntry(activity, "BT:SM-R410");
        assertEquals(activity.getString(R.string.non_supported_firmware_message), messageAfterTask());
    }
}
