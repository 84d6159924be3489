/*
 * Shows the open sales or purchase orders of a single ledger in a pull-to-refresh list, with a web
 * banner beneath it. The intent's "ledgerName" and "type" extras pick the ledger and whether sale
 * or purchase orders are wanted. getOutstandings runs once from onCreate and again on every pull.
 * With a network data source it posts an XML collection request, writes the cleaned reply to a
 * per-ledger cache file and renders it. With any other source it renders that cached file instead,
 * so the offline view shows whatever the last fetch saved.
 */
package com.altevik.tallyviewer;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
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

public class ViewLedgerwisePoSo extends AppCompatActivity {


    /**
     * Spinner that wraps the list; getOutstandings clears its refreshing state at the end of each
     * call.
     */
    private SwipeRefreshLayout mPullToRefreshLayout;

    RecyclerView list;
    SoPoOutstandingAdapter adapter;
    /**
     * Both are read from the intent extras in onCreate; type is compared with "sale" and "purc"
     * and must not be null, since every branch calls type.equals.
     */
    String ledgerName = null, type = null;
    /**
     * One client is reused across refreshes, and the headers for the remote source are added to it
     * each time a request is built.
     */
    AsyncHttpClient webClient = new AsyncHttpClient();
    /**
     * The parsed orders and their row maps are rebuilt from scratch on every load, and then a
     * fresh adapter is attached.
     */
    List<Orders> orders;

    private WebView adView;
    private String source;

    ArrayList<HashMap<String, String>> orderList;
    /**
     * Map keys for the row fields and the view ids, passed to the adapter as a pair so that a key
     * in from lines up with the id at the same index in to.
     */
    String[] from = {"name", "partyLedgerName", "date", "stockItemName", "closingBalance"};
    int[] to = {R.id.list_item_po_so_name,R.id.list_item_po_so_party_ledger_name, R.id.list_item_po_so_date, R.id.list_item_po_so_stock_item_name, R.id.list_item_po_so_closing_balance, R.id.list_item_po_so_party_ledger_name_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_po_so_outstanding);

        mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.fragment_po_so_outstanding_layout);

        list = (RecyclerView) findViewById(R.id.so_all_outstanding_list);
        list.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);

        // Four loader colours, indices 0 to 3, cycle in the refresh spinner.
        mPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0), Util.getLoaderColor(1), Util.getLoaderColor(2), Util.getLoaderColor(3));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras() must not be null: the activity has to be started with both extras present,
        // or this line throws.
        ledgerName = getIntent().getExtras().getString("ledgerName");
        type = getIntent().getExtras().getString("type");

        getSupportActionBar().setTitle(ledgerName);

        // Each pull re-runs the same load with the ledger and type captured at creation.
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getOutstandings(ledgerName, type);
            }
        });

        // The first load happens only after the list, its layout manager and the spinner are set
        // up, because getOutstandings attaches its adapter to list and stops the spinner.
        getOutstandings(ledgerName, type);


        /**
         * Load the ad banner of this screen
         */
        adView = (WebView) findViewById(R.id.sel_activity_banner);
        WebSettings webSettings = adView.getSettings();
        // The banner content is only an external script tag, so it renders nothing unless
        // JavaScript is on.
        webSettings.setJavaScriptEnabled(true);
        adView.loadData("<script type=\"text/javascript\" src=\"http://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID\"></script>", "text/html", "utf-8");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean flag = false;

        // The up arrow enabled in onCreate just closes this screen, returning to whatever launched
        // it, and reports the event handled.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    /**
     * Rebuilds the screen for the new configuration by inflating ledger_po_so_layout without a
     * parent and swapping it in for every child of the parent that holds the current
     * ledger_po_so_layout view. Any exception, such as that view not being found, is swallowed and
     * leaves the old layout in place.
     */
    @Override
    @SuppressLint("InflateParams")
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {

            /* Get View from XML, without attaching it to a parent */
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View xmlView = inflater.inflate(R.layout.ledger_po_so_layout, null);

            /* Replace the current layout with the new view */
            ViewGroup vg_Parent = (ViewGroup) findViewById(R.id.ledger_po_so_layout).getParent();

            // Removing all children first means the parent ends up holding only the freshly
            // inflated view.
            vg_Parent.removeAllViews();
            vg_Parent.addView(xmlView);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the orders for the given ledger and type and binds them to list. In the network case
     * it returns at once, because the request completes later in a callback.
     */
    private void getOutstandings(String ledgerName, String type) {

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The default is empty. In the LAN case this stored address is the POST target, while the
        // remote case overwrites it below.
        String address = shared.getString("lan_address", "");
        // Offline branch, taken only when the data source is neither LAN nor the remote service.
        if (!Util.isDataSource(Util.DATA_SOURCE_LAN) && !Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {

            String output = null;
            // The cache file choice mirrors the network save: "purc" reads led_po_, any other type
            // reads led_so_, and both are keyed by ledger name through Util.createFileName.
            if (type.equals("purc")) {
                output = Util.readXML(Util.createFileName("led_po_", ledgerName));
            } else {
                output = Util.readXML(Util.createFileName("led_so_", ledgerName));
            }
            Serializer ser = new Persister();

            try {
                // Walks envelope, body, data and collection to reach the order list. A missing
                // file, malformed XML or a null link in that chain throws and is logged below, so
                // the list keeps its previous adapter or none.
                Envelop envelop = ser.read(Envelop.class, output);
                orders = envelop.getBody().getData().getCollection().getOrder();
                orderList = new ArrayList<HashMap<String, String>>();

                for (Orders order : orders) {
                    Log.d("TallyViewer", "Name: " + order.getName() + " Date: " + order.getDate() + " Item: " + order.getParent() + " Closing Bal: " + order.getClosingBalance());

                    HashMap<String, String> lItem = new HashMap<String, String>();
                    lItem.put(from[0], order.getName());

                    // Dates arrive as yyyyMMdd digits and are shown as day, short month name in
                    // the device locale and two-digit year. One unparseable date jumps to the
                    // catch, so the adapter is not replaced for any order.
                    SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat targetDateFormat = new SimpleDateFormat("dd MMM yy");
                    String targetDate = targetDateFormat.format(sourceDateFormat.parse(order.getDate()));

                    lItem.put(from[2], targetDate);
                    lItem.put(from[3], order.getParent());
                    lItem.put(from[4], order.getClosingBalance());

                    orderList.add(lItem);
                }
                // Reached only after every order has converted; po_so_all_list_item is the row
                // layout, and from/to map the keys to its views.
                adapter = new SoPoOutstandingAdapter(ViewLedgerwisePoSo.this, orderList, R.layout.po_so_all_list_item, from, to);
                list.setAdapter(adapter);
            } catch (Exception e) {
                Log.d("TallyViewer", "An error Occured..." + e);
            }
        } else {
            // Without connectivity nothing is requested; only the spinner is stopped at the end.
            if (NetConn.isConnectingToInternet(this)) {

                String query = null;

                // Escape the ledger name so it cannot break the XML request
                String safeLedgerName = ledgerName == null ? null : TextUtils.htmlEncode(ledgerName);

                // The LAN and remote requests differ only in that the remote one also carries the
                // session id, the token and the encoded current company name. type selects the
                // sale or purchase collection, and any other value leaves query null.
                if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {

                    if (type.equals("sale")) {
                        query = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>FilterLedSaleOrder</ID></HEADER><BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='FilterLedSaleOrder' ISMODIFY='No'><TYPE>Ledger Sales Orders</TYPE><CHILDOF>'" + safeLedgerName + "'</CHILDOF><FETCH>Name, Date, Parent, ClosingBalance, ClosingValue</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                    } else if (type.equals("purc")) {
                        query = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>FilterLedPurcOrder</ID></HEADER><BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='FilterLedPurcOrder' ISMODIFY='No'><TYPE>Ledger Purchase Orders</TYPE><CHILDOF>'" + safeLedgerName + "'</CHILDOF><FETCH>Name, Date, Parent, ClosingBalance, ClosingValue</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                    }

                } else if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {

                    if (type.equals("sale")) {
                        query = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>FilterLedSaleOrder</ID><SESSIONID>" + TallyLoginInterface.getSessionID() + "</SESSIONID><TOKEN>" + Util.getToken() + "</TOKEN></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>" + TextUtils.htmlEncode(Util.getTargetCompanyName()) + "</SVCURRENTCOMPANY></STATICVARIABLES><TDL><TDLMESSAGE><COLLECTION NAME='FilterLedSaleOrder' ISMODIFY='No'><TYPE>Ledger Sales Orders</TYPE><CHILDOF>'" + safeLedgerName + "'</CHILDOF><FETCH>Name, Date, Parent, ClosingBalance, ClosingValue</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                    } else if (type.equals("purc")) {
                        query = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>FilterLedPurcOrder</ID><SESSIONID>" + TallyLoginInterface.getSessionID() + "</SESSIONID><TOKEN>" + Util.getToken() + "</TOKEN></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>" + TextUtils.htmlEncode(Util.getTargetCompanyName()) + "</SVCURRENTCOMPANY></STATICVARIABLES><TDL><TDLMESSAGE><COLLECTION NAME='FilterLedPurcOrder' ISMODIFY='No'><TYPE>Ledger Purchase Orders</TYPE><CHILDOF>'" + safeLedgerName + "'</CHILDOF><FETCH>Name, Date, Parent, ClosingBalance, ClosingValue</FETCH></COLLECTION></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                    }
                    // Remote requests go to the fixed application server instead of the LAN
                    // address read above.
                    address = Util.TALLY_APPLICATION_SERVER;
                }

                try {
                    HttpEntity entity = new StringEntity(query, "UTF-8");
                    // Accept is set for both sources; the block below adds the routing headers
                    // sent only to the remote source.
                    webClient.addHeader("Accept", "text/xml");

                    // These headers repeat in plain form what the body already carries: the
                    // collection ID, target URL and company, plus the account id. The company name
                    // here is raw, unlike the HTML-encoded copy in the body.
                    if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                        webClient.addHeader("Accept-Encoding", "identity");
                        if (type.equals("purc")) {
                            webClient.addHeader("ID", "FilterLedPurcOrder");
                        }
                        if (type.equals("sale")) {
                            webClient.addHeader("ID", "FilterLedSaleOrder");
                        }
                        webClient.addHeader("Url", Util.getTargetUrl());
                        webClient.addHeader("SOURCE", "SVISION");
                        webClient.addHeader("TARGET", "TALLY");
                        webClient.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");
                        webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
                        webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
                        // 60000 ms is a 60-second timeout, applied only for the remote source; LAN
                        // requests keep the client's existing timeout.
                        webClient.setTimeout(60000);
                    }
                    // post returns at once, and the handler below runs when the response or an
                    // error arrives.
                    webClient.post(ViewLedgerwisePoSo.this, address, entity, "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // The cleaned reply is cached before it is parsed, so the offline
                            // branch later reads exactly what was received, even if parsing it
                            // here fails.
                            if (type.equals("sale")) {
                                Util.saveXML(Util.createFileName("led_so_", ledgerName), Util.cleanXml(new String(responseBody)));
                            } else if (type.equals("purc")) {
                                Util.saveXML(Util.createFileName("led_po_", ledgerName), Util.cleanXml(new String(responseBody)));
                            }

                            Serializer ser = new Persister();
                            try {
                                // Same envelope walk and row building as the offline branch,
                                // applied to the fresh reply.
                                Envelop envelop = ser.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                orders = envelop.getBody().getData().getCollection().getOrder();
                                orderList = new ArrayList<HashMap<String, String>>();
                                for (Orders order : orders) {
                                    Log.d("TallyViewer", "Name: " + order.getName() + " Date: " + order.getDate() + " Item: " + order.getParent() + " Closing Bal: " + order.getClosingBalance());

                                    HashMap<String, String> lItem = new HashMap<String, String>();
                                    lItem.put(from[0], order.getName());

                                    SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyyMMdd");
                                    SimpleDateFormat targetDateFormat = new SimpleDateFormat("dd MMM yy");
                                    String targetDate = targetDateFormat.format(sourceDateFormat.parse(order.getDate()));

                                    lItem.put(from[2], targetDate);
                                    lItem.put(from[3], order.getParent());
                                    lItem.put(from[4], order.getClosingBalance());
                                    orderList.add(lItem);
                                }
                                adapter = new SoPoOutstandingAdapter(ViewLedgerwisePoSo.this, orderList, R.layout.po_so_all_list_item, from, to);
                                list.setAdapter(adapter);

                            } catch (Exception e) {
                                Log.e("TallyViewer", "An error Occured..." + e);
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // A failed request only shows a toast, and the list keeps whatever
                            // adapter it had.
                            Toast.makeText(ViewLedgerwisePoSo.this, "Error occured. Try Again", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    Log.e("TallyViewer", "An error Occured..." + e);
                } finally {

                    // This runs right after the request is queued, not when it completes, so the
                    // spinner stops before the data arrives.
                    try {
                        mPullToRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {

                    }
                }
            }
        }
        // Reached on every path (offline, no connectivity, or after queuing the request), so a
        // pull always ends with the spinner stopped.
        mPullToRefreshLayout.setRefreshing(false);
    }

}
