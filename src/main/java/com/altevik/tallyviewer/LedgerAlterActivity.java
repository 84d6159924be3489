/*
 * Shows a ledger form that either creates a new ledger or alters an existing one, and fills the
 * fields when the starting intent carries a "map" of ledger values. It picks the server address
 * from the configured data source. It then requests the group and state lists in XML and fills the
 * two auto-complete fields from the parsed replies. On save, the typed group and state must each
 * match an entry of those fetched lists. Only then is an XML request built from the fields and
 * posted, and the reply's created, altered or line error value picks the toast shown.
 */
package com.altevik.tallyviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.altevik.tallyviewer.utility.Util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Serves as its own touch listener, so a touch on either auto-complete field opens its full
 * suggestion list.
 */
public class LedgerAlterActivity extends AppCompatActivity implements View.OnTouchListener {

    private EditText ledgerName, phone, fax, address1, address2, pincode, email;
    private AutoCompleteTextView underWhichGroup, state;
    private Button btnCreateLedger;
    /**
     * Filled by the group fetch's success handler; it is both the auto-complete source and the
     * list that save checks the typed group against.
     */
    ArrayList<String> underWhichGroupList = new ArrayList<String>();
    /**
     * Filled by the state fetch's success handler; it is both the state suggestions and the list
     * that save checks the typed state against.
     */
    ArrayList<String> stateList = new ArrayList<String>();
    private WebView adView;
    /**
     * oldLedgerName stays null when the activity starts without a map, and is handed to the
     * request builder as its first argument on save.
     */
    String oldLedgerName, text;

    /**
     * Stays null if the data source is neither of the two types checked in onCreate; every request
     * in this class posts to it.
     */
    String addressURL = null;

    // On create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ledgers);
        ledgerName = (EditText) findViewById(R.id.ledgerName);
        fax = (EditText) findViewById(R.id.fax);
        phone = (EditText) findViewById(R.id.phoneNumber);
        address1 = (EditText) findViewById(R.id.address_one);
        address2 = (EditText) findViewById(R.id.address_two);
        // The fax field is hidden, and neither the map nor the save request reads it.
        fax.setVisibility(View.GONE);
        email = (EditText) findViewById(R.id.email);
        pincode = (EditText) findViewById(R.id.pincode);
        underWhichGroup = (AutoCompleteTextView) findViewById(R.id.list_group);
        state = (AutoCompleteTextView) findViewById(R.id.state);
        btnCreateLedger = (Button) findViewById(R.id.btnSave);
        // Both fields go through onTouch below, which shows their dropdown on touch.
        underWhichGroup.setOnTouchListener(this);
        state.setOnTouchListener(this);

        String text = "Alter";
        adView = (WebView) findViewById(R.id.sel_activity_banner);
        WebSettings webSettings = adView.getSettings();
        // JavaScript is enabled because the banner content loaded next is a script tag.
        webSettings.setJavaScriptEnabled(true);
        adView.loadData("<script type=\"text/javascript\" src=\"http://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID\"></script>", "text/html", "utf-8");

