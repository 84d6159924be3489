/*
 * Shows the due receivable bills of one ledger group, named by the "groupName" intent extra, in a
 * pull-to-refresh RecyclerView. getReceivable gets its XML in one of two ways. When neither the
 * LAN nor the Tally.NET data source is selected, it reads a per-group cached file. Otherwise it
 * posts a TDL collection export and caches the cleaned reply under the same file name. Either way,
 * Simple XML parses the text into Envelop and Bill objects, and each bill is flattened into a map
 * keyed by `from` for a ReceivablePayableArrayAdapter. onConfigurationChanged swaps in a freshly
 * inflated layout and rewires the list, the adapter and the refresh listener without fetching
 * again.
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

public class ReceivableActivity extends AppCompatActivity {
	
	/**
	 * Set once in onCreate. Every fetch uses it twice: in the request's group filter and in the
	 * cache file name, so each group has its own cached data.
	 */
	String groupName = null;
	
	AsyncHttpClient webClient = new AsyncHttpClient();
	
	private SwipeRefreshLayout mPullToRefreshLayout;
	RecyclerView list;
	/**
	 * Bills from the last parse, replaced on each parse that gets past the Simple XML read.
	 */
	List<Bill> bills;
	
	/**
	 * Rebuilt on every parse. It is kept as a field so onConfigurationChanged can attach it to the
	 * re-inflated RecyclerView.
	 */
	ReceivablePayableArrayAdapter adapter;

    /**
     * Parallel to `to`: the map value under from[i] is shown in the view with id to[i]. Both
     * arrays hold five entries, and getReceivable fills each map by index into from, so their
     * order must stay in step.
     */
    String[] from = {"name","partyLedgerName","date","billCreditPeriod", "closingBalance"};
    int[] to = {R.id.list_item_rp_name, R.id.list_item_rp_party_ledger_name, R.id.list_item_rp_date, R.id.list_item_rp_bill_credit_period, R.id.list_item_rp_closing_balance};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receivable_payable_layout);
		mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.fragment_receivable_payable_layout);
		list = (RecyclerView) findViewById(R.id.rp_list);
		list.setHasFixedSize(false);
		// A RecyclerView lays out no rows without a layout manager, so this must be set before any
		// adapter is attached.
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(llm);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The launching intent must carry extras holding "groupName"; ReceivableFragment puts it
		// there when a group is tapped.
		groupName = getIntent().getExtras().getString("groupName");
		mPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0), Util.getLoaderColor(1), Util.getLoaderColor(2), Util.getLoaderColor(3));
		mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				getReceivable(groupName);
			}
		});
		// First load; later pull-to-refresh gestures call the same method through the listener
		// above.
		getReceivable(groupName);


	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean flag = false;
        switch (item.getItemId()) {
            // The home/up arrow enabled in onCreate just closes this activity; other items get the
            // default handling.
            case android.R.id.home:
            	finish();
                flag = true;
                break;
            default:
            	flag = super.onOptionsItemSelected(item);
        }
        return flag;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try{
		// Inflates a fresh copy of the layout so resources for the new configuration apply, while
		// keeping the data already loaded.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(R.layout.receivable_payable_layout, null);
		ViewGroup parent = (ViewGroup) findViewById(R.id.receivable_payable_layout).getParent();
		// Clearing the old root's parent first makes the new tree replace the old views instead of
		// sitting beside them.
		parent.removeAllViews();
		parent.addView(myView);
		// the new views take the old ones' list, adapter and pull-to-refresh
		list = (RecyclerView) myView.findViewById(R.id.rp_list);
		// A LayoutManager can belong to only one RecyclerView, so the new list needs its own.
		list.setLayoutManager(new LinearLayoutManager(this));
		// Reattaches the existing adapter so rows show again without a network call; it is still
		// null if nothing has parsed yet.
		list.setAdapter(adapter);
		mPullToRefreshLayout = (SwipeRefreshLayout) myView.findViewById(R.id.fragment_receivable_payable_layout);
		mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getReceivable(groupName);
			}
		});
		}catch(Exception ex){
		}
	}

	// Escapes XML markup characters so the value can be embedded in the request body
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// "&" must be replaced first, or the "&" inside "&lt;" and "&gt;" would be escaped a
		// second time. Example: "R&D <1>" becomes "R&amp;D &lt;1&gt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	private void getReceivable(String groupName){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The "view_receivable" preference, default true, gates all loading; when it is false,
		// only the refresh indicator is cleared at the end.
		if(settings.getBoolean("view_receivable", true)){
		String address = settings.getString("lan_address", "");
		if(!Util.isDataSource(Util.DATA_SOURCE_LAN) && !Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)){
			// Offline path: reads the file that onSuccess saves for this group under the "rec_gr_"
			// prefix.
			String data = Util.readXML(Util.createFileName("rec_gr_",groupName));
			Serializer serializer = new Persister();
			try {
				// The nesting Envelop → body → data → collection → bills must match the reply; a
				// missing level throws, and the catch below handles it.
				Envelop e = serializer.read(Envelop.class, data);
				bills = e.getBody().getData().getCollection().getBill();
				ArrayList<HashMap<String, String>> billList = new ArrayList<HashMap<String, String>>();
				for(Bill bill: bills){
					HashMap<String, String> lItem = new HashMap<String, String>();
					lItem.put(from[0], bill.getName());
					lItem.put(from[1], bill.getParent());
					// Bill dates arrive as yyyyMMdd and are shown as two-digit day, short month
					// name and two-digit year. A null date shows the empty string resource, and an
					// unparsable date throws ParseException, so that load sets no adapter.
					lItem.put(from[2], bill.getBillDate() == null ? getResources().getString(R.string.empty) : new SimpleDateFormat("dd MMM yy").format(new SimpleDateFormat("yyyyMMdd").parse(bill.getBillDate())));
					lItem.put(from[3], bill.getBillCreditPeriod() != null ? bill.getBillCreditPeriod() : getResources().getString(R.string.empty));
					lItem.put(from[4], bill.getClosingBalance());
					billList.add(lItem);
				}
				adapter = new ReceivablePayableArrayAdapter(this, billList,
	                        R.layout.receivable_payable_list_item, from,
	                        to);
				list.setAdapter(adapter);
				
			} catch (Exception e) {
				// Any failure here is only logged, and the list keeps whatever adapter it had.
				Log.d("TallyViewer", "An error Occured..."+e);
			}
		}else{
		// The network is tried only when the connectivity check passes; otherwise no request is
		// made.
		if(NetConn.isConnectingToInternet(this)) {
			String requestXml = null;
			
			if(Util.isDataSource(Util.DATA_SOURCE_LAN)){
				// LAN request: a Bills collection filtered by IsReceivable, DueBillsFilter,
				// AgeFilter and an inline formula that keeps bills whose Parent ledger is in the
				// group. It is sent to the "lan_address" preference.
				requestXml = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>Receivables</ID></HEADER><BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='Receivables' ISMODIFY='No'><Type>Bills</Type><FETCH>Name, BillDate, BillCreditPeriod, Parent, ClosingBalance</FETCH><FILTER>IsReceivable, DueBillsFilter, AgeFilter, SCBillsOfGroupName</FILTER></COLLECTION><SYSTEM TYPE='Formulae' NAME='SCBillsOfGroupName' ISMODIFY='No'>$$IsLedOfGrp:$Parent:'"+escapeXml(groupName)+"'</SYSTEM></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
			}else if(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)){
				// Tally.NET adds the session id, the token and the current company, and it goes to
				// the application server instead of the LAN address.
				requestXml = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>Receivables</ID><SESSIONID>"+TallyLoginInterface.getSessionID()+"</SESSIONID><TOKEN>"+Util.getToken()+"</TOKEN></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>"+escapeXml(Util.getTargetCompanyName())+"</SVCURRENTCOMPANY></STATICVARIABLES><TDL><TDLMESSAGE><COLLECTION NAME='Receivables' ISMODIFY='No'><Type>Bills</Type><FETCH>Name, BillDate, BillCreditPeriod, Parent, ClosingBalance</FETCH><FILTER>IsReceivable, DueBillsFilter, AgeFilter, SCBillsOfGroupName</FILTER></COLLECTION><SYSTEM TYPE='Formulae' NAME='SCBillsOfGroupName' ISMODIFY='No'>$$IsLedOfGrp:$Parent:'"+escapeXml(groupName)+"'</SYSTEM></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
				address = Util.TALLY_APPLICATION_SERVER;
			}
			try {
				HttpEntity entity = new StringEntity(requestXml, "UTF-8");
			webClient.addHeader("Accept" , "text/xml");
			// Routing headers (target URL, company, account id) and the 60 000 ms timeout
			// (60*1000) apply only to Tally.NET.
			if(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)){
				webClient.addHeader("Accept-Encoding" , "identity");
				webClient.addHeader("ID" , "Receivables");
				webClient.addHeader("Url" , Util.getTargetUrl());
				webClient.addHeader("SOURCE" , "CLIENTAPP");
				webClient.addHeader("TARGET" , "TALLY");
				webClient.addHeader("CONTENT-TYPE" , "text/xml;charset=utf-8");
				webClient.addHeader("TARGETCOMPANYNAME" , Util.getTargetCompanyName());
				webClient.addHeader("TARGETACCOUNTINTERNALID" , Util.getTargetAccountId());
				webClient.setTimeout(60*1000);
			}
			// post returns at once; the handler's onSuccess or onFailure runs later, when the
			// reply or error arrives.
			webClient.post(this, address, entity, "text/xml;charset=UTF-8", new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
					// The reply is cached before parsing, so the offline path later reads exactly
					// this text, even if it fails to parse now.
					Util.saveXML(Util.createFileName("rec_gr_",groupName), Util.cleanXml(new String(responseBody)));
					Serializer serializer = new Persister();
					try {
						Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
						bills = e.getBody().getData().getCollection().getBill();
						ArrayList<HashMap<String, String>> billList = new ArrayList<HashMap<String, String>>();
						for(Bill bill: bills){
							HashMap<String, String> lItem = new HashMap<String, String>();
							lItem.put(from[0], bill.getName());
							lItem.put(from[1], bill.getParent());
							lItem.put(from[2], bill.getBillDate() == null ? getResources().getString(R.string.empty) : new SimpleDateFormat("dd MMM yy").format(new SimpleDateFormat("yyyyMMdd").parse(bill.getBillDate())));
							lItem.put(from[3], bill.getBillCreditPeriod() != null ? bill.getBillCreditPeriod() : getResources().getString(R.string.empty));
							lItem.put(from[4], bill.getClosingBalance());
							billList.add(lItem);
						}
						adapter = new ReceivablePayableArrayAdapter(ReceivableActivity.this, billList,
				                        R.layout.receivable_payable_list_item, from,
				                        to);
						list.setAdapter(adapter);
						
					} catch (Exception e) {
						Log.d("TallyViewer", "An error Occured..."+e);
						// The raw reply is logged too, to show what could not be parsed.
						Log.d("TallyViewer", new String(responseBody));
					}
					// Stops the refresh spinner whether or not parsing succeeded.
					mPullToRefreshLayout.setRefreshing(false);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// On failure the list keeps its previous rows.
					mPullToRefreshLayout.setRefreshing(false);
					
				}});
			} catch (Exception e1) {
			}finally{
				try{
					mPullToRefreshLayout.setRefreshing(false);
				}catch(Exception ex){
				}
			}
		}		
		}}
		// Clears the indicator on every way out of this method, including when loading is disabled
		// or the device is offline.
		mPullToRefreshLayout.setRefreshing(false);
	}

}
