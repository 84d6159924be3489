/*
 * Loads outstanding purchase orders and shows them in a vertical RecyclerView with
 * pull-to-refresh. getPo gets its data from one of two places. For the LAN and Tally net sources
 * it posts a TDL export of the PurcPosOrderOfCompany Src collection to the LAN address or to the
 * Tally application server. For any other source it reads the XML last cached under "po_main".
 * Each Orders record becomes a map of display strings keyed by the names in from, and the maps go
 * to a new SoPoOutstandingAdapter.
 */
package com.altevik.tallyviewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altevik.tallyviewer.adapters.SoPoOutstandingAdapter;
import com.altevik.tallyviewer.utility.NetConn;
import com.altevik.tallyviewer.utility.Util;
import com.mivalio.tallyauthenticationlibrary.TallyLoginInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PoOutstandingFragment extends Fragment {
    /**
     * Its adapter is replaced on every successful load.
     */
    RecyclerView list;
    /**
     * Shared client; headers set with addHeader stay on it across loads.
     */
    AsyncHttpClient webClient = new AsyncHttpClient();
    SoPoOutstandingAdapter adapter;
    private SwipeRefreshLayout poPullToRefreshLayout;
    /**
     * Orders from the latest successful parse.
     */
    List<Orders> orders;
    private String source;
    /**
     * Keys of each row map: name, party ledger, formatted date, the order's parent (stored under
     * the stockItemName key) and closing balance.
     */
    String[] from = { "name", "partyLedgerName","date","stockItemName","closingBalance"};
    /**
     * View ids passed together with from to SoPoOutstandingAdapter, which decides how rows fill
     * them.
     */
    int[] to = { R.id.list_item_po_so_name, R.id.list_item_po_so_party_ledger_name,R.id.list_item_po_so_date,
            R.id.list_item_po_so_stock_item_name, R.id.list_item_po_so_closing_balance,R.id.list_item_po_so_party_ledger_name_title};
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_po_so_outstanding, container, false);
        poPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_po_so_outstanding_layout);
        list = (RecyclerView) rootView.findViewById(R.id.so_all_outstanding_list);
        // Tells the RecyclerView its own size may change as the content changes.
        list.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);


        poPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0),
                Util.getLoaderColor(1),
                Util.getLoaderColor(2),
                Util.getLoaderColor(3));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // Set up the PullToRefreshLayout

        poPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // On Refresh, reload the orders
                getPo();
            }
        });
        // getPo also runs from onStart, so a newly created view is loaded from both callbacks.
        getPo();
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle("PO OutStanding");

        // Runs on every start, so returning to this screen reloads the orders.
        getPo();

    }

    private void getPo() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // On by default; when the setting is off nothing loads and the list keeps its rows.
        boolean bPo = settings.getBoolean("view_po",true);
        if(!bPo){
            return;
        }

        // The network sources fetch over HTTP; any other source reads the cache below.
        if (Util.isDataSource(Util.DATA_SOURCE_LAN) || Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
            // With no connection no request is made and nothing changes.
            if (NetConn.isConnectingToInternet(getActivity())) {
                // Used as the URL for LAN; the Tally net branch replaces it.
                String address = settings.getString("lan_address", "");
                String requestXml = null;
                if(Util.isDataSource(Util.DATA_SOURCE_LAN)){
                    // FETCH lists the fields each Orders record is built from: name, date, party
                    // ledger, parent and closing balance.
                    requestXml =
                            "<ENVELOPE><HEADER><VERSION>1</VERSION>" +
                                    "<TALLYREQUEST>Export</TALLYREQUEST>" +
                                    "<TYPE>Collection</TYPE>" +
                                    "<ID>FilteredLedgers</ID>" +
                                    "</HEADER>" +
                                    "<BODY>" +
                                    "<DESC>" +
                                    "<TDL>" +
                                    "<TDLMESSAGE>" +
                                    "<COLLECTION NAME='FilteredLedgers' ISMODIFY='No'>" +
                                    "<SOURCECOLLECTION>PurcPosOrderOfCompany Src</SOURCECOLLECTION>" +
                                    "<FETCH>Name, Date, Partyledgername, Parent, closingbalance</FETCH>" +
                                    "</COLLECTION>" +
                                    "</TDLMESSAGE>" +
                                    "</TDL>" +
                                    "</DESC></BODY>" +
                                    "</ENVELOPE>";
                }else{
                    if(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)){
                        // Same request plus session id, token and the escaped current company,
                        // sent to the Tally application server instead of the LAN address.
                        requestXml = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>FilteredLedgers</ID><SESSIONID>"+TallyLoginInterface.getSessionID()+"</SESSIONID><TOKEN>"+Util.getToken()+"</TOKEN></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>"+TextUtils.htmlEncode(Util.getTargetCompanyName())+"</SVCURRENTCOMPANY></STATICVARIABLES><TDL><TDLMESSAGE><COLLECTION NAME='FilteredLedgers' ISMODIFY='No'><SOURCECOLLECTION>PurcPosOrderOfCompany Src</SOURCECOLLECTION><FETCH>Name, Date, Partyledgername, Parent, closingbalance</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                        address = Util.TALLY_APPLICATION_SERVER;
                    }
                }
                //Creating StringEntity content of request from the xml envelope
                try {

                    // The charset is set so non-ASCII text matches the declared UTF-8 content
                    // type.
                    HttpEntity entity = new StringEntity(requestXml, "UTF-8");


                    webClient.addHeader("Accept", "text/xml");

                    //Setting additonal headers for both data sources
                    if (Util.isDataSource(Util.DATA_SOURCE_LAN) || Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                        webClient.addHeader("Accept-Encoding", "identity");
                        webClient.addHeader("ID", "FilteredLedgers");
                        webClient.addHeader("Url", Util.getTargetUrl());
                        webClient.addHeader("SOURCE", "EXAMPLECO");
                        webClient.addHeader("TARGET", "TALLY");
                        webClient.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");
                        webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
                        webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
                        webClient.setTimeout(60000);
                    }

                    webClient.post(getActivity(), address,
                            entity,
                            "text/xml;charset=UTF-8",
                            new AsyncHttpResponseHandler() {


                                @Override
                                public void onSuccess(int statusCode,
                                                      Header[] headers,
                                                      byte[] responseBody) {
                                    // Cached before parsing, so the offline branch shows this
                                    // reply later even if parsing below fails.
                                    Util.saveXML("po_main", Util.cleanXml(new String(responseBody)));
                                    Log.d("exampleco", "response "+new String(responseBody));
                                    Serializer serial = new Persister();

                                    try {
                                        Envelop envelop = serial.read(Envelop.class,
                                                Util.cleanXml(new String(responseBody)));
                                        // Needs every level from Envelope down to Collection; a
                                        // missing one throws, the catch only logs, and the old
                                        // list stays.
                                        orders = envelop.getBody().getData()
                                                .getCollection().getOrder();
                                        ArrayList<HashMap<String, String>> orderList = new ArrayList<HashMap<String, String>>();
                                        for (Orders order : orders) {
                                            HashMap<String, String> lItem = new HashMap<String, String>();
                                            lItem.put(from[0], order.getName());
                                            lItem.put(from[1],order.getPartyLedgerName());
                                            // Turns the server's yyyyMMdd string into day, short
                                            // month name and two-digit year; month names follow
                                            // the default locale because none is given.
                                            SimpleDateFormat stf = new SimpleDateFormat("dd MMM yy");
                                            SimpleDateFormat ttf =  new SimpleDateFormat("yyyyMMdd");
                                            // A null or unparsable date throws and abandons the
                                            // whole list, keeping the previous adapter.
                                            lItem.put(from[2], stf.format(ttf.parse(order.getDate())));
                                            // The order's parent is stored under the stockItemName
                                            // key.
                                            lItem.put(from[3], order.getParent());
                                            lItem.put(from[4],order.getClosingBalance());
                                            orderList.add(lItem);
                                        }
                                        // A new adapter per load replaces all previous rows.
                                        adapter = new SoPoOutstandingAdapter(getActivity(), orderList,
                                                R.layout.po_so_all_list_item,
                                                from,to );
                                        list.setAdapter(adapter);
                                    } catch (Exception e) {
                                        Log.e("exampleco", "An error Occured..." + e);
                                        Log.d("exampleco", new String(responseBody));
                                    }
                                }

                                @Override public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                                    // Network errors and error status codes only show a toast; the
                                    // list is unchanged.
                                    Toast.makeText(getActivity(), "Error occured. Try Again", Toast.LENGTH_LONG).show();
                                }
                            });
                } catch (Exception e) {

                    e.printStackTrace();
                } finally {
                    // Runs when post returns, before the reply arrives, so the spinner stops once
                    // the request is queued.
                    try{poPullToRefreshLayout.setRefreshing(false);}catch(Exception e){}
                }
            }
        } else {
            //get data from the Local XML file...
            String xmlResponse = Util.readXML("po_main");
            // Parses the XML that the online path last saved under "po_main".
            Serializer serial = new Persister();
            try {
                Envelop envelop = serial.read(Envelop.class, xmlResponse);
                orders = envelop.getBody().getData()
                        .getCollection().getOrder();
                ArrayList<HashMap<String, String>> orderList = new ArrayList<HashMap<String, String>>();
                for (Orders order : orders) {
                    HashMap<String, String> lItem = new HashMap<String, String>();
                    lItem.put(from[0], order.getName());
                    lItem.put(from[1],order.getPartyLedgerName());
                    SimpleDateFormat stf = new SimpleDateFormat("dd MMM yy");
                    SimpleDateFormat ttf =  new SimpleDateFormat("yyyyMMdd");
                    // Same date conversion as the online path; a bad date abandons the whole list.
                    lItem.put(from[2], stf.format(ttf.parse(order.getDate())));
                    lItem.put(from[3], order.getParent());
                    lItem.put(from[4],order.getClosingBalance());
                    orderList.add(lItem);
                }
                adapter = new SoPoOutstandingAdapter(getActivity(), orderList,
                        R.layout.po_so_all_list_item,
                        from,to );
                // Installs the rows built from the cached XML.
                list.setAdapter(adapter);
            } catch (Exception e) {
                Log.e("exampleco", "An error Occured..." + e);
            }finally {
                // Stops the spinner whether parsing worked or not.
                try{poPullToRefreshLayout.setRefreshing(false);}catch(Exception e){}
            }
        }
    }
}
