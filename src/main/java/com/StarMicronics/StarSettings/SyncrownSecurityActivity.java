/*
 * Edits the PIN held in AppSettings.syncrownSettings through a one-row list: the row's dialog
 * either clears the PIN or opens an entry dialog for a four-digit number. The edited PIN lives in
 * the pinCode field, copied from the settings when the activity is constructed, and is written
 * back only when Done is pressed, so leaving any other way drops the edit. refreshItems rebuilds
 * the row's subtitle from that field after each change.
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

public class SyncrownSecurityActivity extends Activity implements View.OnClickListener {
	SyncrownSecurityActivity self = this;
	ListView listView;
	Button doneButton;
	List<Map<String, String>> items = new ArrayList<Map<String, String>>();
	SimpleAdapter adapter = null;
	String pinCode = AppSettings.syncrownSettings.pinCode;
	/**
	 * Radio index passed from the choice dialog's item listener to its OK handler; preset from
	 * pinCode before the dialog opens.
	 */
	int choice = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);

		setTitle(getString(R.string.change_pin_code));
		
		// UI
		bindViews();
		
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
				case 0:
					{
						String[] items = SyncrownSecurityActivity.this.getResources().getStringArray(R.array.change_pin_code_settings);
						// Item 0 of change_pin_code_settings stands for no PIN and item 1 for a
						// PIN set.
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
											// Only shows the entry dialog; the PIN reaches pinCode
											// from that dialog's OK, which refreshes the row again
											// after the refresh below.
											showPinDialog(self);
										}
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
		// Subtitle index 0 when pinCode is null, 1 otherwise, matching the dialog preset.
		item.put("sub", (pinCode == null) ? changePinCodeSettings[0] : changePinCodeSettings[1]);
		items.add(item);
		
		// Reflect
		adapter.notifyDataSetChanged();
	}
	
	private String showPinDialog(final SyncrownSecurityActivity self) {
		final EditText input = new EditText(self);
		// Digits only, both in the keyboard type and in the filter below; letters are never
		// allowed here.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setFilters(new InputFilter[] {
			new InputFilter() {
				public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
					// A chunk that is not all digits is dropped whole, e.g. pasting "1a" inserts
					// nothing; deletions pass through as "".
					if (src.toString().matches("^[0-9]+$")) {
						return src.toString();
					} else {
						return "";
					}
				}
			},
			new InputFilter.LengthFilter(4)
		});
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.change_pin_code))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Together with the length filter of 4, only exactly four digits are accepted;
				// "123" shows the error and clears pinCode instead of keeping the old PIN.
				if(input.getText().length() < 4) {
					new AlertDialog.Builder(self)
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.pincode_character_number_error_syncrown))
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
		if(view == findViewById(R.id.button_done)) {
			// Writes the edited value back, null included, which leaves the Syncrown settings with
			// no PIN.
			AppSettings.syncrownSettings.pinCode = pinCode;
			finish();
		}
	}
}
