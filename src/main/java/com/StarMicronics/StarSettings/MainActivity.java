/*
 * Tapping a list row either opens a network entry in a browser or starts one of three background
 * tasks. Each task writes its outcome to activity fields: deviceFound, firmwareSupported and a
 * per-flow settings object. Its onPostExecute then reads those fields on the UI thread to dismiss
 * the progress dialog and open a settings screen or show an error. onResume resets the flags,
 * builds a new PrinterScanner over the shared devices list and starts it, and onPause cancels it.
 * The spinner choice, port name, search filter and loaded settings reach other screens through
 * static AppSettings fields; only the third flow's firmware version travels as an intent extra.
 */
package com.StarMicronics.StarSettings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import printer.bluetooth.PrinterConnection;
import printer.bluetooth.PrinterException;
import printer.bluetooth.PrinterPort;
import settings.ConnectionState;
import settings.ModelInfo;

/**
 * Main screen that lists discovered printers and, on a tap, routes the entry by the address
 * prefixes it contains to one of three settings flows. Each flow loads the printer's current
 * settings on a background task, stores them in AppSettings and starts the matching settings
 * activity.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Intent extra key under which the third flow passes its float firmware version to the
     * settings activity it starts.
     */
    static String FW_VERSION_EXTRA = "FwVersionIntent";
    /**
     * Lets the local task classes build intents against the activity, since inside them "this"
     * refers to the task.
     */
    private final Context activityContext = this;
    ArrayAdapter<String> listAdapter;
    ListView printerList;
    ArrayAdapter spinnerAdapter;
    Spinner btSettingsSpinner;
    TextView spinnerTitle;
    TextView btDeviceHeader;
    TextView notFoundFooter;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * for any other code are ignored there.
     */
    private final int permissionRequestCode = 1000;
    /**
     * Backing list for listAdapter, also handed to PrinterScanner. Every click path cuts each
     * entry at its first newline, so entries are expected to hold an address line followed by more
     * text.
     */
    List<String> devices = new ArrayList<>();
    /**
     * Written by whichever task runs, in doInBackground, and read in that task's onPostExecute;
     * onResume resets it to false before each new scan.
     */
    boolean deviceFound = false;
    /**
     * Written only by the third flow. False there means checkFirmware rejected or failed to reach
     * the printer, which selects the unsupported-firmware message.
     */
    boolean firmwareSupported = false;
    /**
     * Each of these three fields holds the settings one flow's task has read, until its
     * onPostExecute copies them into AppSettings.
     */
    PrinterConfig btSettings = null;
    ModelInfo syncrownSettings = null;
    ConnectionState woosimSettings = null;
    /**
     * Created anew in every onResume and cancelled in onPause.
     */
    private PrinterScanner scanner = null;

    /**
     * Requests both connect and scan permissions together when either one is denied, and requests
     * nothing when both are already granted; the answer arrives in onRequestPermissionsResult.
     */
    private void requestBluetoothPermissions() {
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, permissionRequestCode);
        }
    }

    /**
     * Must run after setContentView, because findViewById looks the views up in the inflated
     * layout.
     */
    protected void bindViews() {
        printerList = findViewById(R.id.listView_securitySettings);
        spinnerTitle = findViewById(R.id.textView_spinnerTitle);
        btSettingsSpinner = findViewById(R.id.spinner_btsettings);
    }

    /**
     * ArrayAdapter keeps the given list as its backing store, so listAdapter.clear() in onResume
     * also empties devices.
     */
    protected void setupAdapters() {
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, devices);
        printerList.setAdapter(listAdapter);

        // Spinner entries come from a string array resource; onItemSelected only cares whether
        // position 0 is chosen.
        String[] spinnerItems = getResources().getStringArray(R.array.security_settings);
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
        btSettingsSpinner.setAdapter(spinnerAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Locks the screen to the orientation the activity was created in, so later rotation of
        // the device does not change it; any other orientation value leaves the request unchanged.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

        bindViews();

        // Plain TextViews serve as the list's header and footer; onResume resets the footer to the
        // not-found text before each scan.
        btDeviceHeader = new TextView(this);
        btDeviceHeader.setText(getString(R.string.lan_bt_device));
        btDeviceHeader.setOnClickListener(null);
        printerList.addHeaderView(btDeviceHeader);
        notFoundFooter = new TextView(this);
        notFoundFooter.setText(getString(R.string.lan_notfind));
        notFoundFooter.setOnClickListener(null);
        printerList.addFooterView(notFoundFooter);

        btSettingsSpinner.setOnItemSelectedListener(this);
        setupAdapters();

        // Runtime Bluetooth connect and scan permissions exist only from API level S onward, so
        // earlier versions skip the request.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            requestBluetoothPermissions();
        }

        printerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView av, View v, int position, long id) {
                // Built before the try so the catch below can dismiss it; on the tcp path it is
                // never shown.
                ProgressDialog dialog = new ProgressDialog(v.getContext());
                try {

                    String printerName = (String) av.getItemAtPosition(position);

                    if (printerName.toLowerCase().startsWith("tcp:")) {
                        String text = printerName.substring(4, printerName.indexOf("\n"));
                        Uri webpage = Uri.parse("http://" + text);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(webIntent);
                    } else {
                        // Cancelling only hides the dialog: the task keeps running, and its
                        // onPostExecute still dismisses the dialog and navigates.
                        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialog.setCancelable(true);
                        dialog.show();
                        // The address is the text before the first newline and serves as the port
                        // name in every flow. The prefix tests below use contains on the whole
                        // entry, in order, and the first match wins; an entry matching none of
                        // them starts no task.
                        final String address = printerName.substring(0, printerName.indexOf("\n"));

                        if (printerName.contains("00:12:F3")) {
                            // Records which prefix matched, before the task is started.
                            AppSettings.searchFilter = "00:12:F3";
                            class SettingsLoadTask extends AsyncTask<Void, Void, Integer> {
                                /**
                                 * Each query runs only after the step before it has succeeded. Any
                                 * failure after connect closes the utility and returns false, and
                                 * btSettings and AppSettings.portName are set only after every
                                 * read has succeeded.
                                 */
                                private boolean connect(String printerPortName) {
                                    PrinterSettingsUtility utility = new PrinterSettingsUtility();
                                    String portSettings = "";
                                    // The spinner's first item sets omitPortableOption, which sends
                                    // empty port settings. Any other item sends ";p".
                                    if (!AppSettings.omitPortableOption) {
                                        portSettings = ";p";
                                    }

                                    // When connecting fails, the method returns without calling
                                    // close.
                                    if (!utility.connect(printerPortName, portSettings)) {
                                        Log.e("PrinterSettingUtility", "getPort() failure");
                                        return false;
                                    }

                                    if (!utility.enterATMode()) {
                                        Log.e("PrinterSettingUtility", "enterATmode() failure");
                                        utility.close();
                                        return false;
                                    }

                                    String deviceName = utility.getDeviceName();
                                    if (deviceName == null) {
                                        Log.e("PrinterSettingUtility", "getDeviceName() failure");
                                        utility.close();
                                        return false;
                                    }

                                    String iapName = utility.getIapName();
                                    if (iapName == null) {
                                        Log.e("PrinterSettingUtility", "get_iAPname() failure");
                                        utility.close();
                                        return false;
                                    }

                                    // A Boolean object lets null signal a failed read, distinct
                                    // from a printer that reports false.
                                    Boolean autoConnectSetting = utility.isAutoConnectEnabled();
                                    if (autoConnectSetting == null) {
                                        Log.e("PrinterSettingUtility", "getAutoConnectSetting() failure");
                                        utility.close();
                                        return false;
                                    }

                                    AppSettings.SecuritySetting securitySetting = utility.getSecuritySetting();
                                    if (securitySetting == null) {
                                        Log.e("PrinterSettingUtility", "getSecurity() failure");
                                        utility.close();
                                        return false;
                                    }

                                    // This flow never reads the PIN code, so PrinterConfig
                                    // always receives null here.
                                    String pinCode = null;
                                    String moduleInfo = utility.getModuleInfo();
                                    if (moduleInfo == null) {
                                        Log.e("PrinterSettingUtility", "getModuleInfo() failure");
                                        utility.close();
                                        return false;
                                    }
                                    // Every value was read before close, so the config is built
                                    // only from values already in hand.
                                    btSettings = new PrinterConfig(deviceName, iapName, autoConnectSetting, securitySetting, pinCode, moduleInfo);
                                    utility.close();
                                    AppSettings.portName = printerPortName;
                                    return true;
                                }

                                @Override
                                protected Integer doInBackground(Void... params) {
                                    // Only the connect result matters; the Integer returned to
                                    // onPostExecute is never read.
                                    deviceFound = connect(address);
                                    return 0;
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    // Runs on the UI thread and dismisses the dialog first in both
                                    // outcomes.
                                    dialog.dismiss();
                                    if (deviceFound) {
                                        //goto the setting page
                                        AppSettings.deviceSettings = btSettings;
                                        Intent compSettingIntent = new Intent(activityContext, SettingActivity.class);
                                        startActivity(compSettingIntent);
                                    } else {
                                        // show an error dialog
                                        new AlertDialog.Builder(v.getContext())
                                                .setTitle(getString(R.string.error))
                                                .setMessage(getString(R.string.cannot_communicate_message))
                                                .setPositiveButton("OK", null).show();
                                    }
                                }
                            }

                            // A new task instance is built per tap, since an AsyncTask can be
                            // executed only once.
                            new SettingsLoadTask().execute();
                        } else if (printerName.contains("8C:DE:52") ||
                                printerName.contains("34:81:F4") ||
                                printerName.contains("00:11:62")) {

                            // These checks run in a different order from the outer condition. An
                            // entry containing several of these prefixes gets the filter of the
                            // first match here: 00:11:62, then 34:81:F4, else 8C:DE:52.
                            if (printerName.contains("00:11:62")) {
                                AppSettings.searchFilter = "00:11:62";
                            } else if (printerName.contains("34:81:F4")) {
                                AppSettings.searchFilter = "34:81:F4";
                            } else {
                                AppSettings.searchFilter = "8C:DE:52";
                            }

                            class SyncrownCheckTask extends AsyncTask<Void, Void, Integer> {
                                private boolean connectSyncrown(String portName) {
                                    // Stays null only if the PrinterConnection constructor throws,
                                    // which is why the catch tests it before closing.
                                    PrinterConnection connection = null;
                                    try {
                                        // Settings are read only after loadSettings. Any
                                        // PrinterException from connect through close ends the
                                        // attempt with false.
                                        connection = new PrinterConnection(portName, "portable", PrinterSettingsUtility.TIMEOUT_MILLIS, PrinterConnection.DeviceType.StarDeviceTypePortablePrinter);
                                        connection.open();
                                        connection.loadSettings();

                                        String deviceName = connection.getDeviceName();
                                        PrinterConnection.PrinterSecurity security = connection.getSecurityType();

                                        // Name and security are kept in locals, so closing first
                                        // does not lose them.
                                        connection.close();

                                        // This flow reads only the name and security type, so the
                                        // third constructor argument is null.
                                        syncrownSettings = new ModelInfo(deviceName, security, null);
                                        AppSettings.portName = portName;
                                        return true;
                                    } catch (PrinterException e) {
                                        if (connection != null) {
                                            try {
                                                connection.close();
                                            } catch (PrinterException closeError) {
                                                // closing errors are ignored
                                            }
                                        }
                                        return false;
                                    }
                                }

                                /**
                                 * Queries the firmware information for the captured address and
                                 * returns true only when "ModelName" contains "SM-L". A
                                 * PrinterException is logged and yields false. The finally block
                                 * releases the port, even after the return inside the try.
                                 */
                                private boolean isSyncrownModel() {
                                    PrinterPort port = null;
                                    try {
                                        port = PrinterPort.getPort(address, "Portable", PrinterSettingsUtility.TIMEOUT_MILLIS);
                                        Map<?, ?> deviceInfo = port.getFirmwareInformation();
                                        String modelName = (String) deviceInfo.get("ModelName");

                                        return modelName.contains("SM-L");
                                    } catch (PrinterException e) {
                                        Log.e("PrinterSettingUtility", e.getMessage());
                                    } finally {
                                        if (port != null) {
                                            try {
                                                PrinterPort.releasePort(port);
                                            } catch (PrinterException e) {
                                                // closing errors are ignored
                                            }
                                        }
                                    }

                                    return false;
                                }

                                @Override
                                protected Integer doInBackground(Void... params) {
                                    // For any other model deviceFound is not assigned, so it keeps
                                    // the value onResume reset it to and the error dialog is
                                    // shown.
                                    if (isSyncrownModel()) {
                                        deviceFound = connectSyncrown(address);
                                    }

                                    return 0;
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    dialog.dismiss();
                                    if (deviceFound) {
                                        //goto the setting page
                                        AppSettings.syncrownSettings = syncrownSettings;
                                        Intent compSettingIntent = new Intent(activityContext, SyncrownSettingActivity.class);
                                        startActivity(compSettingIntent);
                                    } else {
                                        // show an error dialog
                                        new AlertDialog.Builder(v.getContext())
                                                .setTitle(getString(R.string.error))
                                                .setMessage(getString(R.string.cannot_communicate_message))
                                                .setPositiveButton("OK", null).show();
                                    }
                                }
                            }

                            new SyncrownCheckTask().execute();
                        } else if (printerName.contains("00:15:0E") || printerName.contains("1C:B8:57")) {
                            if (printerName.contains("1C:B8:57")) {
                                AppSettings.searchFilter = "1C:B8:57";
                            } else {
                                AppSettings.searchFilter = "00:15:0E";
                            }

                            class FirmwareCheckTask extends AsyncTask<Void, Void, Integer> {
                                /**
                                 * Starts at 1.0f and is overwritten either by a parsed reply or,
                                 * after a timeout, by the port's firmware information;
                                 * onPostExecute sends it as the extra.
                                 */
                                float firmwareVersion = 1.0f;

                                /**
                                 * Asks the printer for its model name and firmware version and checks whether the firmware is supported.
                                 * If the printer does not answer in time, the firmware version is read from the port information instead.
                                 *
                                 * @return true if the firmware is supported or the version could be read after a timeout, else false.
                                 */
                                private boolean checkFirmware() {
                                    PrinterPort port = null;
                                    boolean result = false;
                                    boolean timedOut = false;
                                    try {
                                        // Opens the port with "portable" and writes the four
                                        // command bytes before polling for a reply.
                                        port = PrinterPort.getPort(address, "portable", PrinterSettingsUtility.TIMEOUT_MILLIS);
                                        byte[] cmd = {0x1b, 0x1d, 0x00, 0x00};
                                        port.writePort(cmd, 0, cmd.length);

                                        // The 8000 ms limit below is measured from this moment,
                                        // just after the write; the 100 ms sleep gives the reply
                                        // time to start arriving before the first read.
                                        long writeTime = System.currentTimeMillis();
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException ignored) {
                                        }
                                        // Each read appends at offset total into the 100-byte
                                        // buffer, so a reply split across several reads is joined.
                                        byte[] b = new byte[100];
                                        int total = 0;
                                        boolean checkNewline = true;
                                        boolean newline = false;
                                        do {
                                            int read = port.readPort(b, total, 100 - total);
                                            if (read > 0) {
                                                total += read;
                                                if (total >= 2) {
                                                    // Scans adjacent byte pairs backward looking for
                                                    // 0x0A followed by 0x00; n > 0 keeps n - 1 in range,
                                                    // and checkNewline stops the scan once a pair is
                                                    // found. Example: with total 5 the pairs checked are
                                                    // (3,4), (2,3), (1,2) and (0,1).
                                                    for (int n = (total - 1); n > 0 && checkNewline; n--) {
                                                        if ((b[n - 1] == 0x0A) && (b[n] == 0x00)) {
                                                            newline = true;
                                                            checkNewline = false;
                                                        }
                                                    }
                                                    if (newline) {
                                                        // Bytes are decoded with the platform default
                                                        // charset. Example: "SM-S220iVer2.8..." gives model
                                                        // "SM-S220I" and version "2.8"; 2.8 is below 3.0, so
                                                        // result stays false. The same reply with "3.1"
                                                        // gives true. A model outside the four listed is
                                                        // accepted at any version.
                                                        String reply = new String(b, 0, total);
                                                        String modelName = reply.substring(0, reply.indexOf("Ver")).toUpperCase(Locale.US);
                                                        firmwareVersion = Float.valueOf(reply.substring(reply.indexOf("Ver") + 3, reply.indexOf("Ver") + 3 + 3));
                                                        if (modelName.contains("SM-S21") || modelName.contains("SM-S22") || modelName.contains("SM-T30") || modelName.contains("SM-T40")) {
                                                            if (firmwareVersion >= 3.0) {
                                                                result = true;
                                                            }
                                                        } else {
                                                            result = true;
                                                        }
                                                        // Leaves the loop before the sleep and the timeout
                                                        // check. This break is the only way a found newline
                                                        // ends the loop, since the while condition is never
                                                        // reached with newline true.
                                                        break;
                                                    }
                                                }
                                            }
                                            // A 10 ms pause between polls.
                                            try {
                                                Thread.sleep(10);
                                            } catch (InterruptedException ignored) {
                                            }

                                            long currenttime = System.currentTimeMillis();
                                            // Checked on every pass, including passes that read
                                            // nothing; once more than 8000 ms have passed,
                                            // timedOut routes control to the fallback below.
                                            if (currenttime - writeTime > 8000) {//timeout time
                                                timedOut = true;
                                                break;
                                            }
                                        } while (!newline);
                                    } catch (PrinterException | IndexOutOfBoundsException e) {
                                        Log.e("PrinterSettingUtility", e.getMessage());
                                    } finally {
                                        // The first port is released here, before the fallback
                                        // reuses the variable for a second getPort.
                                        if (port != null) {
                                            try {
                                                PrinterPort.releasePort(port);
                                            } catch (PrinterException e) {
                                                // closing errors are ignored
                                            }
                                        }
                                    }

                                    // A reply that arrived in time decides the result. A
                                    // PrinterException, or a reply without "Ver" and three
                                    // characters after it, returns false without a timeout.
                                    if (!timedOut) {
                                        return result;
                                    }

                                    // The fallback opens a second port with "Portable" and parses
                                    // "FirmwareVersion", for example "2.5" to 2.5. The model is
                                    // not checked on this path, so any version that can be read
                                    // returns true.
                                    try {
                                        // Retrieve the firmware version from the port information
                                        port = PrinterPort.getPort(address, "Portable", PrinterSettingsUtility.TIMEOUT_MILLIS);
                                        Map<?, ?> deviceInfo = port.getFirmwareInformation();
                                        firmwareVersion = Float.valueOf((String) deviceInfo.get("FirmwareVersion"));
                                    } catch (PrinterException printerException) {
                                        Log.e("PrinterSettingUtility", printerException.getMessage());
                                        // The finally block still releases the port after this
                                        // return.
                                        return false;
                                    } finally {
                                        if (port != null) {
                                            try {
                                                PrinterPort.releasePort(port);
                                            } catch (PrinterException e) {
                                                // closing errors are ignored
                                            }
                                        }
                                    }

                                    return true;
                                }

                                /**
                                 * Reads the name, port name, auto-connect flag and security type
                                 * after loadSettings. Like the second flow, any PrinterException
                                 * closes the connection if it was created and returns false.
                                 */
                                private boolean connectPortable(String portName) {
                                    PrinterConnection connection = null;
                                    try {
                                        connection = new PrinterConnection(portName, "portable", PrinterSettingsUtility.TIMEOUT_MILLIS, PrinterConnection.DeviceType.StarDeviceTypePortablePrinter);
                                        connection.open();
                                        connection.loadSettings();

                                        String deviceName = connection.getDeviceName();
                                        String iapName = connection.getIosPortName();
                                        Boolean autoConnectSetting = connection.isAutoConnect();
                                        PrinterConnection.PrinterSecurity securitySetting = connection.getSecurityType();

                                        // All four values are already in locals, so the connection
                                        // is closed before the state object is built.
                                        connection.close();
                                        // The last argument is null because no further value is
                                        // read in this flow.
                                        woosimSettings = new ConnectionState(deviceName, iapName, autoConnectSetting, securitySetting, null);
                                        AppSettings.portName = portName;
                                        return true;
                                    } catch (PrinterException e) {
                                        if (connection != null) {
                                            try {
                                                connection.close();
                                            } catch (PrinterException closeError) {
                                                // closing errors are ignored
                                            }
                                        }
                                        return false;
                                    }
                                }

                                @Override
                                protected Integer doInBackground(Void... params) {
                                    // connectPortable runs only when the firmware check passes;
                                    // otherwise deviceFound keeps the value onResume reset it to.
                                    firmwareSupported = checkFirmware();
                                    if (firmwareSupported) {
                                        deviceFound = connectPortable(address);
                                    }
                                    return 0;
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    // There are three outcomes: success opens the settings screen
                                    // with the firmware extra, a failed firmware check shows the
                                    // unsupported message, and a passed check with a failed
                                    // connection shows the communication error.
                                    dialog.dismiss();
                                    if (deviceFound) {
                                        //goto the setting page
                                        AppSettings.woosimSettings = woosimSettings;
                                        Intent compSettingIntent = new Intent(activityContext, WoosimSettingActivity.class);
                                        // Stored as a float extra, so the receiving activity must
                                        // read it back as a float.
                                        compSettingIntent.putExtra(FW_VERSION_EXTRA, firmwareVersion);
                                        startActivity(compSettingIntent);
                                    } else {
                                        // show an error dialog
                                        if(!firmwareSupported){
                                            // show non-supported firmware error dialog
                                            new AlertDialog.Builder(v.getContext())
                                                    .setTitle(getString(R.string.error))
                                                    .setMessage(getString(R.string.non_supported_firmware_message))
                                                    .setPositiveButton("OK", null).show();
                                        } else {
                                            // Reached only when checkFirmware returned true but
                                            // connectPortable failed.
                                            new AlertDialog.Builder(v.getContext())
                                                    .setTitle(getString(R.string.error))
                                                    .setMessage(getString(R.string.cannot_communicate_message))
                                                    .setPositiveButton("OK", null).show();
                                        }
                                    }
                                }
                            }

                            new FirmwareCheckTask().execute();
                        }
                    }

                } catch (Exception e) {
                    // Catches failures while the entry is parsed and the task is started, such as
                    // a missing newline. Exceptions inside a task happen later on its background
                    // thread and never reach this catch, because execute returns at once.
                    Log.e("PrinterSettingUtility", e.getMessage());
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * The flag is read when the first flow's connect runs, so a spinner change affects only the
     * next tap.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        // Position 0 selects empty port settings in the first flow, and every other position
        // selects ";p".
        AppSettings.omitPortableOption = position == 0;
    }

    /**
     * Leaves omitPortableOption at its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the scanner built in the last onResume; the next onResume builds a fresh one
        // instead of restarting this one.
        scanner.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {

            // Shows the notice unless exactly two results came back and both were granted. A
            // cancelled request, which delivers empty arrays, also shows it; the permissions are
            // not requested again here.
            if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.bluetooth_permission_notice), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared so that a result from an earlier tap cannot carry over into the next task.
        deviceFound = false;
        firmwareSupported = false;

        // The new scanner gets the adapter, footer, list and devices to fill; the previous one was
        // cancelled in onPause.
        scanner = new PrinterScanner(listAdapter, notFoundFooter, printerList, devices, this);

        // The list and footer are reset before the scan starts, so entries from an earlier scan
        // are dropped.
        listAdapter.clear();
        listAdapter.notifyDataSetChanged();
        notFoundFooter.setText(getString(R.string.lan_notfind));

        scanner.start();

        // When AppSettings.settingsUpdated is set, a completion dialog is shown once and the flag
        // is cleared, so later resumes do not repeat it.
        if (AppSettings.settingsUpdated) {
            new AlertDialog.Builder(activityContext).setTitle(getString(R.string.complete)).setMessage(getString(R.string.complete_description)).setNegativeButton("OK", null).show();
            AppSettings.settingsUpdated = false;
        }
    }
}
