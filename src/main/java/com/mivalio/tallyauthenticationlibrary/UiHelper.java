package com.mivalio.tallyauthenticationlibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Contains static variables and methods for user interface elements
 */
final class UiHelper 
{
	final static byte encodedA[] = { 85, 48, 57, 86, 85, 107, 78, 70 };
	final static byte encodedB[] = { 86, 69, 70, 77, 84, 70, 107, 116, 81, 85, 53, 69, 85, 107, 57, 74, 82, 67, 49, 77, 83, 85,
			73, 61 };
	final static byte encodedC[] = { 86, 69, 70, 83, 82, 48, 86, 85 };
	final static byte encodedD[] = { 86, 69, 53, 84 };
	final static byte encodedE[] = { 81, 87, 78, 106, 90, 88, 66, 48, 76, 85, 86, 117, 89, 50, 57, 107, 97, 87, 53, 110 };
	final static byte encodedF[] = { 97, 87, 82, 108, 98, 110, 82, 112, 100, 72, 107, 61 };
	final static byte encodedG[] = { 81, 50, 57, 117, 100, 71, 86, 117, 100, 67, 49, 85, 101, 88, 66, 108 };
	final static byte encodedH[] = { 100, 71, 86, 52, 100, 67, 57, 52, 98, 87, 119, 55, 73, 71, 78, 111, 89, 88, 74, 122, 90,
			88, 81, 57, 100, 88, 82, 109, 76, 84, 103, 61 };
	final static byte encodedI[] = { 83, 85, 81, 61 };
	final static byte encodedJ[] = { 86, 70, 66, 73, 81, 85, 53, 69, 85, 48, 104, 66, 83, 48, 85, 61 };
	final static byte encodedK[] = { 86, 70, 66, 66, 86, 86, 82, 73, 82, 85, 53, 85, 83, 85, 78, 66, 86, 69, 86, 86, 85, 48, 86,
			83 };

	/**
	 * Shared by every method below, which all dereference it, so setActivity must run before any
	 * of them is used.
	 */
	private static Activity activity = null;
	private static ProgressDialog progressDialog = null;
	private static final LoginEventListener clickListener = new LoginEventListener();
	private static Toast toast = null;
	static NetworkTask pendingTask = null;

	static void setActivity(Activity activity) 
	{
		UiHelper.activity = activity;
	}

	static Activity getActivity() 
	{
		return UiHelper.activity;
	}

	/**
	 * used while setting OnClickListeners and on touch listeners of views
	 * @return OnClickListener
	 */
	static LoginEventListener getClickListener() 
	{
		return UiHelper.clickListener;
	}

	/**
	 * Returns current height of the screen
	 * @return screen height in pixels
	 */
	static int getScreenHeight() 
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		// The metrics follow the current orientation, so width and height swap when the device
		// rotates.
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return (displaymetrics.heightPixels);
	}

	/**
	 * Returns current width of the screen
	 * @return width in pixels
	 */
	static int getScreenWidth() 
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return (displaymetrics.widthPixels);
	}

	/**
	 * Hides the soft keyboard
	 */
	static void hideKeyboard() 
	{
		InputMethodManager inputMethodManager = 
				(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The hide request is only sent while the input method is accepting text.
		if(inputMethodManager.isAcceptingText()) 
		{
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Shows the soft keyboard
	 */
	static void showKeyboard(EditText editText) 
	{
	    InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Shows an indeterminate progress dialog
	 * @param title title of progress dialog
	 * @param message message of progress dialog
	 * @param indeterminate unused; the dialog is always shown indeterminately
	 */
	static void showProgress(String title, String message, boolean indeterminate) {
		// An existing dialog is shown again with its original title and message, so the new
		// arguments are ignored until hideProgress clears it. The dialog is cancelable, and
		// cancelling it reports to the shared listener.
		if(progressDialog == null) {
			progressDialog = ProgressDialog.show(activity, title, message, true, true, clickListener);
		} else {
			progressDialog.show();
		}
	}
	
	/**
	 * Hides/dismisses the progress dialog
	 */
	static void hideProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the reference makes the next showProgress build a fresh dialog with the
			// given title and message.
			progressDialog = null;
		}
	}
	
	/**
	 * Shows a toast with a text message
	 * @param text the message to show
	 * @param longDuration if true then duration will be {@link Toast#LENGTH_LONG} else {@link Toast#LENGTH_SHORT}
	 */
	static void showToast(String text, boolean longDuration) {
		if(longDuration) {
			// Only the most recent toast is kept, so cancelToast can cancel only that one.
			toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		} else {
			toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Cancels a shown toast
	 */
	static void cancelToast() {
		if(toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	
	/**
	 * Clears the password field and requests focus on it
	 */
	static void clearPasswordField() 
	{
		// Id 2 is the id LoginView gives the password field, so the login view must be in this
		// activity's layout.
		EditText passwordField = (EditText) activity.findViewById(2);
		passwordField.setText("");
		passwordField.requestFocus();
	}
}
