/*
 * Lets the user edit an SM-L printer's Bluetooth name and security type, open the PIN screen, and
 * then write the settings to the printer. Every edit goes straight into the shared
 * AppSettings.syncrownSettings. Each dialog's OK handler changes that object and calls
 * refreshItems, which rebuilds the three list rows from it. Done asks for confirmation, then runs
 * applySettings on an AsyncTask behind a spinner. On success it sets settingsUpdated and finishes;
 * on failure it shows an error and keeps the screen. onResume refreshes the rows so that changes
 * made on SyncrownSecurityActivity show on return.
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
 * Screen that edits the SM-L printer settings held in AppSettings.syncrownSettings and writes them to
 * the printer once Done is confirmed.
 */
public class SyncrownSettingActivity extends Activity implements View.OnClickListener {
    /**
     * Index selected in the security dialog, kept between the single-choice callback and the OK
     * handler.
     */
    int choice;
    /**
     * Anonymous listeners and the local task class use this field to reach the activity, since
     * inside them this means the listener.
     */
    SyncrownSettingActivity activity = this;

    // UI
    ListView lstSettings =  null;
    Button   btnDone     =  null;

    /**
     * Must run after setContentView in onCreate, or findViewById finds no views and both fields
     * stay null.
     */
    private void bindViews() {
        lstSettings = findViewById(R.id.listView_settings);
        btnDone     = findViewById(R.id.button_done);
    }

    /**
     * Raw list of maps, each with a main and a sub entry; the adapter shows this very list, so it
     * is changed in place and never replaced.
     */
    List   items   = new ArrayList();
    SimpleAdapter adapter;

