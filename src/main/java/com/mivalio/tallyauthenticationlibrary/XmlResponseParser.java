package com.mivalio.tallyauthenticationlibrary;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility class to parse the xml response of authentication servers
 */
final class XmlResponseParser
{
	/**
	 * Extracts verification code, from the login token request response
	 * @param response the response xml as string
	 * @return verification code on success otherwise null
	 */
	static String extractVerificationCode(String response) 
	{
		// A null response returns null without setting any error.
		String verificationCode = null;
		
		if(response != null) 
		{
			Document responseDocument = XmlResponseParser.parseXml(response);
			if(responseDocument == null) 
			{
                // Code 3 marks an unparseable token response. The login path uses 7.
                TallyLoginInterface.setErrorCode(3);
                TallyLoginInterface.setErrorDescription("Invalid response");
                TallyLoginInterface.setSessionId(null);
            } 
			else 
          {
                //get status
                Node statusNode = responseDocument.getElementsByTagName("STATUS").item(0);
                String status = statusNode.getTextContent();
                
                // Only the status "1" counts as success. Any other status returns null without
                // setting an error code.
                if(status.equalsIgnoreCase("1")) 
                {
                    //Success, extract verification code
                    Node verificationCodeNode = responseDocument.getElementsByTagName("VERIFICATIONCODE").item(0);
                    verificationCode = verificationCodeNode.getTextContent();
                }
           }
		}
		return verificationCode;
	}

	/**
	 * Extracts login status from the xml response 
	 * @param response the xml response from login server
	 * @return String array containing the login parameters
	 */
	public static String[] parseLoginStatus(String response) 
	{
		// Returns {status, sessionId} when the status is "1" and {status, CODE, MSG} otherwise.
		// Returns null for a null or unparseable response.
		String[] loginStatus = null;
		
		if(response != null) {
			
			Document responseDocument = parseXml(response);
			if(responseDocument == null) 
	        {
	            TallyLoginInterface.setErrorCode(7);
	            TallyLoginInterface.setErrorDescription("Invalid response");
	            TallyLoginInterface.setSessionId(null);
	        } 
			else 
	        {
	            Node statusNode = responseDocument.getElementsByTagName("STATUS").item(0);
	            String status = statusNode.getTextContent();
	            
	            if(status.equalsIgnoreCase("1"))
	            {
	                Node sessionIdNode = responseDocument.getElementsByTagName("SESSIONID").item(0);
	                String sessionId = sessionIdNode.getTextContent();
	                loginStatus = new String[] { status, sessionId };
	            } 
	            else 
	            {
	                Node errorCodeNode = responseDocument.getElementsByTagName("CODE").item(0);
	                Node errorMessageNode = responseDocument.getElementsByTagName("MSG").item(0);
	                // Non-success responses must contain both CODE and MSG elements.
	                loginStatus = new String[] { status, errorCodeNode.getTextContent(), errorMessageNode.getTextContent() };
	            }
	        }
		}
		return loginStatus;
	}
	
	/**
	 * Converts the xml string to {@link Document} object
	 * @param responseXml xml string
	 * @return {@link Document} object
	 */
	private static Document parseXml(String responseXml)
	{
		Document responseDocument = null;
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		//refuse DOCTYPE declarations so no external entities get resolved
		try 
		{
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} 
		catch (ParserConfigurationException pce) 
		{
			//the parser does not support this feature
		}

		// Parse failures are only logged and produce null, which the callers report as an invalid
		// response.
		try 
		{
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			// Because a character stream is supplied, any encoding declared in the XML is not used
			// for decoding.
			is.setCharacterStream(new StringReader(responseXml));
			responseDocument = documentBuilder.parse(is);
		} 
		catch (ParserConfigurationException pce) 
		{
			Log.d("AUTHLIB", "Error in parsing xml document : " + pce.getMessage());
		} 
		catch (SAXException saxe) 
		{
			Log.d("AUTHLIB", "Error in parsing xml document : " + saxe.getMessage());
		} 
		catch (IOException ioExc) 
		{
			Log.d("AUTHLIB", "Error in parsing xml document : " + ioExc.getMessage());
		}
		return responseDocument;
	}
}
