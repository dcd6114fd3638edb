/*
 * Builds a six-row settings list from the static AppSettings.woosimSettings, edits those values in
 * place through dialogs or other screens, and sends them to the printer only when Done is
 * confirmed. onCreate reads the firmware version from the intent, creates adapter over items, and
 * calls refreshItems to turn the current settings into rows. Every edit and onResume call
 * refreshItems again, so the list follows the shared state. onItemClick dispatches by row
 * position, so row order and positions must match. Saving runs applySettings on an AsyncTask
 * worker behind a non-cancelable spinner, then finishes the screen on success or shows an error.
 */
package com.StarMicronics.StarSettings;

import printer.bluetooth.PrinterConnection;
import printer.bluetooth.PrinterException;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that edits the printer settings held in AppSettings.woosimSettings and writes them to
 * the printer once Done is confirmed.
 */
public class WoosimSettingActivity extends Activity implements View.OnClickListener {
    /**
     * Selected index of whichever single-choice dialog is open; the auto-connect and security
     * dialogs both set it before showing and read it on OK.
     */
    int choice;
    /**
     * Lets the anonymous listeners and the task reach the activity, since this inside them means
     * the listener.
     */
    WoosimSettingActivity activity = this;
    /**
     * Stays 1 when the intent lacks FW_VERSION_EXTRA; any value below 5 makes the security row do
     * nothing.
     */
    float firmwareVersion = 1.f;

    // UI
    ListView lstSettings =  null;
    Button   btnDone     =  null;

    /**
     * Must run after setContentView, since the views are looked up in the layout it sets.
     */
    private void bindViews() {
        lstSettings = findViewById(R.id.listView_settings);
        btnDone     = findViewById(R.id.button_done);
    }

    /**
     * Backing list read by adapter; refreshItems refills this same list rather than replacing it,
     * so the adapter keeps the reference it was given.
     */
    List   items   = new ArrayList();
    SimpleAdapter adapter;

