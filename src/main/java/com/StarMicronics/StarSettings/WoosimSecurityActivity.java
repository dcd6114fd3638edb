package com.StarMicronics.StarSettings;

/**
 * The PIN editor of SecurityActivity, for AppSettings.woosimSettings.
 */
public class WoosimSecurityActivity extends SecurityActivity {
	@Override
	String storedPinCode() {
		return AppSettings.woosimSettings.pinCode;
	}

	@Override
	void storePinCode(String pinCode) {
		AppSettings.woosimSettings.pinCode = pinCode;
	}
}