    /**
     * Rebuilds every row from AppSettings.syncrownSettings. Row order must stay in step with the
     * positions 0 to 2 handled in onItemClick.
     */
    private void refreshItems(){
        // Clearing and refilling keeps the adapter bound to the same list object; the three rows
        // are then added in a fixed order.
        items.clear();

        /* device name */
        {
            Map item = new HashMap();
            item.put("main", getString(R.string.device_name));
            item.put("sub", AppSettings.syncrownSettings.deviceName);
            items.add(item);
        }

        /* security: index 0 of security_settings is SSP, index 1 PIN code */
        {
            Map item = new HashMap();
            item.put("main", getString(R.string.security));
            String[] security_settings = getResources().getStringArray(R.array.security_settings);
            // Any security type other than SSP, PINCODE included, shows the second label.
            item.put("sub", AppSettings.syncrownSettings.securityType == PrinterConnection.PrinterSecurity.SSP ? security_settings[0] : security_settings[1]);
            items.add(item);
        }

        /* change pin-code */
        {
            Map item = new HashMap();
            item.put("main", getString(R.string.change_pin_code));
            String[] change_pin_code_description = getResources().getStringArray(R.array.change_pin_code_description);
            // The sub text only says whether a new PIN is pending: index 0 when pinCode is null,
            // index 1 otherwise; the PIN itself is never shown.
            item.put("sub", AppSettings.syncrownSettings.pinCode == null ? change_pin_code_description[0] : change_pin_code_description[1]);
            items.add(item);
        }

        // adapter is only assigned in onCreate, before the first call to refreshItems there, so
        // this needs onCreate to have run.
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the AsyncTask worker thread, so it must not touch views. Returns false when the
     * printer could not be written.
     */
    private boolean applySettings(){
        // Declared outside the try so the catch can close a connection that was built; it stays
        // null if the constructor itself throws.
        PrinterConnection conn = null;
        try {
            // Always opened as a portable printer, which PrinterConnection backs with
            // PortableSettingsChannel, using AppSettings.portName and the shared timeout.
            conn = new PrinterConnection(
                    AppSettings.portName,
                    "portable",
                    PrinterSettingsUtility.TIMEOUT_MILLIS,
                    PrinterConnection.DeviceType.StarDeviceTypePortablePrinter);

            conn.open();
            // Reads the printer's current values first, so any setting this screen does not set
            // keeps what was read when storeSettings writes them back.
            conn.loadSettings();
            conn.setDeviceName(AppSettings.syncrownSettings.deviceName);
            conn.setSecurityType(AppSettings.syncrownSettings.securityType);
            // A null pinCode leaves the printer's PIN unchanged.
            if ((AppSettings.syncrownSettings.securityType == PrinterConnection.PrinterSecurity.PINCODE) &&
                (AppSettings.syncrownSettings.pinCode != null))
            {
                conn.setPinCode(AppSettings.syncrownSettings.pinCode);
            }
            // storeSettings is what writes to the printer; before it, the setters only prepare the
            // values on the opened connection.
            conn.storeSettings();
            conn.close();
        } catch (PrinterException e) {
            // Any failure in open, load, set or store ends here. The connection is closed if it
            // exists, close errors are dropped, and false tells onPostExecute to show the error
            // dialog.
            Log.e("StarSettingUtility", e.getMessage());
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
     * Done button handler. It asks for confirmation, then saves on a background task behind a
     * spinner that cannot be cancelled.
     */
    public void onClick(View v) {
        // btnDone is the only view given this listener, so v's context is this activity.
        new AlertDialog.Builder(v.getContext())
                .setMessage(getString(R.string.update_confirmation_message))
                .setPositiveButton(
                        getString(R.string.update),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Shown before the task starts and dismissed only in
                                // onPostExecute; setCancelable(false) keeps the back key from
                                // hiding it while the printer is written.
                                final ProgressDialog progressDialog = new ProgressDialog(activity);

                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                // Declared inside the handler so it can capture the final
                                // progressDialog. doInBackground runs off the main thread, and
                                // onPostExecute runs back on it, where dialogs and finish may be
                                // used.
                                class SaveSettingsTask extends AsyncTask<Void, Void, Boolean> {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        return applySettings();
                                    }
                                    @Override
                                    protected void onPostExecute(Boolean success) {
                                        progressDialog.dismiss();
                                        if (success) {
                                            // The flag is set in the shared AppSettings before
                                            // finish, so it outlasts this screen.
                                            AppSettings.settingsUpdated = true;
                                            finish();
                                        }
                                        else {
                                            // On failure the screen stays open with every edit
                                            // kept in syncrownSettings, so Done can be pressed
                                            // again.
                                            new AlertDialog.Builder(activity)
                                                    .setTitle(getString(R.string.error))
                                                    .setMessage(getString(R.string.cannot_communicate_message))
                                                    .setNegativeButton("OK", null)
                                                    .show();
                                        }
                                    }
                                }

                                // An AsyncTask can run only once, so each confirmed Update builds
                                // a new task.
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

        bindViews();
        // The title is set once here; renaming the device in the first row does not change it.
        setTitle(AppSettings.syncrownSettings.deviceName);

        // Puts each map's main and sub values into the two text views of the built-in two-line
        // row.
        adapter = new SimpleAdapter(
                this,
                items,
                android.R.layout.simple_list_item_2,
                new String[]{"main", "sub"},
                new int[]{android.R.id.text1, android.R.id.text2});

        lstSettings.setAdapter(adapter);
        btnDone.setOnClickListener(this);

        // Fills the rows now that adapter exists; onResume, which follows onCreate, fills them
        // again.
        refreshItems();

        lstSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // Positions follow the order refreshItems adds rows in: 0 device name, 1 security,
                // 2 PIN code; any other position does nothing.
                switch (position) {
                    case 0: {
                        final EditText editText = new EditText(view.getContext());
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                        editText.setText(AppSettings.syncrownSettings.deviceName);
                        // Each inserted chunk must consist only of the listed characters, or the
                        // whole chunk is dropped.
                        editText.setFilters(new InputFilter[] {new InputFilter(){
                            @Override
                            public CharSequence filter(CharSequence src, int start,
                                                       int end, Spanned dst, int dstart, int dend) {
                                // The whole chunk must match, and + needs at least one character.
                                // Typing "a" passes, but pasting "ab<" is dropped whole because <
                                // is not listed. An empty chunk, as a deletion gives, returns ""
                                // and so the deletion still takes effect.
                                if(!src.toString().matches("^[0-9a-zA-Z;:!?#$%&,.@_\\\\\\-= /\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")){
                                    return "";
                                }
                                return src.toString();
                            }
                        }, new InputFilter.LengthFilter(16)});

                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.device_name))
                                .setView(editText)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // An empty name is only logged; the dialog still closes
                                        // and the stored name is left as it was.
                                        if (editText.getText().length() == 0) {
                                            Log.e("StarSettingUtility", "device name is empty");
                                            return;
                                        }
                                        // The filters have already limited characters and length,
                                        // so the text is stored as it is.
                                        AppSettings.syncrownSettings.deviceName = editText.getText().toString();
                                        refreshItems();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                        break;
                    }
                    case 1: {   // security
                        // Seeds choice from the stored type so the dialog preselects it; any type
                        // other than SSP preselects index 1.
                        choice = (AppSettings.syncrownSettings.securityType == PrinterConnection.PrinterSecurity.SSP) ? 0 : 1;

                        new AlertDialog.Builder(view.getContext())
                                .setTitle(getString(R.string.security))
                                .setSingleChoiceItems(
                                        R.array.security_settings, choice,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Only records the tapped index. Nothing is stored
                                                // until OK, so Cancel leaves securityType as it was.
                                                choice = whichButton;
                                            }
                                        })
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Index 0 maps to SSP and any other index to PINCODE,
                                        // which matches the labels refreshItems shows.
                                        AppSettings.syncrownSettings.securityType = (choice == 0) ?
                                                PrinterConnection.PrinterSecurity.SSP :
                                                PrinterConnection.PrinterSecurity.PINCODE;
                                        refreshItems();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                        break;
                    }
                    case 2: {
                        // The security screen edits pinCode in AppSettings, and onResume refreshes
                        // this row when it returns.
                        Intent intent = new Intent(view.getContext(), SyncrownSecurityActivity.class);
                        startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Refreshes after returning from the security screen, which can change pinCode.
     */
    @Override
    protected void onResume(){
        super.onResume();
        refreshItems();
    }
}
