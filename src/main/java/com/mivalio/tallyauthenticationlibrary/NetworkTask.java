package com.mivalio.tallyauthenticationlibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The AsyncTask for performing network operations
 */
final class NetworkTask extends AsyncTask {
    /**
     * requestType 0 is the token request handled by startTokenRequest, and 1 is the login request
     * handled by handleLoginResponse.
     */
    private String requestBody = null;
    private String url = null;
    private int requestType = 0;
    private HashMap<String, String> requestHeaders = null;

    
    /**
     * Performs the network operation on a background thread
     */
    @Override
    protected final Object doInBackground(Object... params) {
        //send request on the background
        return sendRequest();
    }

    /**
     *  Performs the next action after the background task has finished
     */
    @Override
    protected final void onPostExecute(Object object) {
    	// sendRequest returns either a String or null.
    	String response = (String) object;
    	
        if (response != null) {
        	// For any other requestType a non-null response is dropped.
        	if(requestType == 0) {
                TallyAuthenticator.startTokenRequest(response);
            } else if(requestType == 1) {
                TallyAuthenticator.handleLoginResponse(response);
            }
        } else {
            //dismiss progress dialog
        	UiHelper.hideProgress();
        	// A null result means sendRequest has already set the error code and description that
        	// are shown here.
        	UiHelper.showToast(TallyLoginInterface.getErrorDescription(), false);
        }
    }
	
    /**
     * Initialize the task variables
     */
    NetworkTask(int requestType, String url, String requestBody, HashMap<String, String> requestHeaders) {
        this.requestBody = requestBody;
        this.url = url;
        this.requestType = requestType;
        this.requestHeaders = requestHeaders;
    }

    /**
     * Sends the request over the network
     * @return the response as {@link String} if the response is successful otherwise null
     */
    private String sendRequest() 
    {
    	try 
    	{
    		//check if internet is connected or not
    		ConnectivityManager connectivityManager = 
    				(ConnectivityManager)UiHelper.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    		boolean isInternetConnected = (networkInfo != null && networkInfo.isConnected());
    		// With no connected network nothing is sent. The error is recorded and null is
    		// returned.
    		if(!isInternetConnected) 
    		{
    			// Error codes depend on the phase. Type 0 uses 1 (offline), 4 (timeout) and 2
    			// (I/O); other types use 5, 8 and 6.
    			if(requestType == 0) 
                {
    				TallyLoginInterface.setErrorCode(1);
                }
                else 
                {
                	TallyLoginInterface.setErrorCode(5);
                }
                TallyLoginInterface.setErrorDescription("Connect to the internet and try again.");
                TallyLoginInterface.setSessionId(null);
                return null;
			}
    		
    		URL url2 = new URL(url);
    		HttpsURLConnection connection = (HttpsURLConnection)url2.openConnection();

    		//connection state
    		connection.setReadTimeout(30000);
    		// Connect and read each time out after 30 s. The timeout is reported through the
    		// SocketTimeoutException branch.
    		connection.setConnectTimeout(30000);
    		connection.setRequestMethod("POST");
    		// A request body is only written when the connection is set for output.
    		connection.setDoOutput(true);

    		//sending request headers
    		connection.setRequestProperty("Content-Length", String.valueOf(requestBody.length()));
    		// requestHeaders must not be null. Entries are applied after Content-Length, so a
    		// header with that name replaces it.
    		for(Map.Entry<String, String> entry : requestHeaders.entrySet()) 
    		{
    			connection.setRequestProperty(entry.getKey(), entry.getValue());
    		}
    		
    		//write the xml request to the server
    		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
    		// writeBytes sends one byte per char (the low byte), which is why Content-Length uses
    		// the char count.
    		wr.writeBytes(requestBody);
    		wr.flush();
    		wr.close();

    		//reading the response
    		BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
    		StringBuffer stringBuffer = new StringBuffer("");
    		String line;
    		// readLine strips line terminators, so the response lines are joined with no newlines
    		// between them.
    		while((line = br.readLine()) != null) {
    			stringBuffer.append(line);
    		}

    		br.close();
    		return stringBuffer.toString();
    	}
    	catch(SocketTimeoutException ste) 
        {
    		if(requestType == 0) 
            {
            	TallyLoginInterface.setErrorCode(4);
            } 
            else 
            {
            	TallyLoginInterface.setErrorCode(8);
            }
        	TallyLoginInterface.setErrorDescription("It took longer than usual. Try again.");
        	TallyLoginInterface.setSessionId(null);
        }
    	catch(IOException ae) 
        {
    		if(requestType == 0) 
            {
            	TallyLoginInterface.setErrorCode(2);
            } 
            else 
            {
            	TallyLoginInterface.setErrorCode(6);
            }
        	
        	TallyLoginInterface.setErrorDescription("Server unavailable");
        	TallyLoginInterface.setSessionId(null);
        }
        // This is reached only after one of the handlers above has recorded an error.
        return null;
    }
}
