/*
 * Shows the names of payable groups as a searchable, pull-to-refresh list and opens
 * PayableActivity for the tapped group. getGroups gets its data from one of two places. For the
 * LAN and Tally net sources it posts a TDL export request to the LAN address or to the Tally
 * application server. For any other source it reads the XML last cached under "pay_main". Both
 * paths parse the XML into groupNames and copy those names into searchGroups, which backs the list
 * adapter. The search box's watcher calls filter, which rebuilds searchGroups in place from
 * groupNames.
 */
package com.altevik.tallyviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altevik.tallyviewer.utility.NetConn;
import com.altevik.tallyviewer.utility.Util;
import com.mivalio.tallyauthenticationlibrary.TallyLoginInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PayableFragment extends ListFragment {
    private SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Group records from the latest successful parse; only their names are copied into the lists
     * below.
     */
    List<Group> groups;
    EditText editsearch;
    /**
     * Wraps searchGroups itself rather than a copy, so filter can change the shown rows by editing
     * that list and calling notifyDataSetChanged; stays null until a load succeeds.
     */
    ArrayAdapter<String> adapter;
    /**
     * One client is reused for every load, so headers added through addHeader stay on it for later
     * requests.
     */
    AsyncHttpClient webClient = new AsyncHttpClient();
    private String source;

    /**
     * Every name from the last load, in the order the server sent them; filter searches this list.
     */
    ArrayList<String> groupNames = new ArrayList<String>();
    /**
     * Names currently shown; list positions index this list, so it must stay in step with the
     * adapter.
     */
    ArrayList<String> searchGroups = new ArrayList<String>();

    public PayableFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search box is never set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_ledger_group, container, false);
        // Kept in a field so getGroups can stop the refresh spinner after a load.
        mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_ledger_group_layout);
        mPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0),
                Util.getLoaderColor(1),
                Util.getLoaderColor(2),
                Util.getLoaderColor(3));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Set up the PullToRefreshLayout
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On Refresh, reload the groups
                getGroups();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        registerForContextMenu(getListView());
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle("Payable");

        // Reloads on every start, so coming back from PayableActivity refreshes the list.
        getGroups();

        ListView list = getListView();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position counts rows of the filtered list, so the name comes from searchGroups,
                // not groupNames; with text "cred" and groups [Sundry Creditors, Duties], position
                // 0 is Sundry Creditors.
                String groupName = searchGroups.get(position);
                Intent i = new Intent(getActivity(), PayableActivity.class);
                i.putExtra("groupName", groupName);
                i.putExtra("source", source);
                startActivity(i);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.ledger_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);

        final MenuItem menuSearch = menu.findItem(R.id.ledger_menu_search);

        // The inner text field with id search_src_text inside the action view is used directly as
        // the query box.
        editsearch = (EditText) MenuItemCompat.getActionView(menuSearch)
                .findViewById(R.id.search_src_text);
        editsearch.setHint(R.string.group_search_hint);
        // Every edit re-runs filter on the whole box text.
        editsearch.addTextChangedListener(textWatcher);
        MenuItemCompat.setOnActionExpandListener(menuSearch,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Clearing the text fires the watcher with an empty query, which restores
                        // the full list.
                        editsearch.setText("");
                        editsearch.clearFocus();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        editsearch.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard open as soon as the search expands.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return true;
                    }
                });
    }

    // get groups from source
    private void getGroups() {

        // Settings hold both the on/off switch and the LAN address.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The payable view can be switched off in settings and is on by default; when it is off,
        // the method returns without touching the list.
        boolean bPayable = settings.getBoolean("view_payable",true);
        if(!bPayable){
            return;
        }

        // LAN and Tally net fetch over HTTP; any other data source falls to the cached-XML branch
        // below.
        if (Util.isDataSource(Util.DATA_SOURCE_LAN) || Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
            // For LAN this saved address is the request URL; the Tally net branch replaces it.
            String address = settings.getString("lan_address", "");
            String requestXml = null;
            // With no connection nothing is sent and the list keeps its current rows.
            if (NetConn.isConnectingToInternet(getActivity())) {
                if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
                    // Plain TDL export of the Group Outstandings Extract collection, fetching only
                    // Name.
                    requestXml = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>SCVouchersCollection</ID></HEADER><BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCVouchersCollection' ISMODIFY='No'><SOURCECOLLECTION>Group Outstandings Extract</SOURCECOLLECTION><FETCH>Name</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                } else {
                    if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                        // Same request plus session id, token and current company; htmlEncode
                        // escapes the company name so characters such as & or < keep the envelope
                        // well formed.
                        requestXml = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>SCVouchersCollection</ID><SESSIONID>" + TallyLoginInterface.getSessionID() + "</SESSIONID><TOKEN>" + Util.getToken() + "</TOKEN></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>" + TextUtils.htmlEncode(Util.getTargetCompanyName()) + "</SVCURRENTCOMPANY></STATICVARIABLES><TDL><TDLMESSAGE><COLLECTION NAME='SCVouchersCollection' ISMODIFY='No'><SOURCECOLLECTION>Group Outstandings Extract</SOURCECOLLECTION><FETCH>Name</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                        address = Util.TALLY_APPLICATION_SERVER;
                    }
                }
                //Creating StringEntity content of request from the xml envelope
                try {

                    // The charset is given explicitly so non-ASCII text in the envelope is encoded
                    // as the declared content type says.
                    HttpEntity entity = new StringEntity(requestXml, "UTF-8");


                    webClient.addHeader("Accept", "text/xml");

                    //Setting additonal headers for TallyAccess Data source cases
                    if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                        webClient.addHeader("Accept-Encoding", "identity");
                        webClient.addHeader("ID", "SCLedgerBillCollection");
                        webClient.addHeader("Url", Util.getTargetUrl());
                        webClient.addHeader("SOURCE", "EXAMPLECO");
                        webClient.addHeader("TARGET", "TALLY");
                        webClient.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");
                        webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
                        webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
                        // Timeout in milliseconds, one minute.
                        webClient.setTimeout(60000);
                    }

                    // post returns at once; the handler below runs later, when the reply or an
                    // error arrives.
                    webClient.post(getActivity(), address,
                            entity,
                            "text/xml;charset=UTF-8",
                            new AsyncHttpResponseHandler() {


                                @Override
                                public void onSuccess(int statusCode,
                                                      Header[] headers,
                                                      byte[] responseBody) {
                                    // The cleaned reply is cached before parsing, so the offline
                                    // branch later shows this data; a reply that fails to parse
                                    // still replaces the cache.
                                    Util.saveXML("pay_main", Util.cleanXml(new String(responseBody)));
                                    Serializer serial = new Persister();

                                    try {
                                        Envelop envelop = serial.read(Envelop.class,
                                                Util.cleanXml(new String(responseBody)));
                                        // Every level of Envelope, Body, Data, Collection must be
                                        // present; a missing one throws, the catch only logs, and
                                        // the old list stays.
                                        groups = envelop.getBody().getData()
                                                .getCollection().getGroup();
                                        // Both lists are cleared and rebuilt, and searchGroups
                                        // starts as a full copy, so search text typed before the
                                        // load is not reapplied.
                                        groupNames.clear();
                                        searchGroups.clear();
                                        for (Group group : groups) {
                                            groupNames.add(group.getName());
                                        }
                                        searchGroups.addAll(groupNames);
                                        // A new adapter over searchGroups is installed on each
                                        // successful load.
                                        adapter = new ArrayAdapter<String>(
                                                getActivity(),
                                                android.R.layout.simple_list_item_1, searchGroups);
                                        setListAdapter(adapter);

                                    } catch (Exception e) {
                                        Log.d("DebugLog", "An error Occured..." + e);
                                        Log.d("DebugLog", new String(responseBody));
                                    }
                                }

                                @Override public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                                    // Network errors and error status codes only show a toast; the
                                    // list is left as it was.
                                    Toast.makeText(getActivity(), "Error occured. Try Again", Toast.LENGTH_LONG).show();
                                }
                            });
                } catch (Exception e) {
                } finally {
                    // Runs as soon as post returns, before the reply comes, so the spinner stops
                    // when the request is queued; the inner try ignores any failure here.
                    try{mPullToRefreshLayout.setRefreshing(false);}catch(Exception e){}
                }
            }
        } else {
            //get data from the Local XML file...
            try {
                // Reads what the online path last saved under "pay_main".
                String xmlResponse = Util.readXML("pay_main");
                Serializer serial = new Persister();
                Envelop envelop = serial.read(Envelop.class, xmlResponse);
                groups = envelop.getBody().getData()
                        .getCollection().getGroup();
                groupNames.clear();
                searchGroups.clear();
                for (Group group : groups) {
                    groupNames.add(group.getName());
                }
                searchGroups.addAll(groupNames);
                adapter = new ArrayAdapter<String>(
                        getActivity(),
                        android.R.layout.simple_list_item_1, searchGroups);
                setListAdapter(adapter);
            } catch (Exception e) {
                Log.d("DebugLog", "An error Occured..." + e);
            }
            finally{
                // Stops the spinner whether parsing worked or not.
                try{mPullToRefreshLayout.setRefreshing(false);}catch(Exception e){}
            }
        }
    }

    /**
     * Only afterTextChanged acts, and it reads the whole box text rather than the edited range.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String text = editsearch.getText().toString()
                    .toLowerCase(Locale.getDefault());
            try {
                // If no load has succeeded yet, adapter is null and the exception from filter is
                // swallowed here.
                filter(text);
            } catch (Exception e) {
            }
        }
    };

    // Filter group names...
    public void filter(String charText) {
        // Lower-casing again here lets other callers pass text in any case.
        charText = charText.toLowerCase(Locale.getDefault());
        searchGroups.clear();
        // An empty query restores every name; otherwise names are kept by case-insensitive
        // substring match in groupNames order, e.g. "dut" against [Sundry Creditors, Duties]
        // leaves [Duties].
        if (charText.length() == 0) {
            searchGroups.addAll(groupNames);
        } else {
            for (String wp : groupNames) {
                if (wp.toLowerCase(Locale.getDefault()).contains(
                        charText)) {
                    searchGroups.add(wp);
                }
            }
        }
        // The adapter holds searchGroups itself, so this is enough to redraw the filtered rows.
        adapter.notifyDataSetChanged();
    }
}
