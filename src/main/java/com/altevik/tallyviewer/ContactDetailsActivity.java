/*
 * Shows the contact details of one ledger, named by the "ledgerName" extra of the launching
 * intent. onCreate binds the text views and reads that name, and every onStart calls getInfo.
 * getInfo asks Util.isDataSource which source is active. If neither LAN nor TALLY_NET is active,
 * it parses the XML cached under Util.createFileName("led_con_", ledgerName). Otherwise, when a
 * connection is available, it posts an XML export request and on success writes the cleaned
 * response to that same cache file before parsing it. Both paths read the XML into Envelop with
 * the Simple XML Persister and copy each non-null Ledger field into its view.
 */
package com.altevik.tallyviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altevik.tallyviewer.utility.NetConn;
import com.altevik.tallyviewer.utility.Util;
import com.mivalio.tallyauthenticationlibrary.TallyLoginInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ContactDetailsActivity extends AppCompatActivity {

    /**
     * View references bound once in onCreate; getInfo writes only the value views, so
     * mailingNameTitle and ledgerAddressTitle keep whatever the layout gives them.
     */
    TextView name, mailingName, mailingNameTitle, ledgerAddress, ledgerAddressTitle, stateName, pinCode, ledgerContact,ledgerPhone, ledgerMobile, email;  
    /**
     * Set once in onCreate and used in three ways: as the escaped ID inside the request XML, as
     * the raw ID header for TALLY_NET, and as the cache key for both reading and saving.
     */
    String ledgerName;

    private WebView adView;
    private String source;
    /**
     * A single client kept for the activity's lifetime, so headers added with addHeader stay on it
     * and apply to every later post from this activity.
     */
    AsyncHttpClient webClient = new AsyncHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ledger_contact_details);
        name        = (TextView) findViewById(R.id.con_name_text);
        mailingName = (TextView) findViewById(R.id.con_MailingName_text);
        mailingNameTitle = (TextView) findViewById(R.id.con_MailingName_title);

        ledgerAddress = (TextView) findViewById(R.id.con_Address_text);
        ledgerAddressTitle = (TextView) findViewById(R.id.con_Address_title);
        stateName   = (TextView) findViewById(R.id.con_StateName_text);
        pinCode     = (TextView) findViewById(R.id.con_PINCode_text);
        ledgerContact = (TextView) findViewById(R.id.con_LedgerContact_text);
        ledgerPhone = (TextView) findViewById(R.id.con_LedgerPhone_text);
        ledgerMobile= (TextView) findViewById(R.id.con_LedgerMobile_text);
        email       = (TextView) findViewById(R.id.con_Email_text);
        adView = (WebView) findViewById(R.id.sel_activity_banner);
        WebSettings webSettings = adView.getSettings();
        // JavaScript is enabled so the script tag loaded into the banner can run; without it the
        // WebView would show nothing.
        webSettings.setJavaScriptEnabled(true);
        adView.loadData("<script type=\"text/javascript\" src=\"http://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID\"></script>","text/html","utf-8");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
       
        // The launching intent must carry extras, because getExtras() returns null otherwise and
        // this line would throw; the name is read here so that it is ready before onStart calls
        // getInfo.
        ledgerName = getIntent().getExtras().getString("ledgerName");
    }

    @Override
    protected void onStart(){
        super.onStart();       
        // Loading in onStart rather than onCreate refreshes the details each time the screen
        // becomes visible again, for example after returning from another activity.
        getInfo(ledgerName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the home arrow enabled in onCreate is the only action the bar
        // offers.
        return super.onCreateOptionsMenu(menu);
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean flag = false;
        // The up arrow simply finishes this activity, returning to whatever screen launched it
        // instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            flag = true;
        } else{
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onConfigurationChanged(Configuration newConfig) {

        // The platform calls this only for changes the activity declares it handles itself. The
        // layout is then re-inflated so the resource variant for the new configuration is used.
        super.onConfigurationChanged(newConfig);

        try {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View someView = inflater.inflate(R.layout.ledger_contact_details, null);

            // The root view with id ledger_contact_details is located and its parent cleared, so
            // the fresh inflation replaces the old tree instead of stacking on top of it; any
            // exception is swallowed and the old views stay on screen.
            ViewGroup viewGroupParent = (ViewGroup) findViewById(R.id.ledger_contact_details).getParent();

            viewGroupParent.removeAllViews();

            viewGroupParent.addView(someView);

        } catch (Exception e) {
        }
    }

    /**
     * The "lan_address" preference, defaulting to an empty string, is the POST target for the LAN
     * source; the TALLY_NET branch replaces it further down.
     */
    private void getInfo(String ledgerName) {
            String data ;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String url = settings.getString("lan_address", "");
           
        // Neither data source is active: show the cached XML
        if(!(Util.isDataSource(Util.DATA_SOURCE_LAN) || Util.isDataSource(Util.DATA_SOURCE_TALLY_NET))){

            // This prefix and name give the same file that onSuccess writes, so with no source
            // active the screen shows the last response fetched for this ledger.
            data = Util.readXML(Util.createFileName("led_con_", ledgerName));
            Serializer serializer = new Persister();

            try {
                // The chain Envelop, then body, then data, then message list must be complete; a
                // parse error or any null link throws into the catch below, and the views keep
                // their previous text.
                Envelop e = serializer.read(Envelop.class, data);
                List<TallyMessage> tallyMessages = e.getBody().getData().getTallyMessage();
                // Every message writes into the same views, so when several messages arrive the
                // last non-null value for each field is what stays shown.
                for (TallyMessage tallyMessage : tallyMessages) {
                    Ledger ledger = tallyMessage.getLedger();

                    if (ledger.getName() != null)
                    name.setText(ledger.getName());

                    if (ledger.getMailingNameList() != null){

                      // An empty list makes get(0) throw, and the outer catch then skips all
                      // remaining fields of this message and of any later ones.
                      if ( ledger.getMailingNameList().get( 0 ) != null ){
                          mailingName.setText(ledger.getMailingNameList().get( 0 ));
                       }

                       // Entries from index 1 onward go on new lines, and null entries are
                       // skipped; for example ["A", null, "B"] shows as "A\nB".
                       for(int i=1; i<ledger.getMailingNameList().size(); i++){
                          if ( ledger.getMailingNameList().get( i ) != null ){
                              mailingName.append( "\n" + ledger.getMailingNameList().get( i ) );
                          }
                      }

                    }

                    if (ledger.getAddressList() != null){

                       // Address lines follow the same rule as mailing names: the first entry
                       // replaces the text, and later non-null entries are appended after a
                       // newline.
                       if( ledger.getAddressList().get( 0 ) != null ){
                           ledgerAddress.setText(ledger.getAddressList().get( 0 ));
                       }
                      for(int i=1; i<ledger.getAddressList().size(); i++){
                          if ( ledger.getAddressList().get( i ) != null ){
                              ledgerAddress.append( "\n" + ledger.getAddressList().get( i ) );
                          }
                      }

                    }

                    // Each field below is written only when present, so a missing field leaves the
                    // text from the layout or from an earlier load.
                    if (ledger.getStateName() != null)
                        stateName.setText(ledger.getStateName());

                    if (ledger.getPinCode() != null)
                        pinCode.setText(ledger.getPinCode());

                    if (ledger.getLedgerContact() != null)
                        ledgerContact.setText(ledger.getLedgerContact());

                    if (ledger.getLedgerMobile() != null)
                        ledgerMobile.setText(ledger.getLedgerMobile());

                    if (ledger.getLedgerPhone() != null)
                        ledgerPhone.setText(ledger.getLedgerPhone());

                    if (ledger.getEmail() != null)
                        email.setText(ledger.getEmail());

                }
            } catch (Exception e) {
                Log.e("Sam", "An error Occured..." + e);
            }

        }
            else{
          
            // With no connection nothing is requested and no message is shown, so the views keep
            // whatever they already hold.
            if (NetConn.isConnectingToInternet(this)) {

                    // ledger name goes into the XML request, so escape it
                    String escapedName = TextUtils.htmlEncode(ledgerName);
                    // The outer else is reached only when LAN or TALLY_NET is active, so one of
                    // the two branches below always assigns this before it is used.
                    String requestXml = null;
                    if(Util.isDataSource(Util.DATA_SOURCE_LAN)){
                        // Exports the Ledger object whose Name matches, asking for exactly the
                        // nine fields that the views below display, in the format named by
                        // SVEXPORTFORMAT.
                        requestXml =  "<ENVELOPE>" +
                                "<HEADER>" +
                                "<VERSION>1</VERSION>" +
                                "<TALLYREQUEST>Export</TALLYREQUEST>" +
                                "<TYPE>OBJECT</TYPE>" +
                                "<SUBTYPE>Ledger</SUBTYPE>" +
                                "<ID TYPE=\"Name\">" + escapedName + "</ID>" +
                                "</HEADER>" +
                                "<BODY>" +
                                "<DESC>" +
                                "<STATICVARIABLES>" +
                                "<SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>" +
                                "</STATICVARIABLES>" +
                                "<FETCHLIST>" +
                                "<FETCH>Name</FETCH> " +
                                "<FETCH>MailingName</FETCH> " +
                                "<FETCH>Address</FETCH> " +
                                "<FETCH>StateName</FETCH> " +
                                "<FETCH>PINCode</FETCH> " +
                                "<FETCH>LedgerContact</FETCH> " +
                                "<FETCH>LedgerPhone</FETCH> " +
                                "<FETCH>LedgerMobile</FETCH> " +
                                "<FETCH>Email</FETCH>" +
                                "</FETCHLIST>" +
                                "</DESC>" +
                                "</BODY>" +
                                "</ENVELOPE>";
                    }else if(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)){
                        // Same export as the LAN request, plus REQVERSION, the login session ID,
                        // the token from Util and the escaped target company name that selects
                        // which company's ledger is returned.
                        requestXml = "<ENVELOPE>" +
                                "<HEADER>" +
                                "<VERSION>1</VERSION>" +
                                "<TALLYREQUEST>Export</TALLYREQUEST>" +
                                "<TYPE>OBJECT</TYPE>" +
                                "<SUBTYPE>Ledger</SUBTYPE>" +
                                "<REQVERSION>1</REQVERSION>" +
                                "<ID TYPE=\"Name\">" + escapedName + "</ID>" +
                                "<SESSIONID>" + TallyLoginInterface.getSessionID() +"</SESSIONID>" +
                                "<TOKEN>"+ Util.getToken() + "</TOKEN>" +
                                "</HEADER>" +
                                "<BODY>" +
                                "<DESC>" +
                                "<STATICVARIABLES>" +
                                "<SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT>" +
                                "<SVCURRENTCOMPANY>"+TextUtils.htmlEncode(Util.getTargetCompanyName())+"</SVCURRENTCOMPANY>" +
                                "</STATICVARIABLES>" +
                                "<FETCHLIST>" +
                                "<FETCH>Name</FETCH> " +
                                "<FETCH>MailingName</FETCH> " +
                                "<FETCH>Address</FETCH> " +
                                "<FETCH>StateName</FETCH> " +
                                "<FETCH>PINCode</FETCH> " +
                                "<FETCH>LedgerContact</FETCH> " +
                                "<FETCH>LedgerPhone</FETCH> " +
                                "<FETCH>LedgerMobile</FETCH> " +
                                "<FETCH>Email</FETCH>" +
                                "</FETCHLIST>" +
                                "</DESC>" +
                                "</BODY>" +
                                "</ENVELOPE>";
                        // The TALLY_NET source ignores the saved LAN address and always posts to
                        // this fixed server.
                        url = Util.TALLY_APPLICATION_SERVER;
                    }
                    try {

                        // The body is encoded as UTF-8, matching the charset declared in the
                        // content type passed to post below.
                        HttpEntity strEntity = new StringEntity(requestXml, "UTF-8");
                        webClient.addHeader("Accept","text/xml");
                        if(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)){
                            // These headers carry routing data for the server: the raw ledger
                            // name, the target URL, fixed SOURCE and TARGET values, and the
                            // company name and account id. The timeout is 60000 ms, or 60 seconds.
                            webClient.addHeader("Accept-Encoding", "identity");
                            webClient.addHeader("ID",ledgerName);
                            webClient.addHeader("Url",Util.getTargetUrl());
                            webClient.addHeader("SOURCE","SVISION");
                            webClient.addHeader("TARGET","TALLY");
                            webClient.addHeader("CONTENT-TYPE","text/xml;charset=utf-8");
                            webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
                            webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
                            webClient.setTimeout(60000);

                        }

                        // The handler is created on the main thread, so the library delivers
                        // onSuccess and onFailure there and they can update the views directly.
                        webClient.post(this, url, strEntity, "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  byte[] responseBody) {

                                // The response is cached before it is parsed, so even a body that
                                // fails to parse replaces the cached copy; cleanXml runs
                                // separately for the saved copy and for the parse.
                                Util.saveXML(Util.createFileName("led_con_", ledgerName), Util.cleanXml(new String(responseBody)));
                                Serializer serializer = new Persister();
                                try {
                                    // The same mapping as the cached branch: on any parse error or
                                    // null link the catch logs it and leaves the views unchanged.
                                    Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                    List<TallyMessage> tallyMessages = e.getBody().getData().getTallyMessage();
                                    for (TallyMessage tallyMessage : tallyMessages) {
                                        Ledger ledger = tallyMessage.getLedger();

                                        if (ledger.getName() != null)
                                            name.setText(ledger.getName());

                                        if (ledger.getMailingNameList() != null){

                                            // As in the cached branch, an empty list throws here
                                            // and skips the remaining fields.
                                            if ( ledger.getMailingNameList().get( 0 ) != null ){
                                                mailingName.setText(ledger.getMailingNameList().get( 0 ));
                                            }

                                            for(int i=1; i<ledger.getMailingNameList().size(); i++){
                                                if ( ledger.getMailingNameList().get( i ) != null ){
                                                    mailingName.append( "\n" + ledger.getMailingNameList().get( i ) );
                                                }
                                            }

                                        }

                                        if (ledger.getAddressList() != null){

                                            if( ledger.getAddressList().get( 0 ) != null ){
                                                ledgerAddress.setText(ledger.getAddressList().get( 0 ));
                                            }
                                            for(int i=1; i<ledger.getAddressList().size(); i++){
                                                if ( ledger.getAddressList().get( i ) != null ){
                                                    ledgerAddress.append( "\n" + ledger.getAddressList().get( i ) );
                                                }
                                            }

                                        }

                                        if (ledger.getStateName() != null)
                                            stateName.setText(ledger.getStateName());

                                        if (ledger.getPinCode() != null)
                                            pinCode.setText(ledger.getPinCode());

                                        if (ledger.getLedgerContact() != null)
                                            ledgerContact.setText(ledger.getLedgerContact());

                                        if (ledger.getLedgerMobile() != null)
                                            ledgerMobile.setText(ledger.getLedgerMobile());

                                        if (ledger.getLedgerPhone() != null)
                                            ledgerPhone.setText(ledger.getLedgerPhone());

                                        if (ledger.getEmail() != null)
                                            email.setText(ledger.getEmail());

                                    }
                                } catch (Exception e) {
                                    Log.e("Sam", "An error Occured..." + e);
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
                                // On failure the user sees a long toast and nothing is retried or
                                // read from the cache; the views keep their current text.
                                Toast.makeText(ContactDetailsActivity.this, "Error occured. Try Again", Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (Exception e) {
                        // Catches errors raised while building the entity or starting the request;
                        // the user then sees nothing and the views stay as they were.
                        e.printStackTrace();
                    }
                }
            }
    }

}
