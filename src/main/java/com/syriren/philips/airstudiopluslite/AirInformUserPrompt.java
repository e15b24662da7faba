/*
 * Shows a one-button information dialog for a preference key only until it has been shown a set
 * number of times. show first dismisses any dialog this instance still has open. It then asks
 * canDisplay whether the count stored under the key is below the limit; if so, it builds and shows
 * the dialog and raises the stored count by one. The count lives in the private
 * "com.syriren.philips.airstudio" preferences file, so it persists across runs.
 */
package com.syriren.philips.airstudiopluslite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class AirInformUserPrompt {
    public static final String SHOW_BYFOLDER_HELP = "com.syriren.philips.airstudio.showByFolderHelp";

    /**
     * This is static, so every prompt instance shares the preferences handle fetched lazily
     * through the first instance whose context is not null.
     */
    private static SharedPreferences mPreferences = null;

    private Context mContext = null;

    private String mKey = null;

    private String mTitle = null;

    private String mMessage = null;

    private String mOKButtonText = null;

    private AlertDialog mDialog = null;

    /**
     * This is the limit for the stored count; with 0 or less the dialog is never shown.
     */
    private int mTimesToShow = 1;

    public AirInformUserPrompt(Context context, String key, String title, String message, String OKButtonText, int timesToShow) {
        mContext = context;
        mKey = key;
        mTitle = title;
        mMessage = message;
        mOKButtonText = OKButtonText;
        mTimesToShow = timesToShow;
    }

    public void show() {

        if (mDialog != null) {
            mDialog.dismiss();
        }

        if (canDisplay()) {
            // 1. Sequence
            // Instantiate an AlertDialog.Builder with its constructor
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // 2. Sequence
            // Set the dialog title and message via the Builder
            builder.setTitle(mTitle).setMessage(mMessage).setPositiveButton(mOKButtonText, new DialogInterface.OnClickListener() {
                // Nothing is needed on OK, because the dialog dismisses itself when the button is
                // pressed.
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            // 3. Sequence
            // Create, i.e. show, the dialog just built:
            mDialog = builder.show();

            incrementNumTimesDisplayed();
        }
    }

    private boolean canDisplay() {
        boolean result = false;

        if (mContext != null) {
            int numTimes = 0;
            if (mPreferences == null) {
                mPreferences = mContext.getSharedPreferences("com.syriren.philips.airstudio", Context.MODE_PRIVATE);
            }
            if (mPreferences != null) {
                numTimes = mPreferences.getInt(mKey, 0);
            }

            // Example with timesToShow 2: stored counts 0 and 1 pass, so the dialog appears twice,
            // and once the count reaches 2 the check fails. A key that is not stored yet reads as
            // 0.
            if (numTimes < mTimesToShow) {
                result = true;
            }
        }
        return result;
    }

    private void incrementNumTimesDisplayed() {
        if (mContext != null) {
            if (mPreferences == null) {
                mPreferences = mContext.getSharedPreferences("com.syriren.philips.airstudio", Context.MODE_PRIVATE);
            }

            if (mPreferences != null) {
                int numTimes = mPreferences.getInt(mKey, 0);
                numTimes++;
                // commit writes synchronously, so the new count is stored before show returns.
                mPreferences.edit().putInt(mKey, numTimes).commit();
            }
        }
    }

}
