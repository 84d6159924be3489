package com.mivalio.tallyauthenticationlibrary;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The login library's public face: shows the Tally.NET sign-in view, and holds the session and the
 * last sign-in error.
 */
public final class TallyLoginInterface
{
	/**
	 * Told when the user has signed in; the session id is then in getSessionID.
	 */
	public interface LoginListener
	{
		void onLoginSuccess();
	}

	private static String sessionId = null;
	private static String errorDescription = null;
	private static int errorCode = 0;
	private static FrameLayout loginView = null;
	private static LoginListener listener = null;

	/**
	 * Shows the sign-in view over the whole of the activity's content; it signs in at serverUrl.
	 */
	public static void showLoginView(Activity activity, String serverUrl, LoginListener loginListener)
	{
		UiHelper.setActivity(activity);
		TallyAuthenticator.setServerUrl(serverUrl);
		listener = loginListener;
		loginView = new FrameLayout(activity);
		loginView.setBackgroundColor(Color.WHITE);
		loginView.setClickable(true);
		loginView.addView(LoginView.createLoginView());
		activity.addContentView(loginView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Removes the sign-in view and tells the app, once the session id is set.
	 */
	static void loginSucceeded()
	{
		((ViewGroup) loginView.getParent()).removeView(loginView);
		loginView = null;
		listener.onLoginSuccess();
	}

	public static String getSessionID()
	{
		return sessionId;
	}

	static void setSessionId(String sessionId)
	{
		TallyLoginInterface.sessionId = sessionId;
	}

	public static String getErrorDescription()
	{
		return errorDescription;
	}

	static void setErrorDescription(String errorDescription)
	{
		TallyLoginInterface.errorDescription = errorDescription;
	}

	static void setErrorCode(int errorCode)
	{
		TallyLoginInterface.errorCode = errorCode;
	}

	/**
	 * Whether the device has a connected network, which the sign-in view tells the user.
	 */
	static boolean getOnlineMode()
	{
		ConnectivityManager connectivityManager =
				(ConnectivityManager) UiHelper.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