        Intent intent = getIntent();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);    // User back button action

        // A map extra switches the form to alter mode: the button reads "Alter" and the fields are
        // filled from the map. Without a map, the button keeps its layout text and oldLedgerName
        // stays null.
        HashMap<String, String> map = (HashMap<String, String>) intent.getSerializableExtra("map");
        if (map != null) {
            btnCreateLedger.setText(text);
            // Fields are filled only if at least one listed key has a non-null value. Group and
            // state are not among the keys checked, so a map holding only those two leaves the
            // form empty.
            if ((map.get("name") != null) || (map.get("fax") != null) || (map.get("phone") != null) || (map.get("address1")) != null
                    || (map.get("address2")) != null || (map.get("address3")) != null || (map.get("email")) != null || (map.get("pincode")) != null) {
                ledgerName.setText(map.get("name"));
                phone.setText(map.get("phone"));
                address1.setText(map.get("address1"));
                address2.setText(map.get("address2"));
                underWhichGroup.setText(map.get("group"));
                state.setText(map.get("state"));
                email.setText(map.get("email"));
                pincode.setText(map.get("pincode"));
                if (map != null) {
                    oldLedgerName = map.get("name");
                } else {
                    oldLedgerName = "";
                }
            }
        }
        // Checks data source: Cloud or On-Premise
        if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
            addressURL = Util.TALLY_APPLICATION_SERVER;
        } else if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // An unset LAN address gives an empty string here, not null.
            addressURL = prefs.getString("lan_address", "");
        }

        // Getting values for underWhichGroup and State textviews
        new AsyncTask<Void, Void, Void>() {
            @Override
            // Background tasks
            protected Void doInBackground(Void... params) {
                // The list is only appended to, never cleared, so it gains one name per group
                // element in the parsed reply. For example, a reply listing Cash-in-Hand and
                // Sundry Debtors adds both names in that order.
                Util.getClient("SCGroup").post(getApplicationContext(), addressURL, new StringEntity(TallyXMLS.fetchUnderWhichGroup(), "UTF-8"), "text/xml;charset=UTF-8", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String responseBody) {
                        Serializer serializer = new Persister();
                        try {
                            // The reply is passed through cleanXml before parsing. A parse error
                            // or a missing level in the body chain throws, is logged, and leaves
                            // the list as it was.
                            Envelop e = serializer.read(Envelop.class, Util.cleanXml(responseBody));
                            List<Group> groups = e.getBody().getData().getCollection().getGroup();
                            for (Group group : groups) {
                                underWhichGroupList.add(group.getName());
                                Log.d("tallyviewer", "groupname" + group.getName());
                            }
                        } catch (Exception e) {
                            Log.e("LedgerLog1", "", e);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String responseBody, Throwable error) {
                        Log.e("LedgerLog", "", error);
                    }
                });
                // Same pattern as the group fetch, but reading state elements into stateList.
                Util.getClient("SCState").post(getApplicationContext(), addressURL, new StringEntity(TallyXMLS.fetchState(), "UTF-8"), "text/xml;charset=UTF-8", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, String responseBody) {
                        // Called when response HTTP status is "200 OK"
                        Serializer serializer = new Persister();
                        try {
                            Envelop e = serializer.read(Envelop.class, Util.cleanXml(responseBody));
                            List<State> states = e.getBody().getData().getCollection().getState();
                            for (State state : states) {
                                stateList.add(state.getName());
                            }
                        } catch (Exception e) {
                            Log.e("LedgerLog1", "", e);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String responseBody, Throwable error) {
                        Log.e("LedgerLog", "", error);
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The adapters wrap the same list objects that the reply handlers add to.
                ArrayAdapter<String> underWhichGroupListAdapters = new ArrayAdapter<String>(getApplicationContext(), R.layout.auto_complete_list, underWhichGroupList);
                underWhichGroup.setAdapter(underWhichGroupListAdapters);

                ArrayAdapter<String> stateListAdapters = new ArrayAdapter<String>(getApplicationContext(), R.layout.auto_complete_list, stateList);
                state.setAdapter(stateListAdapters);
            }
        }.execute();

        // Creates ledger after filling all details
        btnCreateLedger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean error = false;
                // The check is an exact, case-sensitive match made before trimming: "cash" fails
                // if the list holds "Cash", and so does "Cash " with a trailing space. If a fetch
                // failed, its list is empty, so every save is blocked with this error.
                if (!underWhichGroupList.contains(underWhichGroup.getText().toString())) {
                    underWhichGroup.setError(getString(R.string.stockGroup_incorrect_error));
                    error = true;
                }
                if (!stateList.contains(state.getText().toString())) {
                    state.setError(getString(R.string.state_incorrect_error));
                    error = true;
                }
                // Both fields are checked before this test, so both errors can show at once.
                if (!error) {
                    // The button's label is passed as the final argument: "Alter" in alter mode,
                    // otherwise the layout's text. All other fields are trimmed.
                    String requestXml = TallyXMLS.createLedger(oldLedgerName, ledgerName.getText().toString().trim(), "", underWhichGroup.getText().toString().trim(), state.getText().toString().trim(), "", phone.getText().toString().trim(), pincode.getText().toString().trim(), email.getText().toString().trim(), address1.getText().toString().trim(), address2.getText().toString().trim(), "", btnCreateLedger.getText().toString());
                    Log.d("tallyviewer", "s" + requestXml);
                    Util.getAsyncClient("Vouchers").post(getApplicationContext(), addressURL, new StringEntity(requestXml, "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();
                            try {
                                String response = new String(responseBody);
                                Log.d("tallyviewer", "s" + response);
                                // Process response
                                Response resp = serializer.read(Response.class, Util.cleanXml(response));
                                // Getting all children
                                String error = resp.getLineError();
                                String created = resp.getCreated();
                                String altered = resp.getAltered();
                                // Created is tested before altered. A missing created value makes
                                // equals throw, which lands in the catch below with the generic
                                // message.
                                if (created.equals("1")) {
                                    // Displays Success message with toast
                                    Toast.makeText(getApplicationContext(), "Created Successfully", Toast.LENGTH_LONG).show();
                                    // Every outcome, including parse and network failures, hides
                                    // the progress dialog.
                                    Util.hideProgressDialog();
                                } else if (altered.equals("1")) {
                                    Toast.makeText(getApplicationContext(), "Altered Successfully", Toast.LENGTH_LONG).show();
                                    Util.hideProgressDialog();
                                } else if (response.contains("LINEERROR")) {
                                    // Displays error message with toast
                                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                    Util.hideProgressDialog();
                                } else {
                                    // Reached when neither count is "1" and the raw reply text has
                                    // no LINEERROR tag.
                                    Toast.makeText(getApplicationContext(), "Error occured. Try Again", Toast.LENGTH_LONG).show();
                                    Util.hideProgressDialog();
                                }
                            } catch (Exception e) {
                                Log.e("LedgerLog", "error", e);
                                Toast.makeText(getApplicationContext(), "Error occured. Try Again", Toast.LENGTH_LONG).show();
                                Util.hideProgressDialog();
                            }
                        }
                        @Override
                        public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("LedgerLog", "", error);
                            Toast.makeText(getApplicationContext(), "Error occured. Try Again", Toast.LENGTH_LONG).show();
                            Util.hideProgressDialog();
                        }
                    });
                }
            }
        });
    }

    // On touch listener
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the field still handles it as usual
        // after the dropdown opens.
        switch (v.getId()) {
            case R.id.list_group:
                underWhichGroup.showDropDown();
                underWhichGroup.requestFocus();
                break;
            case R.id.state:
                state.showDropDown();
                state.requestFocus();
                break;
        }
        return false;
    }

    // User back button action
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate closes this activity; other items get the default
        // handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
