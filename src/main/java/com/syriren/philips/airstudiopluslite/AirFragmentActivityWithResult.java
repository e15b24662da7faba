package com.syriren.philips.airstudiopluslite;

import android.content.Intent;

/**
 * An AirFragmentActivity for screens started for a result: when a screen it started returns
 * RESULT_CLOSE_ALL (set on Up), it sets it too and finishes, so Up closes the whole chain.
 */
public class AirFragmentActivityWithResult extends AirFragmentActivity {

	public static final int RESULT_CLOSE_ALL = 101;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CLOSE_ALL) {
			setResult(RESULT_CLOSE_ALL);
			finish();
		}
	}
}
