/*
 * Shows a form for creating or altering a ledger and sends it to the accounting server as an XML
 * request. Opening the view picks the server address from the configured data source, fetches
 * group and state names into two lists, and binds them to the two autocomplete fields. Saving is
 * allowed only when both field values match an entry of those lists. The request then carries the
 * old name from the prefill map (or an empty one) and the button label, and the reply decides
 * which message is shown.
 */
package com.altevik.tallyviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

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
 * Implements the touch listener so that one handler serves both autocomplete fields.
 */
public class LedgerFragment extends Fragment implements View.OnTouchListener {
    /**
     * Label put on the save button when a prefill map is given; the label read back from the
     * button is passed as the last argument of the create request, so it also reaches the server.
     */
    String text;
    /**
     * Name the ledger had before editing, read from the map's "name" key at save time, or empty
     * when there is no map.
     */
    String oldLedgerName;
    /**
     * Filled by the group lookup reply and used both as adapter data and as the set of accepted
     * values on save; names are appended without clearing first.
     */
    ArrayList<String> underWhichGroupList = new ArrayList<>();
    ArrayList<String> stateList = new ArrayList<>();
    /**
     * Endpoint for every request here; it stays null unless one of the two data sources checked in
     * onCreateView matches.
     */
    String addressURL = null;

    /**
     * Prefill values keyed "name", "fax", "phone", "address1", "address2", "address3", "email" and
     * "pincode"; a null map means a fresh form.
     */
    HashMap<String, String> map;
    private EditText ledgerName, fax, phone, address1, address2, address3, email, pincode;
    private AutoCompleteTextView state, underWhichGroup;
    private Button btnCreateLedger;

    /**
     * Creates an empty form; retaining the instance keeps the plain fields, which are not stored
     * in an arguments bundle, across configuration changes.
     */
    public static LedgerFragment newInstance() {
        LedgerFragment frag = new LedgerFragment();
        frag.setRetainInstance(true);
        return frag;
    }

    /**
     * Prefilled form for editing: text becomes the button label, and map supplies both the field
     * values and the old name sent with the request.
     */
    public static LedgerFragment newInstance(HashMap<String, String> map, String text) {
        LedgerFragment frag = new LedgerFragment();
        frag.setRetainInstance(true);
        frag.text = text;
        frag.map = map;
        Log.d("svision", "ledgers map" + map);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.create_ledger, container, false);

        ledgerName = (EditText) view.findViewById(R.id.ledgerName);
        fax = (EditText) view.findViewById(R.id.fax);
        phone = (EditText) view.findViewById(R.id.phoneNumber);
        address1 = (EditText) view.findViewById(R.id.address_one);
        address2 = (EditText) view.findViewById(R.id.address_two);
        email = (EditText) view.findViewById(R.id.email);
        pincode = (EditText) view.findViewById(R.id.pincode);
        underWhichGroup = (AutoCompleteTextView) view.findViewById(R.id.list_group);
        state = (AutoCompleteTextView) view.findViewById(R.id.state);
        btnCreateLedger = (Button) view.findViewById(R.id.btnSave);
        underWhichGroup.setOnTouchListener(this);
        state.setOnTouchListener(this);

        // Only with a map does the button label change; the fields are filled when at least one of
        // the eight keys has a value, and then every field is set, so a missing key sets null.
        if (map != null) {
            btnCreateLedger.setText(text);
            if (map.get("name") != null ||
                    map.get("fax") != null ||
                    map.get("phone") != null ||
                    map.get("address1") != null ||
                    map.get("address2") != null ||
                    map.get("address3") != null ||
                    map.get("email") != null ||
                    map.get("pincode") != null) {
                ledgerName.setText(map.get("name"));
                fax.setText(map.get("fax"));
                phone.setText(map.get("phone"));
                address1.setText(map.get("address1"));
                address2.setText(map.get("address2"));
                // address3 is never bound to a view in this layout
                if (address3 != null) {
                    address3.setText(map.get("address3"));
                }
                email.setText(map.get("email"));
                pincode.setText(map.get("pincode"));
            }
        }

