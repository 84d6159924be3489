package com.mivalio.tallyauthenticationlibrary;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Signs in to Tally.NET in two requests: request 0 asks for a verification code for the Tally.NET
 * ID, and request 1 sends the ID, password and that code, and gets the session id.
 */
final class TallyAuthenticator
{
	private static String serverUrl = null;
	private static String userId = null;
	private static String password = null;

	static void setServerUrl(String url)
	{
		serverUrl = url;
	}

	/**
	 * Sends request 0, the token request, for these credentials.
	 */
	static void requestToken(String tallyNetId, String tallyNetPassword)
	{
		userId = tallyNetId;
		password = tallyNetPassword;
		send(0, "<ENVELOPE><HEADER><ID>LOGINTOKEN</ID></HEADER><BODY><TALLYNETID>" + TextUtils.htmlEncode(userId)
				+ "</TALLYNETID></BODY></ENVELOPE>");
	}

	/**
	 * Takes the token response: with its verification code, sends request 1, the login request.
	 */
	static void startTokenRequest(String response)
	{
		String verificationCode = XmlResponseParser.extractVerificationCode(response);
		if (verificationCode == null)
		{
			UiHelper.hideProgress();
			UiHelper.showToast(TallyLoginInterface.getErrorDescription() != null
					? TallyLoginInterface.getErrorDescription() : "Sign-in failed. Try again.", true);
			return;
		}
		send(1, "<ENVELOPE><HEADER><ID>LOGIN</ID></HEADER><BODY><TALLYNETID>" + TextUtils.htmlEncode(userId)
				+ "</TALLYNETID><PASSWORD>" + TextUtils.htmlEncode(password) + "</PASSWORD><VERIFICATIONCODE>"
				+ TextUtils.htmlEncode(verificationCode) + "</VERIFICATIONCODE></BODY></ENVELOPE>");
	}

	/**
	 * Takes the login response: keeps the session and tells the app, or shows the server's message.
	 */
	static void handleLoginResponse(String response)
	{
		String[] loginStatus = XmlResponseParser.parseLoginStatus(response);
		UiHelper.hideProgress();
		if (loginStatus != null && loginStatus.length == 2)
		{
			TallyLoginInterface.setSessionId(loginStatus[1]);
			TallyLoginInterface.setErrorCode(0);
			TallyLoginInterface.setErrorDescription(null);
			TallyLoginInterface.loginSucceeded();
			return;
		}
		if (loginStatus != null)
		{
			TallyLoginInterface.setErrorCode(Integer.parseInt(loginStatus[1].trim()));
			TallyLoginInterface.setErrorDescription(loginStatus[2]);
			TallyLoginInterface.setSessionId(null);
		}
		UiHelper.showToast(TallyLoginInterface.getErrorDescription(), true);
		UiHelper.clearPasswordField();
	}

	private static void send(int requestType, String body)
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml;charset=utf-8");
		UiHelper.pendingTask = new NetworkTask(requestType, serverUrl, body, headers);
		UiHelper.pendingTask.execute();
	}
}
