package com.syriren.philips.airstudiopluslite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

/**
 * This class contains a collection of helper procedures to be used when
 * realizing activity related tasks such as adapting views, loading content,
 * etc. All methods in this class are accessible as class methods without the
 * need to create an instance of this class.
 * 
 */
public class ActivityHelper {

	/**
	 * This procedure sets the layout params of the calling activity to make it
	 * display an activity as a dialog (so that it does not occupy the whole
	 * screen).
	 * 
	 * @param activity
	 *            Activity that needs to be shown as a dialog.
	 */
	@SuppressLint("NewApi")
	public static void showActivityAsDialog(Activity activity) {
		// requestWindowFeature() only works before the activity sets its content, so callers must
		// invoke this before setContentView().
		activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);

		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0.5f; // Darken the screen beneath us by 50%

		activity.getWindow().setAttributes(params);

		int height = (int) activity.getResources().getDimension(R.dimen.settings_popup_height);
		// The width comes from MainActivity's display, so MainActivity.instance() must already
		// exist. The dialog is half the screen wide; for example, a 1280 px display gives 640 px.
		Display display = MainActivity.instance().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		activity.getWindow().setLayout(size.x / 2, height);
		// A touch outside the dialog area finishes the activity.
		activity.setFinishOnTouchOutside(true);
	}

	/**
	 * This procedure hides the keyboard for the provided activity.
	 * 
	 * @param activity
	 *            Activity to be used to obtain the input method service for
	 *            hiding the soft keyboard.
	 * @param windowView
	 *            View instance to be used to obtain the window token for
	 *            hiding the soft keyboard.
	 */
	public static void hideSoftKeyboard(Activity activity, View windowView) {

		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Any view attached to the target window can supply the token.
		inputManager.hideSoftInputFromWindow(windowView.getApplicationWindowToken(), 0);

	}

	/**
	 * This procedure shows the keyboard for the provided activity and the
	 * provided control view.
	 * 
	 * @param activity
	 *            Activity to be used to obtain the input method service for
	 *            showing the soft keyboard.
	 * @param windowView
	 *            View instance which should receive the soft keyboard input.
	 */
	public static void showSoftKeyboard(Activity activity, View windowView) {

		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(windowView, 0);

	}

	/**
	 * This procedure disables (or enables) a view and all its children
	 * recursively.
	 * 
	 * @param view
	 *            View to disable (or enable) including all its children.
	 * @param enabled
	 *            Boolean parameter accepting a value of true in order to
	 *            enable the provided view, or a value of false to make it
	 *            disabled.
	 */
	public static void enableDisableViewGroup(ViewGroup view, boolean enabled) {
		int childCount = view.getChildCount();
		// Only the children are changed. The group passed in keeps its own enabled state.
		for (int i = 0; i < childCount; i++) {
			View child = view.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ViewGroup) {
				enableDisableViewGroup((ViewGroup) child, enabled);
			}
		}
	}

	/**
	 * This procedure sets the alpha value to the provided view. The view's
	 * visibility will not be changed but you have a view that can be clicked
	 * (unchanged enabled property) but that visualy looks disabled by changing
	 * the alpha, e.g. <br/>
	 * <br/>
	 * <em>ActivityHelper.setAlphaForView(view, 0.3F);</em>
	 * 
	 * @param v
	 *            View instance to apply the alpha value to.
	 * @param alpha
	 *            Float value defining the alpha value to be applied to the
	 *            provided view (0.0 = transparent, 1.0 = opaque).
	 */
	public static void setAlphaForView(View v, float alpha) {
		// The view's own alpha property is not changed; only its drawing is affected, and only
		// while this animation stays applied to it.
		AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
		// make the animation happen immediately and keep the object's alpha
		animation.setDuration(0);
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}

}