        // For the LAN source the address comes from default shared preferences under
        // "lan_address", defaulting to an empty string.
        if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
            addressURL = Util.TALLY_APPLICATION_SERVER;
        } else if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
            addressURL = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lan_address", "");
        }

        // Both lookups are issued from a background task, each with its own client tag. Each reply
        // is cleaned by Util.cleanXml, read into Envelop, and its names appended to the matching
        // list. A parse error is only logged and leaves that list unchanged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Util.getClient("SCGroup").post(getActivity(),
                        addressURL,
                        new StringEntity(TallyXMLS.fetchUnderWhichGroup(), "UTF-8"),
                        "text/xml;charset=UTF-8",
                        new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Log.e("Larry", "", throwable);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                Serializer serializer = new Persister();
                                try {
                                    Envelop e = serializer.read(Envelop.class,Util.cleanXml(responseString));
                                    List<Group> groups = e.getBody().getData().getCollection().getGroup();

                                    // An empty group collection adds nothing, which later makes
                                    // every group value fail validation.
                                    for (Group group : groups) {
                                        underWhichGroupList.add(group.getName());
                                        Log.d("svision", "groupname" + group.getName());
                                    }
                                } catch (Exception e) {
                                    Log.e("Larry1", "", e);
                                }
                            }
                        });

                Util.getClient("SCState").post(getActivity(),
                        addressURL,
                        new StringEntity(TallyXMLS.fetchState(), "UTF-8"),
                        "text/xml;charset=UTF-8",
                        new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Log.e("Larry", "", throwable);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                Serializer serializer = new Persister();
                                try {
                                    Envelop e = serializer.read(Envelop.class,Util.cleanXml(responseString));
                                    List<State> states = e.getBody().getData().getCollection().getState();
                                    for (State state : states) {
                                        stateList.add(state.getName());
                                    }

                                } catch (Exception e) {
                                    Log.e("Larry1", "", e);
                                }
                            }
                        });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Adapters are set here, on the main thread, once both lists are filled.
                ArrayAdapter<String> underWhichGroupListAdapters = new ArrayAdapter<String>(getActivity(), R.layout.auto_complete_list, underWhichGroupList);
                underWhichGroup.setAdapter(underWhichGroupListAdapters);
                ArrayAdapter<String> stateListAdapters = new ArrayAdapter<String>(getActivity(), R.layout.auto_complete_list, stateList);
                state.setAdapter(stateListAdapters);
            }
        }.execute();

        btnCreateLedger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must equal a fetched name exactly, with case and surrounding spaces
                // counted. For example, if the state lookup failed, stateList is empty, every
                // state value is rejected with an error on the field, and nothing is sent.
                boolean error = false;
                if (!underWhichGroupList.contains(underWhichGroup.getText().toString())) {
                    underWhichGroup.setError(getString(R.string.stockGroup_incorrect_error));
                    error = true;
                }
                if (!stateList.contains(state.getText().toString())) {
                    state.setError(getString(R.string.state_incorrect_error));
                    error = true;
                }

                if (!error) {
                    Util.showProgressDialog(getContext(), "wait", "please wait...", false);
                    // Ledger requests carry no voucher type, so an empty string is passed.
                    final String voucherType = "";
                    if (map != null) {
                        // Editing uses the prefilled name as the old name, so a changed name field
                        // targets the ledger that had the original name.
                        oldLedgerName = map.get("name");
                    } else {
                        oldLedgerName = "";
                    }
                    // Every text value except the button label is trimmed before it goes into the
                    // request XML.
                    String requestXml = TallyXMLS.createLedger(
                            oldLedgerName,
                            ledgerName.getText().toString().trim(),
                            voucherType,
                            underWhichGroup.getText().toString().trim(),
                            state.getText().toString().trim(),
                            fax.getText().toString().trim(),
                            phone.getText().toString().trim(),
                            pincode.getText().toString().trim(),
                            email.getText().toString().trim(),
                            address1.getText().toString().trim(),
                            address2.getText().toString().trim(),
                            address3 != null ? address3.getText().toString().trim() : "",
                            btnCreateLedger.getText().toString()
                    );
                    Log.d("svision", "s" + requestXml);
                    Util.getAsyncClient("Vouchers").post(getActivity(),
                            addressURL,
                            new StringEntity(requestXml, "UTF-8"),
                            "text/xml;charset=UTF-8",
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Serializer serializer = new Persister();
                                    try {
                                        String response = new String(responseBody);
                                        Log.d("svision", "s" + response);
                                        Response resp = serializer.read(Response.class,Util.cleanXml(response));
                                        String error = resp.getLineError();
                                        String created = resp.getCreated();
                                        String altered = resp.getAltered();
                                        if (created.equals("1")) {
                                            Snackbar snackbar = Snackbar.make(view, "Created Successfully", Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                            Util.hideProgressDialog();
                                        } else if (altered.equals("1")) {
                                            Snackbar snackbar = Snackbar.make(view, "Altered Successfully", Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                            Util.hideProgressDialog();
                                        } else if (response.contains("LINEERROR")) {
                                            Snackbar snackbar = Snackbar.make(view, error, Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                            Util.hideProgressDialog();
                                        } else {
                                            Snackbar snackbar = Snackbar.make(view, "Error occured. Try Again", Snackbar.LENGTH_LONG);
                                            snackbar.show();
                                            Util.hideProgressDialog();
                                        }
                                    } catch (Exception e) {
                                        Log.e("Larry", "error", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.e("Larry", "", error);
                                    Snackbar.make(view, "Error occured. Try Again", Snackbar.LENGTH_LONG).show();
                                }
                            });
                    Util.hideProgressDialog();
                }
            }
        });

        return view;
    }

    /**
     * Any touch on either autocomplete field opens its drop-down and focuses it, even with no text
     * typed. Returning false lets the field still handle the touch normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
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
}
