package com.StarMicronics.StarSettings;

/**
 * The PIN editor of SecurityActivity, for AppSettings.connectionState.
 */
public class WoosimSecurityActivity extends SecurityActivity {
	@Override
	String storedPinCode() {
		return AppSettings.connectionState.pinCode;
	}

	@Override
	void storePinCode(String pinCode) {
		AppSettings.connectionState.pinCode = pinCode;
	}
}
