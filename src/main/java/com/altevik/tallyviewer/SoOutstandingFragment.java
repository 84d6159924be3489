/*
 * Shows outstanding sales orders in a pull-to-refresh list and can email them as an HTML table.
 * getSo runs when the view is created, on each start and on each swipe. Depending on the
 * configured data source, it either posts an XML export request over the network or reads the XML
 * cached under "so_main". It then parses the XML with Simple XML into Orders, flattens each order
 * into a string map keyed by from, and binds the maps to a SoPoOutstandingAdapter. orderList is
 * shared state: getSo refills it, and sendMail reads it to build the email body.
 */
package com.altevik.tallyviewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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

public class SoOutstandingFragment extends Fragment {
    /**
     * The Orders from the last parse that reached the order list; each successful load replaces
     * it.
     */
    List<Orders> orders;
    private String source;
    private SwipeRefreshLayout soPullToRefreshLayout;
    /**
     * Shared by every refresh, so the headers and timeout that getSo sets on it stay on this
     * client rather than on a single request.
     */
    AsyncHttpClient webClient = new AsyncHttpClient();
    /**
     * Kept in a field so the positive button's listener can look up the address and subject
     * fields; sendMail() assigns it before showing the dialog.
     */
    AlertDialog emailAlert;

    RecyclerView list;
    SoPoOutstandingAdapter adapter;
    /**
     * Keys of each row map, in column order; sendMail writes the table cells in this order too,
     * and to lists the view ids given to the adapter with them.
     */
    String[] from = new String[]{"name", "partyLedgerName", "date", "stockItemName", "closingBalance"};
    int[] to = new int[]{R.id.list_item_po_so_name, R.id.list_item_po_so_party_ledger_name, R.id.list_item_po_so_date
            , R.id.list_item_po_so_stock_item_name, R.id.list_item_po_so_closing_balance, R.id.list_item_po_so_party_ledger_name_title};
    /**
     * The rows last loaded, from the network or the cache; sendMail emails them.
     */
    ArrayList<HashMap<String, String>> orderList = new ArrayList<HashMap<String, String>>();

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public SoOutstandingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the email action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.so_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the email action is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_email) {
            sendMail();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_po_so_outstanding, container, false);
        soPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_po_so_outstanding_layout);

        list = (RecyclerView) rootView.findViewById(R.id.so_all_outstanding_list);
        list.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);

        // Colour indices 0 to 3 give the refresh spinner its four colours.
        soPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0),Util.getLoaderColor(1),Util.getLoaderColor(2),
                Util.getLoaderColor(3));
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each swipe reloads through getSo, which turns the spinner off when it is done.
        soPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSo();
            }
        });

        // Loads once as soon as the view exists, without waiting for a swipe.
        getSo();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, so the title comes back when the fragment returns to the screen.
        getActivity().setTitle("SO OutStanding");
        getSo();
    }


    /**
     * Fills list from the network or the cache according to the shared preferences. The refresh
     * indicator is switched off at the end of every path, including when view_so is off or there
     * is no connection.
     */
    private void getSo() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // When "view_so" is off, nothing is fetched. The setting is on when unset.
        if (settings.getBoolean("view_so", true)) {

            //target url
            String uriAPI = settings.getString("lan_address", "");

            // Sources 1 and 0 fetch over the network, and any other source reads the cached XML.
            // With source 0 or 1 and no connection, nothing is loaded.
            if (Util.isDataSource(Util.DATA_SOURCE_LAN) || Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                if (NetConn.isConnectingToInternet(getActivity())) {
                    String dataString = "";
                    if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
                        // The LAN request has no session, token or company. It asks for the
                        // FilteredLedgers collection, drawn from SalePosOrderOfCompany Src, with
                        // five fetched fields.
                        dataString = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>FilteredLedgers</ID></HEADER><BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='FilteredLedgers' ISMODIFY='No'><SOURCECOLLECTION>SalePosOrderOfCompany Src</SOURCECOLLECTION><FETCH>Name, Date, Partyledgername, Parent, closingbalance</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                    } else if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                        // The server request adds the session id and token to the header and names
                        // the target company. The company name is HTML-encoded because it sits
                        // inside XML text, so a name containing & or < still leaves the envelope
                        // well-formed.
                        dataString = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>FilteredLedgers</ID><SESSIONID>" + TallyLoginInterface.getSessionID() + "</SESSIONID><TOKEN>" + Util.getToken() + "</TOKEN></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>" + TextUtils.htmlEncode(Util.getTargetCompanyName()) + "</SVCURRENTCOMPANY></STATICVARIABLES><TDL><TDLMESSAGE><COLLECTION NAME='FilteredLedgers' ISMODIFY='No'><SOURCECOLLECTION>SalePosOrderOfCompany Src</SOURCECOLLECTION><FETCH>Name, Date, Partyledgername, Parent, closingbalance</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                        uriAPI = Util.TALLY_APPLICATION_SERVER;
                    }
                    try {
                        HttpEntity entity = new StringEntity(dataString, "UTF-8");
                        webClient.addHeader("Accept", "text/xml");
                        // Only the server source sends these routing headers; 60000 ms gives it a
                        // 60-second timeout.
                        if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                            webClient.addHeader("Accept-Encoding", "identity");
                            webClient.addHeader("ID", "FilteredLedgers");
                            webClient.addHeader("Url", Util.getTargetUrl());
                            webClient.addHeader("SOURCE", "SAMPLEVENDOR");
                            webClient.addHeader("TARGET", "TALLY");
                            webClient.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");
                            webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
                            webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
                            webClient.setTimeout(60000);
                        }

                        // The post is asynchronous: the finally block below runs as soon as the
                        // request is queued, and the list is filled later in onSuccess.
                        webClient.post(getActivity(), uriAPI, entity, "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                // The raw reply is cached before parsing, so the cache path later
                                // reads whatever the server last returned, even if it fails to
                                // parse here.
                                Util.saveXML("so_main", Util.cleanXml(new String(bytes)));
                                Serializer serializer = new Persister();
                                try {
                                    // If the body, data, collection or order level is missing, the
                                    // chain throws before orderList is cleared, so the last rows
                                    // stay as they were.
                                    Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(bytes)));

                                    orders = e.getBody().getData().getCollection().getOrder();
                                    // Cleared so a refresh replaces the rows instead of appending
                                    // to them.
                                    orderList.clear();
                                    for (Orders order : orders) {
                                        HashMap<String, String> lItem = new HashMap<String, String>();
                                        lItem.put(from[0], order.getName());
                                        lItem.put(from[1], order.getPartyLedgerName());
                                        // Turns yyyyMMdd text into day, short month and two-digit
                                        // year, using the device locale for the month name. A date
                                        // in any other form throws ParseException, which ends the
                                        // loop and skips the adapter update.
                                        lItem.put(from[2], new SimpleDateFormat("dd MMM yy").format(new SimpleDateFormat("yyyyMMdd").parse(order.getDate())));
                                        // Column 3 holds the order's parent, its stock item.
                                        lItem.put(from[3], order.getParent());
                                        lItem.put(from[4], order.getClosingBalance());
                                        orderList.add(lItem);
                                    }
                                    // A new adapter is built on every load rather than notifying
                                    // the existing one.
                                    adapter = new SoPoOutstandingAdapter(getActivity(), orderList, R.layout.po_so_all_list_item, from, to);
                                    list.setAdapter(adapter);
                                } catch (Exception e) {
                                    Log.e("DevLog", "An error Occured..." + e);
                                    // Logs the raw reply so a reply that failed to parse can be
                                    // inspected.
                                    Log.d("DevLog", new String(bytes));
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {


                            }
                        });
                    } catch (Exception e) {
                        // Reached if the request entity cannot be built or the post cannot be
                        // queued.
                        e.printStackTrace();
                    } finally {
                        try {
                            soPullToRefreshLayout.setRefreshing(false);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                // Reads the XML that a successful network load last saved under "so_main".
                String xmlResponse = Util.readXML("so_main");
                Serializer serializer = new Persister();
                try {
                    // Same parsing and row mapping as the network path, without logging the raw
                    // text on failure.
                    Envelop e = serializer.read(Envelop.class, xmlResponse);
                    orders = e.getBody().getData().getCollection().getOrder();
                    orderList.clear();
                    for (Orders order : orders) {
                        HashMap<String, String> lItem = new HashMap<String, String>();
                        lItem.put(from[0], order.getName());
                        lItem.put(from[1], order.getPartyLedgerName());
                        lItem.put(from[2], new SimpleDateFormat("dd MMM yy").format(new SimpleDateFormat("yyyyMMdd").parse(order.getDate())));
                        lItem.put(from[3], order.getParent());
                        lItem.put(from[4], order.getClosingBalance());
                        orderList.add(lItem);
                    }
                    adapter = new SoPoOutstandingAdapter(getActivity(), orderList, R.layout.po_so_all_list_item, from, to);
                    list.setAdapter(adapter);
                } catch (Exception e) {
                    Log.e("DevLog", "An error Occured..." + e);
                } finally {
                    try {
                        soPullToRefreshLayout.setRefreshing(false);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Runs on every path, including when view_so is off or there is no connection, so a swipe
        // never leaves the spinner running.
        soPullToRefreshLayout.setRefreshing(false);
    }
    /**
     * A dialog's view is inflated with a null parent because it has none yet; that is the lint
     * warning being suppressed.
     */
    @SuppressLint("InflateParams")
    private void sendMail(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Send Email");
        builder.setTitle("Send Email");

        View view = getLayoutInflater(null).inflate(R.layout.email_dialog_layout,null,false);
        builder.setView(view);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The fields are looked up through emailAlert, which sendMail() created and showed
                // before any click could happen.
                EditText addr = (EditText) emailAlert.findViewById(R.id.dialog_email_addr);
                EditText subj = (EditText) emailAlert.findViewById(R.id.dialog_eml_subject);
                // Both inputs are trimmed before the overload builds and sends the table.
                sendMail(addr.getText().toString().trim(),subj.getText().toString().trim());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Assigned before show() so the positive button's listener finds it set.
        emailAlert = builder.create();
        emailAlert.show();
    }
    /**
     * Builds one HTML table row per map in orderList, with cells in from order. An empty orderList
     * gives a table with only the header row. A null value in a map appears as the text "null"
     * through string concatenation.
     */
    private void sendMail(String address, String subject) {
        String tableContents = "";
        for(HashMap<String,String> listItem : orderList){
            tableContents += "<tr>" +
                    "<td>"+listItem.get(from[0])+"</td>" +
                    "<td>"+listItem.get(from[1])+"</td>" +
                    "<td>"+listItem.get(from[2])+"</td>" +
                    "<td>"+listItem.get(from[3])+"</td>" +
                    "<td>"+listItem.get(from[4])+"</td>" +
                    "</tr>";
        }
        // The header labels follow the same column order as from: name, party, date, item, closing
        // balance.
        String emailData = "<table border=\"1\" style=\"border:1px solid black; border-collapse:collapse;\" cellpadding=\"5\"><tr><th>Name</th><th>Party Name</th><th>Date</th><th>Item</th><th>Closing Balance</th></tr>" +tableContents+"</table>";
        // Util.sendEmail receives the finished HTML table as the message body.
        Util.sendEmail(getActivity(),address,subject,emailData);
    }
}
