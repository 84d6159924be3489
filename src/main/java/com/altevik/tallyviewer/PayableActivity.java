/*
 * Shows the bills for the ledger group named in the launching intent's "groupName" extra, in a
 * RecyclerView wrapped in pull-to-refresh. onCreate sets up the list and calls getPayable, and the
 * refresh gesture calls it again. For a LAN or remote data source, getPayable posts a Tally
 * collection-export XML request, caches the cleaned response under a per-group file name and
 * parses it with Simple XML into Envelop and Bill objects. For any other data source it reads that
 * cached file instead. Both paths turn each Bill into a map keyed by the from array, which the
 * adapter binds to the view ids in to.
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

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altevik.tallyviewer.adapters.ReceivablePayableArrayAdapter;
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

public class PayableActivity extends AppCompatActivity {

    // Declare Variables
    ReceivablePayableArrayAdapter adapter;
    RecyclerView list;
    List<Bill> bills;
    private SwipeRefreshLayout mPullToRefreshLayout;
    private String source;
    String groupName = null;
    AsyncHttpClient webClient = new AsyncHttpClient();

    /**
     * from and to are parallel arrays: the key at index i is shown in the view id at index i, so
     * they must keep the same order and length, and the bill loops fill each map through these
     * indices.
     */
    String[] from = new String[]{"name", "partyLedgerName", "date", "billCreditPeriod", "closingBalance"};
    int[] to = new int[]{R.id.list_item_rp_name, R.id.list_item_rp_party_ledger_name, R.id.list_item_rp_date, R.id.list_item_rp_bill_credit_period,
            R.id.list_item_rp_closing_balance};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receivable_payable_layout);

        mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(
                R.id.fragment_receivable_payable_layout);

        list = (RecyclerView) findViewById(R.id.rp_list);
        list.setHasFixedSize(false);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);

        // Passes four loader colours, taken from Util at indices 0 to 3, for the refresh spinner's
        // cycle.
        mPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0), Util.getLoaderColor(1), Util.getLoaderColor(2), Util.getLoaderColor(3));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry extras, because when it has none getExtras() returns
        // null and this line throws.
        groupName = this.getIntent().getExtras().getString("groupName");

        // The swipe gesture re-runs the same fetch for the same group captured at creation.
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPayable(groupName);
            }
        });

        getPayable(groupName);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Adds no items, so the only action handled is the home arrow in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super
                .onConfigurationChanged(newConfig);
        try {
            // Inflates a fresh copy of the same layout so that resources for the new configuration
            // apply, then swaps it in for every child of the parent of the view with id
            // receivable_payable_layout; any failure, such as that view not being found, is
            // swallowed and the old views stay.
            View newView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.receivable_payable_layout, null);

            ViewGroup rootView = (ViewGroup) findViewById(R.id.receivable_payable_layout)
                    .getParent();
            rootView.removeAllViews();

            rootView.addView(newView);

        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = true;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen instead of navigating to a
            // parent activity.
            case android.R.id.home:
                finish();
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }
        return response;
    }

    private void getPayable(final String groupName) {

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //Check if payable viewing is enabled
        if (settings.getBoolean("view_payable", true)) {
            // Defaults to an empty string; the LAN request is posted to this address as stored.
            String address = settings.getString("lan_address", "");

            // The else branch of this check handles only the case where the source is neither LAN
            // nor remote; with one of those sources but no connectivity, the method neither sends
            // a request nor reads the cache.
            if (Util.isDataSource(Util.DATA_SOURCE_LAN) || Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                if (NetConn.isConnectingToInternet(this)) {
                    String requestXml = null;
                    if(Util.isDataSource(Util.DATA_SOURCE_LAN)){
                        // Requests the Bills collection filtered by IsPayable, DueBillsFilter,
                        // AgeFilter and a formula that keeps only bills whose Parent ledger
                        // belongs to groupName; the group name is HTML-encoded before it is placed
                        // inside the quoted formula argument.
                        requestXml = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>Payables</ID></HEADER><BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='Payables' ISMODIFY='No'><Type>Bills</Type><FETCH>Name, BillDate, BillCreditPeriod, Parent, ClosingBalance</FETCH><FILTER>IsPayable, DueBillsFilter, AgeFilter, SCBillsOfGroupName</FILTER></COLLECTION><SYSTEM TYPE='Formulae' NAME='SCBillsOfGroupName' ISMODIFY='No'>$$IsLedOfGrp:$Parent:'"+TextUtils.htmlEncode(groupName)+"'</SYSTEM></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                    } else if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                        // Remote source: the request carries the session and goes through the proxy
                        requestXml = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>Payables</ID><SESSIONID>"
                                + TallyLoginInterface.getSessionID() + "</SESSIONID><TOKEN>" + Util.getToken()
                                + "</TOKEN></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>"
                                + TextUtils.htmlEncode(Util.getTargetCompanyName())
                                + "</SVCURRENTCOMPANY></STATICVARIABLES><TDL><TDLMESSAGE><COLLECTION NAME='Payables' ISMODIFY='No'><Type>Bills</Type><FETCH>Name, BillDate, BillCreditPeriod, Parent, ClosingBalance</FETCH><FILTER>IsPayable, DueBillsFilter, AgeFilter, SCBillsOfGroupName</FILTER></COLLECTION><SYSTEM TYPE='Formulae' NAME='SCBillsOfGroupName' ISMODIFY='No'>$$IsLedOfGrp:$Parent:'"
                                + TextUtils.htmlEncode(groupName) + "'</SYSTEM></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
                        // Remote requests go to the fixed application server instead of the
                        // address from preferences.
                        address = Util.TALLY_APPLICATION_SERVER;
                    }

                    try {
                        HttpEntity entity = new StringEntity(requestXml, "UTF-8");
                        // Headers are added to the shared webClient field, so they stay on that
                        // client for its later requests.
                        webClient.addHeader("Accept", "text/xml");

                        // The remote route adds headers naming the target URL, company and account
                        // id from Util, along with source, target and content type, and raises the
                        // timeout to 60000 ms.
                        if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                            webClient.addHeader("Accept-Encoding", "identity");
                            webClient.addHeader("ID", "Payables");

                            webClient.addHeader("Url", Util.getTargetUrl());
                            webClient.addHeader("SOURCE", "SVISION");
                            webClient.addHeader("TARGET", "TALLY");
                            webClient.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");

                            webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
                            webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());

                            webClient.setTimeout(60000);
                        }

                        webClient.post(this, address, entity, "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Cache the response for offline use
                                Util.saveXML(Util.createFileName("pay_gr_", groupName), Util.cleanXml(new String(responseBody)));
                                Serializer serializer = new Persister();

                                try {
                                    // The chain down to getBill throws if any level is missing;
                                    // the catch below logs it and the list keeps whatever adapter
                                    // it already had.
                                    Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                    bills = e.getBody().getData().getCollection().getBill();

                                    ArrayList<HashMap<String, String>> billList = new ArrayList<>();

                                    // If getBill returns null, the loop throws and the same catch
                                    // handles it, so no partial list is shown.
                                    for(Bill bill: bills){
                                        HashMap<String, String> lItem = new HashMap<>();
                                        lItem.put(from[0], bill.getName());
                                        lItem.put(from[1], bill.getParent());
                                        // Bill dates arrive as yyyyMMdd and are shown as day,
                                        // short month name and two-digit year. A missing date
                                        // shows the R.string.empty text; a malformed one throws,
                                        // which abandons the whole list.
                                        lItem.put(from[2], bill.getBillDate() == null ? getResources().getString(R.string.empty) : (new SimpleDateFormat("dd MMM yy")).format((new SimpleDateFormat("yyyyMMdd")).parse(bill.getBillDate())));
                                        // A missing credit period shows the R.string.empty text; a
                                        // present one is shown exactly as received.
                                        lItem.put(from[3], bill.getBillCreditPeriod() != null ? bill.getBillCreditPeriod() : getResources().getString(R.string.empty));
                                        // The closing balance is passed through as raw text, and
                                        // null stays null in the map.
                                        lItem.put(from[4], bill.getClosingBalance());
                                        billList.add(lItem);
                                    }


                                    // Each successful load builds a new adapter, so the list shows
                                    // only the latest response rather than appending to it.
                                    adapter = new ReceivablePayableArrayAdapter(PayableActivity.this, billList, R.layout.receivable_payable_list_item, from, to);
                                    list.setAdapter(adapter);

                                } catch (Exception e) {
                                    // Logs the exception and then the full response body, which
                                    // shows the exact text that failed to parse.
                                    Log.d("Larry", "An error Occured..." + e);
                                    Log.d("Larry", new String(responseBody));
                                }
                                // Stops the spinner after both a successful parse and a parse
                                // failure.
                                mPullToRefreshLayout.setRefreshing(false);

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // An HTTP or network failure only stops the spinner, and the list
                                // and cache keep their earlier contents.
                                mPullToRefreshLayout.setRefreshing(false);
                            }

                        });

                    } catch (Exception e) {

                    }
                    finally {
                        try {
                            mPullToRefreshLayout.setRefreshing(false);
                        }
                        catch (Exception tr){}
                    }
                }
            } else {
                // Offline: read the cached response
                Serializer serializer = new Persister();
                try {
                    // Reads the file written by the online path for this group; if no file was
                    // saved or it fails to parse, the exception is only logged.
                    Envelop e = serializer.read(Envelop.class, Util.readXML(Util.createFileName("pay_gr_", groupName)));
                    bills = e.getBody().getData().getCollection().getBill();

                    ArrayList<HashMap<String, String>> billList = new ArrayList<>();

                    for(Bill bill: bills){
                        HashMap<String, String> lItem = new HashMap<>();
                        lItem.put(from[0], bill.getName());
                        lItem.put(from[1], bill.getParent());
                        // Uses the same conversion as the online path, so 20240315 parses and
                        // prints as 15 Mar 24, with the month name taken from the device's default
                        // locale.
                        lItem.put(from[2], bill.getBillDate() == null ? getResources().getString(R.string.empty) : (new SimpleDateFormat("dd MMM yy")).format((new SimpleDateFormat("yyyyMMdd")).parse(bill.getBillDate())));
                        lItem.put(from[3], bill.getBillCreditPeriod() != null ? bill.getBillCreditPeriod() : getResources().getString(R.string.empty));
                        lItem.put(from[4], bill.getClosingBalance());
                        billList.add(lItem);
                    }


                    // The cached data is bound the same way as live data, so the row layout and
                    // key order match.
                    adapter = new ReceivablePayableArrayAdapter(PayableActivity.this, billList, R.layout.receivable_payable_list_item, from, to);
                    list.setAdapter(adapter);
                } catch (Exception e) {
                    Log.d("Larry", "An error Occured..." + e);
                }
            }
        }
        // Reached in every branch, including a disabled preference and no connectivity, so the
        // refresh indicator is cleared whenever this method returns.
        mPullToRefreshLayout.setRefreshing(false);
    }
}
