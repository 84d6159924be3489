/*
 * Turns the sign-in view's input into a TallyAuthenticator token request, finding fields by fixed
 * ids in UiHelper's activity. onCancel drops UiHelper.pendingTask, which TallyAuthenticator sets
 * for each request it sends.
 */
package com.mivalio.tallyauthenticationlibrary;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The sign-in view's events: Submit (id 3) and the password field's done key (id 2) sign in, a
 * touch on the scroll view (id 0) hides the keyboard, and cancelling the progress dialog stops the
 * pending request.
 */
final class LoginEventListener implements View.OnClickListener, TextView.OnEditorActionListener,
		View.OnTouchListener, DialogInterface.OnCancelListener
{
	@Override
	public void onClick(View view)
	{
		if (view.getId() == 3)
		{
			submit();
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		// The event is null for plain IME actions, so the Enter check comes only after the null
		// test.
		if (view.getId() == 2 && (actionId == EditorInfo.IME_ACTION_DONE
				|| event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			submit();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (view.getId() == 0 && UiHelper.getActivity().getCurrentFocus() != null)
		{
			UiHelper.hideKeyboard();
		}
		// Returning false leaves the touch to the scroll view, which still scrolls.
		return false;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (UiHelper.pendingTask != null)
		{
			UiHelper.pendingTask.cancel(true);
			// The field is cleared so a later cancel does not reach the same task again.
			UiHelper.pendingTask = null;
		}
	}

	private static void submit()
	{
		// The ID is trimmed but the password is not, so spaces in a password are sent as typed.
		String tallyNetId = ((EditText) UiHelper.getActivity().findViewById(1)).getText().toString().trim();
		String password = ((EditText) UiHelper.getActivity().findViewById(2)).getText().toString();
		// If either field is empty, nothing is sent and no progress dialog is shown.
		if (tallyNetId.isEmpty() || password.isEmpty())
		{
			UiHelper.showToast("Enter your Tally.NET ID and password.", false);
			return;
		}
		UiHelper.showProgress("Tally.NET", "Signing in...", true);
		TallyAuthenticator.requestToken(tallyNetId, password);
	}
}
