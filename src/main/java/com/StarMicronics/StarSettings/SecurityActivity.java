/*
 * Lets the user edit a PIN and a flag for whether letters may appear in it, shown as a two-row
 * list whose subtitles refreshItems rebuilds after each change. Tapping a row opens a
 * single-choice dialog, and choosing to set a PIN opens a second dialog with a filtered text field
 * whose OK puts the entry in the pinCode field. That field is written to the device settings
 * through storePinCode only when Done is pressed, but the letter flag goes to AppSettings at once.
 * The shared choice field carries the picked radio index from each dialog's item listener to its
 * OK handler.
 */
package com.StarMicronics.StarSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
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

public class SecurityActivity extends Activity implements View.OnClickListener {
	SecurityActivity self = this;
	ListView listView;
	Button doneButton;
	List<Map<String, String>> items = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	/**
	 * Working copy of the PIN. Edits stay here until the Done button writes it back with
	 * storePinCode, so leaving any other way discards them. Null means no PIN is set.
	 */
	String pinCode = storedPinCode();
	/**
	 * Index of the radio item last picked in whichever choice dialog is open; each row handler
	 * presets it from the current state, so pressing OK without touching the list keeps the
	 * current value.
	 */
	int choice = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);

		setTitle(getString(R.string.change_pin_code));
		
		// UI
		bindViews();
		
		// Each map in items fills one two-line row, "main" as title and "sub" as subtitle; the
		// adapter wraps this same list object, so refreshItems must clear and refill it rather
		// than replace it.
		adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2, new String[] {"main", "sub"}, new int[] {android.R.id.text1, android.R.id.text2});
		
		listView.setAdapter(adapter);
		
		doneButton.setOnClickListener(this);
		
		// Must run after setAdapter, since refreshItems calls notifyDataSetChanged on the adapter.
		refreshItems();

		// Event listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				AlertDialog.Builder prompt;
				switch(position) {
				case 0:
					{
						String[] items = SecurityActivity.this.getResources().getStringArray(R.array.change_pin_code_settings);
						// Item 0 of change_pin_code_settings stands for no PIN and item 1 for a
						// PIN set, the same convention refreshItems uses for the subtitle.
						choice = (pinCode == null) ? 0 : 1;
						prompt = new AlertDialog.Builder(view.getContext())
								.setTitle(getString(R.string.change_pin_code))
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
											pinCode = null;
										} else {
											// This only shows the entry dialog; refreshItems below
											// runs before anything is typed, and the entered PIN
											// reaches pinCode later from that dialog's OK, which
											// refreshes the list again.
											showPinDialog(self);
										}
										refreshItems();
									}
								})
								.setNegativeButton(getString(R.string.cancel), null);
						prompt.show();
						break;
					}
				case 1:
					{
						String[] items = SecurityActivity.this.getResources().getStringArray(R.array.allow_alphabet_pin_code_settings);
						// Index 1 means letters allowed; on OK any choice other than 0 maps to
						// true.
						choice = (AppSettings.allowAlphabetPinCode) ? 1 : 0;
						prompt = new AlertDialog.Builder(view.getContext())
								.setTitle(getString(R.string.allow_alphabet_pin_code))
								.setSingleChoiceItems(items, choice, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										choice = which;
									}
								})
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Written straight to AppSettings, so this change stays
										// even if the screen is left without Done, unlike the PIN.
										AppSettings.allowAlphabetPinCode = !(choice == 0);
										refreshItems();
									}
								})
								.setNegativeButton(getString(R.string.cancel), null);
						prompt.show();
						break;
					}
				}
			}
		});
	}
    
	private void bindViews() {
		listView = findViewById(R.id.listView_security);
		doneButton = findViewById(R.id.button_done);
	}
	
	private void refreshItems() {
		items.clear();
		Map<String, String> item;

		// Change PIN code
		item = new HashMap<String, String>();
		item.put("main", getString(R.string.change_pin_code));
		String[] changePinCodeSettings = getResources().getStringArray(R.array.change_pin_code_settings);
		item.put("sub", (pinCode == null) ? changePinCodeSettings[0] : changePinCodeSettings[1]);
		items.add(item);
		
		// Allow alphabet PIN code
		item = new HashMap<String, String>();
		item.put("main", getString(R.string.allow_alphabet_pin_code));
		String[] allowAlphabetPinCodeSettings = getResources().getStringArray(R.array.allow_alphabet_pin_code_settings);
		// Index 1 when letters are allowed, 0 otherwise, matching the choice dialog's preset.
		item.put("sub", (AppSettings.allowAlphabetPinCode) ? allowAlphabetPinCodeSettings[1] : allowAlphabetPinCodeSettings[0]);
		items.add(item);
		
		// Reflect
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds a text field capped at 16 characters and filtered by the letter flag, and shows it in
	 * a dialog; the return value is always null, and the PIN reaches the caller only through the
	 * pinCode field set in the OK handler.
	 */
	private String showPinDialog(final SecurityActivity self) {
		final EditText input = new EditText(self);
		// The keyboard type follows the letter flag as it stands when the dialog opens.
		if(AppSettings.allowAlphabetPinCode) {
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else {
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		input.setFilters(new InputFilter[] {
			new InputFilter() {
				public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
					// Each inserted chunk is kept whole if it is all digits, or all letters and
					// digits when letters are allowed; otherwise the whole chunk is dropped, so
					// pasting "12a" with letters off inserts nothing. An empty chunk, as on
					// deletion, also gives "", which still removes the selected text.
					if (src.toString().matches("^[0-9]+$")) {
						return src.toString();
					} else if (AppSettings.allowAlphabetPinCode && src.toString().matches("^[0-9a-zA-Z]+$")) {
						return src.toString();
					} else {
						return "";
					}
				}
			},
			new InputFilter.LengthFilter(16)
		});
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.change_pin_code))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Valid entries are 4 to 16 characters; a shorter one, including empty, shows an
				// error and clears pinCode rather than keeping the previous PIN.
				if(input.getText().length() < 4) {
					new AlertDialog.Builder(self)
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.pincode_character_number_error))
					.setPositiveButton("OK", null)
					.show();
					pinCode = null;
				} else {
					pinCode = input.getText().toString();
				}
				refreshItems();
			}
		})
		.setView(input)
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
		return null;
	}

	@Override
	public void onClick(View view) {
		// Only the Done button registers this listener; the check compares against the view found
		// by the same ID.
		if(view == findViewById(R.id.button_done)) {
			storePinCode(pinCode);
			finish();
		}
	}

	/**
	 * The PIN this screen edits: that of AppSettings.deviceSettings.
	 */
	String storedPinCode() {
		return AppSettings.deviceSettings.pinCode;
	}

	/**
	 * A null argument leaves the device settings with no PIN.
	 */
	void storePinCode(String pinCode) {
		AppSettings.deviceSettings.pinCode = pinCode;
	}
}
