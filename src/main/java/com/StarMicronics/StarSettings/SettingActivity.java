/*
 * Shows one device's settings as a six-row list built from AppSettings.deviceSettings; dialogs
 * write each edit straight back into that object, and Done pushes all of them to the device. The
 * positions handled by the item click listener follow the order in which refreshItems adds rows,
 * so the two must change together. The PIN row opens SecurityActivity, and onResume rebuilds the
 * list so its subtitle reflects the PIN on return. Done asks for confirmation, then runs
 * applySettings in a background task behind a non-cancelable spinner, and closes the screen only
 * if every step succeeded.
 */
package com.StarMicronics.StarSettings;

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

public class SettingActivity extends Activity implements View.OnClickListener {
	SettingActivity self = this;
	boolean pending = false;
	ListView listView = null;
	Button doneButton = null;
	SimpleAdapter adapter;
	List<Map<String, String>> items = new ArrayList<Map<String, String>>();
	/**
	 * Radio index carried from a choice dialog's item listener to its OK handler; each row presets
	 * it from the current setting.
	 */
	int choice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		// UI
		bindViews();
		setTitle(String.format("%s : %s", AppSettings.deviceSettings.deviceName, AppSettings.deviceSettings.moduleType));
		
		// Each map in items fills one two-line row, "main" as title and "sub" as subtitle;
		// refreshItems refills this same list object so the adapter sees the changes.
		adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2, new String[] {"main", "sub"}, new int[] {android.R.id.text1, android.R.id.text2});
		
		listView.setAdapter(adapter);
		
		doneButton.setOnClickListener(this);
		
		refreshItems();

		// Event listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				AlertDialog.Builder prompt;
				switch(position) {
				// Device name
				case 0:
					try {
						final EditText input = new EditText(view.getContext());
						input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						input.setText(AppSettings.deviceSettings.deviceName);
						input.setFilters(new InputFilter[] {
							new InputFilter() {
							    public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
									// Accepts ASCII letters, digits, space and the listed
									// punctuation; a chunk with any other character, such as an
									// accented letter, is dropped whole, and the length filter
									// caps the name at 16 characters.
									if (src.toString().matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= /\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")) {
								        return src.toString();
								    } else {
								    	return "";
								    }
							    }
							},
							new InputFilter.LengthFilter(16)
						});
						new AlertDialog.Builder(view.getContext())
						    .setTitle(getString(R.string.device_name))
						    .setView(input)
						    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						        @Override
								public void onClick(DialogInterface dialog, int which) {
						        	// An empty name is only logged; the dialog still closes and
						        	// the stored name stays unchanged.
						        	if(input.getText().length() == 0) {
							        	Log.e("StarSettingUtility", "device name is empty");
						        		return;
						        	}
						        	// Setting the device name also overwrites the iOS port name,
						        	// so a custom port name must be entered after any rename.
						        	AppSettings.deviceSettings.deviceName = input.getText().toString();
						        	AppSettings.deviceSettings.iapName = input.getText().toString(); // copy device name to iap name
						        	refreshItems();
						        }
						    })
						    .setNegativeButton(getString(R.string.cancel), null).show();
						break;
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				// iOS port name
				case 1:
					try {
						final EditText input = new EditText(view.getContext());
						input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
						input.setText(AppSettings.deviceSettings.iapName);
						input.setFilters(new InputFilter[] {
							new InputFilter() {
						        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
						            // Same character set and 16-character cap as the device name
						            // field.
						            if (src.toString().matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= /\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")) {
								        return src.toString();
						            } else {
								    	return "";
								    }
						        }
							},
						    new InputFilter.LengthFilter(16)
						});
						new AlertDialog.Builder(view.getContext())
						    .setTitle(getString(R.string.iOS_port_name))
						    .setView(input)
						    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						        @Override
								public void onClick(DialogInterface dialog, int which) {
						        	if(input.getText().length() == 0) {
							        	Log.e("StarSettingUtility", "iOS port name is empty");
						        		return;
						        	}
						        	AppSettings.deviceSettings.iapName = input.getText().toString();
						        	refreshItems();
						        }
						    })
						    .setNegativeButton(getString(R.string.cancel), null).show();
						break;
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				// Auto connect
				case 2:
					{
						String[] items = getResources().getStringArray(R.array.auto_connect_settings);
						// Index 0 means enabled and 1 disabled, the same mapping refreshItems uses
						// for the subtitle.
						choice = (AppSettings.deviceSettings.autoConnectEnable) ? 0 : 1;
						prompt = new AlertDialog.Builder(view.getContext())
								.setTitle(getString(R.string.auto_connect))
								.setSingleChoiceItems(items, choice, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										choice = which;
									}
								})
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(choice == 0) {
											// Auto connect is not combined with PIN_Code security:
											// enabling it asks to switch to SSP, and only
											// confirming sets both, while cancel leaves both
											// unchanged. The return skips refreshItems because
											// nothing has changed yet.
											if (AppSettings.deviceSettings.securitySetting == AppSettings.SecuritySetting.PIN_Code) {
												new AlertDialog.Builder(self)
												.setTitle(getString(R.string.Confirmation))
												.setMessage(getString(R.string.AutoConnectionAlert))
												.setPositiveButton(getString(R.string.AutoConnectionUseSSP), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														AppSettings.deviceSettings.securitySetting = AppSettings.SecuritySetting.SSP;
														AppSettings.deviceSettings.autoConnectEnable = true;
														refreshItems();
													}
												})
												.setNegativeButton(getString(R.string.cancel),null)
												.show();
												return;
											} else {
												AppSettings.deviceSettings.autoConnectEnable = true;
											}
										} else {
											AppSettings.deviceSettings.autoConnectEnable = false;
										}
										refreshItems();
									}
								})
								.setNegativeButton(getString(R.string.cancel), null);
						prompt.show();
						break;
					}
				// Security
				case 3:
					// Likewise, security cannot be changed while auto connect is on; the alert
					// only informs, and the setting stays as it is.
					if(AppSettings.deviceSettings.autoConnectEnable) {
						new AlertDialog.Builder(self)
							.setTitle(getString(R.string.Confirmation))
							.setMessage(getString(R.string.SecuritySettingAlert))
							.setNegativeButton("OK", null)
							.show();
						break;
					}
					else
					{
						String[] items = SettingActivity.this.getResources().getStringArray(R.array.security_settings);
						// Index 0 is SSP and 1 is PIN_Code, matching the security_settings
						// subtitle in refreshItems.
						choice = (AppSettings.deviceSettings.securitySetting == AppSettings.SecuritySetting.SSP) ? 0 : 1;
						prompt = new AlertDialog.Builder(view.getContext())
								.setTitle(getString(R.string.security))
								.setSingleChoiceItems(items, choice, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										choice = which;
									}
								})
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AppSettings.deviceSettings.securitySetting = (choice == 0) ? AppSettings.SecuritySetting.SSP : AppSettings.SecuritySetting.PIN_Code;
										refreshItems();
									}
								})
								.setNegativeButton(getString(R.string.cancel), null);
						prompt.show();
						break;
					}
				case 4:
					{
						// SecurityActivity edits deviceSettings.pinCode; the change shows here
						// through the refresh in onResume.
						Intent intent = new Intent(view.getContext(), SecurityActivity.class);
						startActivity(intent);
						break;
					}
				case 5:
					{
						Intent intent = new Intent(view.getContext(), HelpActivity.class);
						startActivity(intent);
						break;
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume also runs right after onCreate, so the list is built twice on first show;
		// refreshItems clears the list first, so the rows are not duplicated.
		refreshItems();
	}
	
	private void bindViews() {
		listView = findViewById(R.id.listView_settings);
		doneButton = findViewById(R.id.button_done);
	}
	
	private void refreshItems() {
		items.clear();
		Map<String, String> item;
		
		// Device Name
		item = new HashMap<String, String>();
		item.put("main", getString(R.string.device_name));
		item.put("sub", AppSettings.deviceSettings.deviceName);
		items.add(item);
		
		// iOS port name
		item = new HashMap<String, String>();
		item.put("main", getString(R.string.iOS_port_name));
		item.put("sub", AppSettings.deviceSettings.iapName);
		items.add(item);
		
		// Auto connect
		item = new HashMap<String, String>();
		item.put("main", getString(R.string.auto_connect));
		String[] autoConnectSettings = getResources().getStringArray(R.array.auto_connect_settings);
		item.put("sub", (AppSettings.deviceSettings.autoConnectEnable) ? autoConnectSettings[0] : autoConnectSettings[1]);
		items.add(item);
		
		// Security
		item = new HashMap<String, String>();
		item.put("main", getString(R.string.security));
		String[] securitySettings = getResources().getStringArray(R.array.security_settings);
		item.put("sub", (AppSettings.deviceSettings.securitySetting == AppSettings.SecuritySetting.SSP) ? securitySettings[0] : securitySettings[1]);
		items.add(item);

		// PIN code
		item = new HashMap<String, String>();
		item.put("main", getString(R.string.change_pin_code));
		String[] changePinCodeDescription = getResources().getStringArray(R.array.change_pin_code_description);
		// change_pin_code_description item 0 stands for no PIN, item 1 for a PIN set.
		item.put("sub", (AppSettings.deviceSettings.pinCode == null) ? changePinCodeDescription[0] : changePinCodeDescription[1]);
		items.add(item);
		
		// Help
		item = new HashMap<String, String>();
		item.put("main", getString(R.string.help));
		item.put("sub", "");
		items.add(item);
		
		// Reflect
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		// Registered only on the Done button, so any click here is a request to send the settings.
		AlertDialog.Builder prompt = new AlertDialog.Builder(v.getContext())
		.setMessage(getString(R.string.update_confirmation_message))
		.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog progress = new ProgressDialog(self);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Not cancelable, so the user cannot dismiss the spinner while the background task
				// is still talking to the device.
				progress.setCancelable(false);
				progress.show();
				
				// doInBackground runs applySettings off the UI thread; onPostExecute runs back on
				// the UI thread, where it dismisses the spinner and either closes the screen or
				// shows an error.
				class UpdateTask extends AsyncTask<Void, Integer, Boolean> {
					protected Boolean doInBackground(Void... params) {
						// apply settings
						return applySettings();
					}
			
					protected void onPostExecute(Boolean result) {
						progress.dismiss();
						
						if(result) {
							// close
							AppSettings.settingsUpdated = true;
							finish();
						} else {
							new AlertDialog.Builder(self)
							.setTitle(getString(R.string.error))
							.setMessage(getString(R.string.cannot_communicate_message))
							.setNegativeButton("OK", null)
							.show();
						}
					}
				}
				
				new UpdateTask().execute();
			}
		})
		.setNegativeButton(getString(R.string.do_not_update), null);
		prompt.show();
	}
	
	/**
	 * Sends every setting over one connection in a fixed order: AT mode, name, port name, auto
	 * connect, security, then PIN. It stops at the first call that returns false or throws, logs
	 * which step failed and returns false; settings sent before the failure are not undone here.
	 */
	private boolean applySettings() {
		PrinterSettingsUtility utility = new PrinterSettingsUtility();
		
		
		// Start settings
		String connectionSettings = "";
		// The option string is either empty or ";p", depending on AppSettings.omitPortableOption.
		if(!AppSettings.omitPortableOption) {
			connectionSettings += ";p";
		}
		
		// A failed connect returns before the try block, so close is not called; once connected,
		// the finally block closes on every path, early returns included.
		if(!utility.connect(AppSettings.portName, connectionSettings)) {
			Log.e("StarSettingUtility", "open() returned false.");
			return false;
		}
		
		try {
			// Enter AT mode
			if(!utility.enterATMode()) {
				Log.e("StarSettingUtility", "enterATmode() returned false.");
				return false;
			}

			// Device name
			if(!utility.setDeviceName(AppSettings.deviceSettings.deviceName)) {
				Log.e("StarSettingUtility", "setDeviceName() returned false.");
				return false;
			}
			
			// iOS port name
			if(!utility.setIapName(AppSettings.deviceSettings.iapName)) {
				Log.e("StarSettingUtility", "set_iAPname() returned false.");
				return false;
			}

			// Auto connect
			if(!utility.setAutoConnectEnabled(AppSettings.deviceSettings.autoConnectEnable)) {
				Log.e("StarSettingUtility", "setAutoConnectSetting() returned false.");
				return false;
			}
			// Security
			if(!utility.setSecuritySetting(AppSettings.deviceSettings.securitySetting)) {
				Log.e("StarSettingUtility", "setSecuritySetting() returned false.");
				return false;
			}

			// With PIN_Code security, auto connect is sent as off again after the security step,
			// whatever autoConnectEnable holds; the stored flag itself is not changed.
			if(AppSettings.deviceSettings.securitySetting == AppSettings.SecuritySetting.PIN_Code) {
				// when PIN_Code is selected. turn auto connect off.
				if(!utility.setAutoConnectEnabled(false)) {
					Log.e("StarSettingUtility", "setAutoConnectSetting() returned false.");
					return false;
				}
			}
			
			// PIN code
			String pinCode = AppSettings.deviceSettings.pinCode;
			// With no PIN set, no PIN command is sent at all.
			if(pinCode != null) {
				if(!utility.setPinCode(pinCode)) {
					Log.e("StarSettingUtility", "setNewPinCode() returned false.");
					return false;
				}
			}
		} catch(Exception e) {
			Log.e("StarSettingUtility", e.toString());
			return false;
		} finally {
			utility.close();
		}
		
		// Completed successfully
		return true;
	}
}