    /**
     * Rebuilds every row from AppSettings. Row order must stay in step with the positions 0 to 5
     * handled in onItemClick. The adapter must already exist, so onCreate calls this only after
     * creating it.
     */
    private void refreshItems(){
        /* clear items */
        items.clear();

        /* device name */
        {
            // Each row is a map with main for the title and sub for the current value, the keys
            // bound to text1 and text2 in onCreate.
            Map item = new HashMap();
            item.put("main", getString(R.string.device_name));
            item.put("sub", AppSettings.woosimSettings.deviceName);
            items.add(item);
        }

        /* ios port name */
        {
            Map item = new HashMap();
            item.put("main", getString(R.string.iOS_port_name));
            item.put("sub", AppSettings.woosimSettings.iosPortName);
            items.add(item);
        }

        /* auto connect */
        {
            Map item = new HashMap();
            item.put("main", getString(R.string.auto_connect));
            String[] auto_connect_settings = getResources().getStringArray(R.array.auto_connect_settings);
            // Index 0 labels on and index 1 off, the same order the auto-connect dialog uses for
            // choice.
            item.put("sub", AppSettings.woosimSettings.autoConnect ? auto_connect_settings[0] : auto_connect_settings[1]);
            items.add(item);
        }

        /* security */
        {
            String securityDescription = "";
            // DISABLE and PINCODE both read as PIN Code, matching the dialog that preselects index
            // 2 for both; any other value gives an empty subtitle.
            switch (AppSettings.woosimSettings.securityType) {
                case SSP:
                    securityDescription = "SSP Just Works";
                    break;
                case SSP_NUMERIC_COMPARISON:
                    securityDescription = "SSP Numeric Comparison";
                    break;
                case DISABLE:
                case PINCODE:
                    securityDescription = "PIN Code";
                    break;
                default:
                    securityDescription = "";
                    break;
            }

            Map item = new HashMap();
            item.put("main", getString(R.string.securityLevel));
            item.put("sub", securityDescription);
            items.add(item);
        }

        /* change pin-code */
        {
            Map item = new HashMap();
            item.put("main", getString(R.string.change_pin_code));
            String[] change_pin_code_description = getResources().getStringArray(R.array.change_pin_code_description);
            // A null pinCode picks description 0 and a set one picks description 1; applySettings
            // sends a PIN only when it is not null.
            item.put("sub", AppSettings.woosimSettings.pinCode == null ? change_pin_code_description[0] : change_pin_code_description[1]);
            items.add(item);
        }

        // help
        {
            Map item = new HashMap();
            item.put("main", getString(R.string.help));
            item.put("sub", "");
            items.add(item);
        }

        // Required because items changed in place; without it the list keeps drawing the old rows.
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the AsyncTask worker thread, so it must not touch views. A PrinterException is
     * logged and returns false.
     */
    private boolean applySettings(){
        // Declared outside the try so the catch can close a connection that opened before the
        // failure.
        PrinterConnection conn = null;
        try {
            // Connects by AppSettings.portName rather than the edited
            // woosimSettings.deviceName, so a rename is written to the printer found under its
            // current name.
            conn = new PrinterConnection(
                    AppSettings.portName,
                    "portable",
                    PrinterSettingsUtility.TIMEOUT_MILLIS,
                    PrinterConnection.DeviceType.StarDeviceTypePortablePrinter);

            // open and loadSettings come before every capability query and setter. Each setter
            // runs only when its capability is SUPPORT, so a setting the printer lacks is skipped
            // and the save continues with the rest.
            conn.open();
            conn.loadSettings();

            // device name
            if(conn.getDeviceNameCapability() ==  PrinterConnection.Availability.SUPPORT) {
                conn.setDeviceName(AppSettings.woosimSettings.deviceName);
            }

            // ios port name
            if (conn.getIosPortNameCapability() ==  PrinterConnection.Availability.SUPPORT) {
                conn.setIosPortName(AppSettings.woosimSettings.iosPortName);
            }

            // security
            if(conn.getSecurityTypeCapability() ==  PrinterConnection.Availability.SUPPORT) {
                conn.setSecurityType(AppSettings.woosimSettings.securityType);
            }

            // auto connect
            if (conn.getAutoConnectCapability() ==  PrinterConnection.Availability.SUPPORT) {
                conn.setAutoConnect(AppSettings.woosimSettings.autoConnect);
            }

            // change pin-code
            if (conn.getSecurityTypeCapability() == PrinterConnection.Availability.SUPPORT) {
                // Checked after setSecurityType in the same session, and only when PIN security is
                // reported and pinCode is not null; otherwise no PIN is sent.
                if ((conn.getSecurityType() == PrinterConnection.PrinterSecurity.PINCODE) &&
                    (AppSettings.woosimSettings.pinCode != null))
                {
                        conn.setPinCode(AppSettings.woosimSettings.pinCode);
                }
            }

            // save
            conn.storeSettings();

            // close to write change
            conn.close();
        } catch (PrinterException e) {
            Log.e("StarSettingUtility", e.getMessage());
            // conn stays null only when the constructor threw. An error from close is ignored, so
            // the caller still gets false for the first failure.
            if (conn != null) {
                try {
                    conn.close();
                } catch (PrinterException closeError) {
                    // closing errors are ignored
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Only btnDone registers this listener. Choosing do_not_update closes the dialog and sends
     * nothing, but the edits stay in AppSettings for the next Done.
     */
    public void onClick(View v) {
        new AlertDialog.Builder(v.getContext())
                .setMessage(getString(R.string.update_confirmation_message))
                .setPositiveButton(
                        getString(R.string.update),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // save settings
                                final ProgressDialog progressDialog = new ProgressDialog(activity);

                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                // doInBackground keeps the blocking printer I/O off the main
                                // thread, and onPostExecute runs back on the main thread, where
                                // dialogs and finish are allowed.
                                class SaveSettingsTask extends AsyncTask<Void, Void, Boolean> {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        return applySettings();
                                    }
                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        progressDialog.dismiss();
                                        if (success) {
                                            // On success, sets the settingsUpdated flag and closes
                                            // this screen.
                                            AppSettings.settingsUpdated = true;
                                            finish();
                                        }
                                        else {
                                            // On failure the screen stays open with the edited
                                            // values, so Done can be tried again.
                                            new AlertDialog.Builder(activity)
                                                    .setTitle(getString(R.string.error))
                                                    .setMessage(getString(R.string.cannot_communicate_message))
                                                    .setNegativeButton("OK", null)
                                                    .show();
                                        }
                                    }
                                }

                                new SaveSettingsTask().execute();
                            }
                        })
                .setNegativeButton(getString(R.string.do_not_update), null)
                .show();
    }

    /* Initialize */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Intent intent = getIntent();
        firmwareVersion = intent.getFloatExtra(MainActivity.FW_VERSION_EXTRA, 1.f);

        bindViews();
        setTitle(AppSettings.woosimSettings.deviceName);

        /* init adapter */
        adapter = new SimpleAdapter(
                this,
                items,
                android.R.layout.simple_list_item_2,
                new String[]{"main", "sub"},
                new int[]{android.R.id.text1, android.R.id.text2});

        lstSettings.setAdapter(adapter);
        btnDone.setOnClickListener(this);

        /* refresh items */
        refreshItems();

        /** @see AdapterView.OnItemClickListener */
        lstSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // position follows the row order from refreshItems: 0 device name, 1 iOS port name, 2
            // auto connect, 3 security, 4 PIN screen, 5 help.
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                switch (position) {
                    case 0: try
                    {
                        final EditText editText = new EditText(view.getContext());
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                        // The field starts with the current name, so OK without edits saves it
                        // unchanged and still copies it to iosPortName.
                        editText.setText(AppSettings.woosimSettings.deviceName);
                        editText.setFilters(new InputFilter[] {new InputFilter(){
                            @Override
                            public CharSequence filter(CharSequence src, int start,
                                                       int end, Spanned dst, int dstart, int dend) {
                                // The filter sees each inserted chunk in src. Unless all of it is
                                // letters, digits, space or the listed punctuation, the whole
                                // chunk is dropped, so a paste with one bad character inserts
                                // nothing. A deletion passes an empty src, which fails the +
                                // pattern and returns the empty string, so the deletion still goes
                                // through. LengthFilter then caps the text at 16 characters.
                                if(!src.toString().matches("^[0-9a-zA-Z;:!?#$%&,.@_\\\\\\-= /\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")){
                                    return "";
                                }
                                return src.toString();
                            }
                        }, new InputFilter.LengthFilter(16)});

                        /* show dialog */
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.device_name))
                                .setView(editText)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // device name
                                        if (editText.getText().length() == 0) {
                                            Log.e("StarSettingUtility", "device name is empty");
                                            return;
                                        }
                                        AppSettings.woosimSettings.deviceName = editText.getText().toString();
                                        // A rename also sets iosPortName to the same text,
                                        // replacing any earlier edit of row 1.
                                        AppSettings.woosimSettings.iosPortName = editText.getText().toString();
                                        refreshItems();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    case 1:try
                    {
                        final EditText editText = new EditText(view.getContext());
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                        editText.setText(AppSettings.woosimSettings.iosPortName);
                        editText.setFilters(new InputFilter[] {new InputFilter(){
                            @Override
                            public CharSequence filter(CharSequence src, int start,
                                                       int end, Spanned dst, int dstart, int dend) {
                                // Same character rule and 16-character limit as the device name
                                // row.
                                if(!src.toString().matches("^[0-9a-zA-Z;:!?#$%&,.@_\\\\\\-= /\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")){
                                    return "";
                                }
                                return src.toString();
                            }
                        }, new InputFilter.LengthFilter(16)});

                        /* show dialog */
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.iOS_port_name))
                                .setView(editText)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // ios port name
                                        if (editText.getText().length() == 0) {
                                            Log.e("StarSettingUtility", "iOS port name is empty");
                                            return;
                                        }
                                        // Unlike the name row, which also writes this field,
                                        // editing here leaves deviceName alone.
                                        AppSettings.woosimSettings.iosPortName = editText.getText().toString();
                                        refreshItems();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    case 2: {   // autoconnect
                        String[] auto_connect_settings = getResources().getStringArray(R.array.auto_connect_settings);
                        // choice starts at 0 for on and 1 for off. Taps only move choice, and
                        // autoConnect changes only on OK, so Cancel discards the pick.
                        choice = (AppSettings.woosimSettings.autoConnect == false) ? 1 : 0;

                        /* show dialog */
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.auto_connect))
                                .setSingleChoiceItems(
                                        auto_connect_settings, choice,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Records each tap without closing the dialog; OK
                                                // reads the last value.
                                                choice = whichButton;
                                            }
                                        })
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        AppSettings.woosimSettings.autoConnect = (choice == 0);
                                        refreshItems();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                        break;
                    }

                    case 3: {   // securityLevel
                        // Below firmware 5 no dialog opens, so the security type keeps its loaded
                        // value.
                        if (firmwareVersion < 5.f)
                            break;
                        // Maps the stored type to its dialog index: SSP is 0, numeric comparison
                        // is 1, and DISABLE or PINCODE is 2.
                        switch (AppSettings.woosimSettings.securityType) {
                            case DISABLE:
                            case PINCODE:
                                choice = 2;
                                break;
                            case SSP_NUMERIC_COMPARISON:
                                choice = 1;
                                break;
                            case SSP:
                                choice = 0;
                                break;
                            default:
                                break;
                        }


                        /* show dialog */
                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.securityLevel))
                                .setSingleChoiceItems(
                                        R.array.securityLevel_settings_woosim, choice,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                choice = whichButton;
                                            }
                                        })
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Index 2 always saves PINCODE, so pressing OK when the
                                        // stored type was DISABLE stores PINCODE even with no new
                                        // pick. Any other index falls to SSP through default.
                                        switch (choice) {
                                            case 0:
                                            default:
                                                AppSettings.woosimSettings.securityType =
                                                        PrinterConnection.PrinterSecurity.SSP;
                                                break;
                                            case 1:
                                                AppSettings.woosimSettings.securityType =
                                                    PrinterConnection.PrinterSecurity.SSP_NUMERIC_COMPARISON;
                                                break;
                                            case 2:
                                                AppSettings.woosimSettings.securityType =
                                                    PrinterConnection.PrinterSecurity.PINCODE;
                                                break;
                                        }
                                        refreshItems();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();

                        break;
                    }
                    case 4: {
                        // PIN entry happens in WoosimSecurityActivity; onResume rebuilds the rows
                        // on return, so anything it changed in AppSettings shows here.
                        Intent intent = new Intent(view.getContext(), WoosimSecurityActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case 5: {
                        Intent intent = new Intent(view.getContext(), HelpActivity.class);
                        startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs after onCreate and on each return from the PIN or help screens, so the rows follow
        // the shared static settings.
        refreshItems();
    }
}
