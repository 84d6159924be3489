package com.mivalio.tallyauthenticationlibrary;

/**
 * The login library's public face: the Tally.NET session and the last sign-in error.
 */
public final class TallyLoginInterface
{
	private static String sessionId = null;
	private static String errorDescription = null;
	private static int errorCode = 0;
	private static boolean onlineMode = true;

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

	static boolean getOnlineMode()
	{
		return onlineMode;
	}
}
