/*
 * Shows the outstanding bills of one ledger, whose name arrives as the "ledgerName" intent extra.
 * For the LAN or network source with a connection, getBillwiseDetails posts an XML collection
 * request, saves the cleaned reply to a file named after the ledger, and parses it down to the
 * Bill list. Any other source parses that saved file instead. Each Bill becomes a map keyed by
 * from, and the adapter binds each key to the view in to. Pull to refresh repeats the same load.
 */
package com.altevik.tallyviewer;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class BillwiseDetails extends AppCompatActivity {
	RecyclerView list;
	String ledgerName = null;
	private WebView adView;
	ReceivablePayableArrayAdapter adapter;
	private SwipeRefreshLayout mPullToRefreshLayout;
	/**
	 * One client serves every refresh, so headers added in getBillwiseDetails stay on it for later
	 * requests.
	 */
	AsyncHttpClient webClient = new AsyncHttpClient();
	private String source;

	/**
	 * from and to pair up by index: each key of a row map is shown in the view id at the same
	 * position, so both arrays must keep the same length and order.
	 */
	String[] from = new String[] { "name", "partyLedgerName", "date",
			"billCreditPeriod", "closingBalance" };
	int[] to = new int[] { R.id.list_item_rp_name,
			R.id.list_item_rp_party_ledger_name, R.id.list_item_rp_date,
			R.id.list_item_rp_bill_credit_period, R.id.list_item_rp_closing_balance };
	/**
	 * Set by the latest successful parse, which replaces the whole list rather than merging into
	 * it.
	 */
	List<Bill> bills;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receivable_payable_layout);

		mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.fragment_receivable_payable_layout);
		mPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0), Util.getLoaderColor(1), Util.getLoaderColor(2), Util.getLoaderColor(3));
		list = (RecyclerView) findViewById(R.id.rp_list);
		list.setHasFixedSize(false);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(llm);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		//------------Ad
		adView = (WebView) findViewById(R.id.sel_activity_banner);
		// JavaScript is enabled so that the banner's script tag can run inside the WebView.
		WebSettings webSettings = adView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		adView.loadData(
				"<script type=\"text/javascript\" src=\"https://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID\"></script>",
				"text/html", "utf-8");
		//---------
		Bundle bundle = getIntent().getExtras();
		// The ledger name is both the action bar title and the key for the saved XML file, so
		// offline loads find the file written by an earlier online load.
		ledgerName = bundle.getString("ledgerName");
		getSupportActionBar().setTitle(ledgerName);
		mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getBillwiseDetails(ledgerName);
			}
		});

		getBillwiseDetails(ledgerName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("InflateParams")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflates a fresh copy of the layout and swaps it into the parent of
		// receivable_payable_layout. Any failure, such as the id being missing, is swallowed and
		// the old views stay.
		try {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.receivable_payable_layout,
					null);
			ViewGroup parentViewGroup = (ViewGroup) layout.findViewById(
					R.id.receivable_payable_layout).getParent();
			parentViewGroup.removeAllViews();
			parentViewGroup.addView(layout);
		} catch (Exception e) {

		}
	}
	private void getBillwiseDetails(String ledgerName) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// This stays empty unless the user has saved a LAN address, and it is the post target for
		// the LAN source.
		String address = settings.getString("lan_address", "");
		// ledger name is escaped before it goes into the request XML
		String safeLedgerName = ledgerName != null ? TextUtils.htmlEncode(ledgerName) : null;
		if (Util.isDataSource(Util.DATA_SOURCE_LAN)||Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
			// Without a connection nothing is requested and the list keeps its current contents.
			// Only the call at the end stops the spinner in that case.
			if (NetConn.isConnectingToInternet(BillwiseDetails.this)) {

				// Requests the BILLS collection under the quoted ledger, fetching name, date,
				// credit period, parent and closing balance, with the due-bill and age filters
				// applied.
				String requestXml = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><ID>SCLedgerBillCollection</ID></HEADER><BODY><DESC><TDL><TDLMESSAGE><COLLECTION NAME='SCLedgerBillCollection' ISMODIFY='No'><TYPE>BILLS</TYPE><CHILDOf>'" + safeLedgerName + "'</CHILDOf><FETCH>Name, BillDate, BillCreditPeriod, Parent, ClosingBalance</FETCH><FILTER>DueBillsFilter, AgeFilter</FILTER></COLLECTION ></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
				if(Util.isDataSource(Util.DATA_SOURCE_LAN)) {
					// local source keeps the default request and the saved LAN address
				} else if(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET))	    {
					// The network form adds the session id, token and escaped company name as
					// static variables, and switches the target address to the server constant.
					requestXml = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Collection</TYPE><REQVERSION>1</REQVERSION><ID>SCLedgerBillCollection</ID><SESSIONID>"+TallyLoginInterface.getSessionID()+"</SESSIONID><TOKEN>"+Util.getToken()+"</TOKEN></HEADER><BODY><DESC><STATICVARIABLES><SVCURRENTCOMPANY>" + TextUtils.htmlEncode(Util.getTargetCompanyName()) + "</SVCURRENTCOMPANY></STATICVARIABLES><TDL><TDLMESSAGE><COLLECTION NAME='SCLedgerBillCollection' ISMODIFY='No'><TYPE>BILLS</TYPE><CHILDOf>'" + safeLedgerName + "'</CHILDOf><FETCH>Name, BillDate, BillCreditPeriod, Parent, ClosingBalance</FETCH><FILTER>DueBillsFilter, AgeFilter</FILTER></COLLECTION ></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
					address = Util.TALLY_APPLICATION_SERVER;
				}
				HttpEntity entity;
				try {
					entity = new StringEntity(requestXml,"UTF-8");
					// Both sources ask for XML, and only the network source adds the routing
					// headers below, which name the target company and account.
					webClient.addHeader("Accept", "text/xml");
					if(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET))	    {
						webClient.addHeader("Accept-Encoding", "identity");
						webClient.addHeader("ID", "SCLedgerBillCollection");
						webClient.addHeader("Url", Util.getTargetUrl());
						webClient.addHeader("SOURCE", "APPSOURCE");
						webClient.addHeader("TARGET", "TALLY");
						webClient.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");
						webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
						webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
						// 60000 ms is a 60-second timeout, set only on the network route.
						webClient.setTimeout(60000);
					}

					// The post is asynchronous: the handler runs later, on the response, while the
					// finally below stops the spinner as soon as the request is issued.
					webClient.post(this,
							address,
							entity, "text/xml;charset=UTF-8",
							new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers,
													  byte[] responseBody) {

									String fileDataString =  new String(responseBody);
									// The reply is cleaned once for saving and once for parsing,
									// so the file holds what this parse sees and what the offline
									// branch will later read.
									Util.saveXML(Util.createFileName("led_billwise_",ledgerName), Util.cleanXml(fileDataString));
									Serializer serializer = new Persister();
									try {
										Envelop e = serializer.read(Envelop.class, Util.cleanXml(fileDataString));

										// A missing level anywhere in this chain, or an unparsable
										// bill date below, throws into the catch and leaves the
										// previous list on screen.
										bills =   e.getBody().getData().getCollection().getBill();
										ArrayList<HashMap<String, String>> billList = new ArrayList<HashMap<String, String>>();

										for( int i=0; i< bills.size(); ++i)
										{
											Bill bill = bills.get(i);

											HashMap<String, String> lItem = new HashMap<String, String>();
											lItem.put(from[0], bill.getName());
											// The party ledger column is left blank for every
											// bill.
											lItem.put(from[1], "");

											SimpleDateFormat dateFormatUI = new SimpleDateFormat("dd MMM yy");
											// The yyyyMMdd text from the response is shown as day,
											// short month name and two-digit year, and a null date
											// shows the empty string resource.
											lItem.put(from[2], bill.getBillDate() == null ? getResources().getString(R.string.empty) : dateFormatUI.format(new SimpleDateFormat("yyyyMMdd").parse(bill.getBillDate())));

											lItem.put(from[3],
													bill.getBillCreditPeriod()!= null ? bill.getBillCreditPeriod(): getResources().getString(R.string.empty));
											// Bill has already formatted this value as an unsigned
											// amount followed by dr or cr.
											lItem.put(from[4], bill.getClosingBalance());

											billList.add(lItem);
										}

										adapter = new ReceivablePayableArrayAdapter(BillwiseDetails.this,
												billList, R.layout.receivable_payable_list_item, from,
												to);
										list.setAdapter(adapter);
									}catch(Exception ex) {
										Log.d("DevLog", "An error Occured..." + ex);
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers,
													  byte[] responseBody, Throwable error) {
									// HTTP or network failures only show a toast, and the list and
									// the saved file stay unchanged.
									Toast.makeText(BillwiseDetails.this, "Error occured. Try Again", Toast.LENGTH_LONG).show();
								}
							});
				} catch (Exception e1) {
				} finally {
					try {
						mPullToRefreshLayout.setRefreshing(false);
					} catch (Exception ee2) {
					}
				}
			}//Network connection
		}//Case for data source
		else
		{
			// Reads the file saved by the online branch under the same name, so it shows what an
			// earlier online load stored for this ledger.
			String xmlDataString = Util.readXML(Util.createFileName("led_billwise_",ledgerName));
			Serializer serializer = new Persister();
			try
			{
				// This branch parses and builds rows the same way as the online handler. Any
				// failure is logged and the list is kept.
				Envelop e = serializer.read(Envelop.class, xmlDataString);

				bills =   e.getBody().getData().getCollection().getBill();
				ArrayList<HashMap<String, String>> billList = new ArrayList<HashMap<String, String>>();

				for( int i=0; i< bills.size(); ++i)
				{
					Bill bill = bills.get(i);

					HashMap<String, String> lItem = new HashMap<String, String>();
					lItem.put(from[0], bill.getName());
					lItem.put(from[1], "");

					SimpleDateFormat dateFormatUI = new SimpleDateFormat("dd MMM yy");
					lItem.put(from[2], bill.getBillDate() == null ? getResources().getString(R.string.empty) : dateFormatUI.format(new SimpleDateFormat("yyyyMMdd").parse(bill.getBillDate())));
					lItem.put(from[3],
							bill.getBillCreditPeriod()!= null ? bill.getBillCreditPeriod(): getResources().getString(R.string.empty));
					lItem.put(from[4], bill.getClosingBalance());

					billList.add(lItem);
				}

				adapter = new ReceivablePayableArrayAdapter(BillwiseDetails.this,
						billList, R.layout.receivable_payable_list_item, from,
						to);
				list.setAdapter(adapter);
			}catch(Exception ex) {
				Log.d("DevLog", "An error Occured..." + ex);
			}finally {
				try {
					mPullToRefreshLayout.setRefreshing(false);
				} catch (Exception ee) {
				}
			}
		}
		// Reached on every path, including the no-connection case where nothing else stops the
		// spinner.
		mPullToRefreshLayout.setRefreshing(false);
	}

}
