/*
 * Shows the vouchers of one ledger, named by the launching intent, in a vertical RecyclerView. On
 * the first start, getInfo gets the data in one of two ways. With neither remote source selected,
 * it parses the XML saved locally for that ledger. With the LAN or TALLY_NET source selected and
 * the device online, it posts an XML export request and parses the reply, also saving it for later
 * offline use. Both ways turn each voucher into a HashMap keyed by the from array and hand the
 * list to TransactionArrayAdapter. The adapter field then doubles as the flag onStart checks to
 * see whether data is already loaded.
 */
package com.altevik.tallyviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altevik.tallyviewer.adapters.TransactionArrayAdapter;
import com.altevik.tallyviewer.utility.NetConn;
import com.altevik.tallyviewer.utility.Util;
import com.mivalio.tallyauthenticationlibrary.TallyLoginInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

public class TransactionActivity extends AppCompatActivity {
	AsyncHttpClient webClient = new AsyncHttpClient();
	String ledgerName;
	TransactionArrayAdapter adapter;
	RecyclerView list;
	/**
	 * Map keys for each row; key i is shown in the view whose id is at to[i], so both arrays must
	 * keep the same length and order.
	 */
	String[] from = new String[] { "voucherNum", "date", "voucherType", "amount" };
	int[] to = new int[] { R.id.list_item_ledger_transaction_voucher_number, R.id.list_item_ledger_transaction_date,
			R.id.list_item_ledger_transaction_voucher_type, R.id.list_item_ledger_transaction_amount };
	private WebView adView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ledger_transaction_layout);
		list = (RecyclerView) findViewById(R.id.transaction_list);
		list.setHasFixedSize(false);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		list.setLayoutManager(llm);
		// Throws if the launching intent carries no extras; the ledger name feeds the title, the
		// request body and the saved file name.
		ledgerName = getIntent().getExtras().getString("ledgerName");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Transactions: " + ledgerName);
		adView = (WebView) findViewById(R.id.sel_activity_banner);
		WebSettings webSettings = adView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		adView.loadData(
				"<script type=\"text/javascript\" src=\"http://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID\"></script>",
				"text/html", "utf-8");
		Log.d("svision", "start Date from calender" + ledgerName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = false;
		// The action-bar up arrow closes this screen, and returning true marks the event as
		// handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
			toReturn = true;
		} else {
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loading only while no adapter exists avoids a new request each time the screen returns
		// to view; a failed load leaves the adapter null, so the next start tries again.
		if (adapter == null) {
			getInfo(ledgerName);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflates a fresh copy of the layout and puts it in place of every child of the current
		// root's parent; any exception here is swallowed.
		try {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View aView = mInflater.inflate(R.layout.ledger_transaction_layout, null);
			ViewGroup vg = (ViewGroup) findViewById(R.id.ledger_transaction_layout).getParent();
			vg.removeAllViews();
			vg.addView(aView);
		} catch (Exception e) {
		}
	}

	// Escapes XML special characters so the value can be embedded in element content
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// Ampersands are replaced first so the & inside the later &lt; and &gt; is not escaped
		// again, e.g. A&B<C becomes A&amp;B&lt;C; quotes stay as they are, which element content
		// allows.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void getInfo(final String ledgerName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Empty string when no LAN address is saved; for TALLY_NET it is replaced by the
		// application server address below.
		String data_url = settings.getString("lan_address", "");
		// neither remote source is selected: use the locally saved data
		if(!Util.isDataSource(Util.DATA_SOURCE_LAN)&& !Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)){
			// Reads the same file name that onSuccess writes, so this branch shows the last
			// response fetched for this ledger.
			String xmlResponse=Util.readXML(Util.createFileName("led_transaction_", ledgerName));
			try {
				Serializer serializer = new Persister(new AnnotationStrategy());
				Envelop e = serializer.read(Envelop.class, xmlResponse);
				List<String> voucherDates = e.getDspVchDate();
				List<String> voucherLedgerAccounts = e.getDspVchLedAccount();
				List<EmptyStringNotNull> voucherTypes = e.getDspVchType();
				List<EmptyStringNotNull> voucherDebitAmounts = e.getDspVchDrAmt();
				List<EmptyStringNotNull> voucherCreditAmounts = e.getDspVchCrAmt();
				ArrayList<HashMap<String, String>> voucherList = new ArrayList<HashMap<String, String>>();
				// The row count comes from the voucher types; the other lists are read at the same
				// index, so a shorter list throws, the catch logs it and no adapter is set.
				for (int i = 0; i < voucherTypes.size(); i++) {
					HashMap<String, String> hm = new HashMap<String, String>();
					// The voucherNum key holds the ledger account text.
					hm.put(from[0], voucherLedgerAccounts.get(i));
					hm.put(from[1], voucherDates.get(i));
					hm.put(from[2], voucherTypes.get(i).getText());
					// A debit of --- means no debit, so the credit is shown; otherwise the first
					// character of the debit text is dropped, e.g. -500.00 becomes 500.00 dr,
					// while a credit of 750.00 becomes 750.00 cr.
					if (!voucherDebitAmounts.get(i).getText().equals("---")) {
						hm.put(from[3], voucherDebitAmounts.get(i).getText().substring(1) + " dr");
					} else {
						hm.put(from[3], voucherCreditAmounts.get(i).getText() + " cr");
					}
					voucherList.add(hm);
				}
				adapter = new TransactionArrayAdapter(TransactionActivity.this, voucherList,
						R.layout.ledger_transaction_list_item, from, to);
				list.setAdapter(adapter);
			} catch (Exception e) {
				Log.e("svision", "An error Occured...", e);
			}
		}
		else if(NetConn.isConnectingToInternet(this)){
			
		// Reached only with a remote source and a connection; offline with a remote source,
		// getInfo does nothing and the list stays empty. Both bodies request the LedgerVouchers
		// report between Util's start and end dates, and the TALLY_NET one also carries the
		// session id and token in its header.
		String xmlString = null;
		if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
			xmlString = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST><TYPE>Data</TYPE><ID>SCLedgerVouchers</ID></HEADER> <BODY><DESC><STATICVARIABLES><EXPLODEFLAG>No</EXPLODEFLAG><SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT><LedgerName>"
					+ escapeXml(ledgerName)
					+ "</LedgerName></STATICVARIABLES><TDL><TDLMESSAGE><REPORT NAME=\"SCLedgerVouchers\"><Use>LedgerVouchers</Use><ADD>Set : SVFromDate : $$Date:\""
					+ Util.getStartDate() + "\"</ADD><ADD>Set : SVToDate : $$Date:\"" + Util.getEndDate()
					+ "\"</ADD></REPORT></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
		}
		else if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
			xmlString = "<ENVELOPE> <HEADER> <VERSION>1</VERSION> <TALLYREQUEST>EXPORT</TALLYREQUEST><TYPE>DATA</TYPE> <ID>SCLedgerVouchers</ID><SESSIONID>"
					+ TallyLoginInterface.getSessionID() + "</SESSIONID><TOKEN>" + Util.getToken()
					+ "</TOKEN></HEADER><BODY><DESC><STATICVARIABLES><EXPLODEFLAG>No</EXPLODEFLAG><SVEXPORTFORMAT>$$SysName:XML</SVEXPORTFORMAT><LedgerName>"
					+ escapeXml(ledgerName)
					+ "</LedgerName></STATICVARIABLES><TDL><TDLMESSAGE><REPORT NAME=\"SCLedgerVouchers\"><Use>LedgerVouchers</Use><ADD>Set : SVFromDate : $$Date:\""
					+ Util.getStartDate() + "\"</ADD><ADD>Set : SVToDate : $$Date:\"" + Util.getEndDate()
					+ "\"</ADD></REPORT></TDLMESSAGE></TDL></DESC></BODY></ENVELOPE>";
			data_url = Util.TALLY_APPLICATION_SERVER;
			Log.d("svision", data_url);
		}
		try {
			HttpEntity e = new StringEntity(xmlString, "UTF-8");
			webClient.addHeader("Accept", "text/xml");
			// The routing headers and the 60-second timeout are added to the shared client only
			// for TALLY_NET requests.
			if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
				webClient.addHeader("Accept-Encoding", "identity");
				webClient.addHeader("ID", "LEDGER VOUCHERS");
				webClient.addHeader("Url", Util.getTargetUrl());
				webClient.addHeader("SOURCE", "SVISION");
				webClient.addHeader("TARGET", "TALLY");
				webClient.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");
				webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
				webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
				webClient.setTimeout(60000);
			}
			// The post runs asynchronously, so the list is filled later in the handler below, not
			// when getInfo returns.
			webClient.post(TransactionActivity.this, data_url, e, "text/xml;charset=UTF-8",
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							// save data for off line use
							Util.saveXML(Util.createFileName("led_transaction_", ledgerName),
									Util.cleanXml(new String(responseBody)));
							// The cleaned text that was just saved is parsed here, and rows are
							// built exactly as in the offline branch.
							try {
								Serializer serializer = new Persister(new AnnotationStrategy());
								Envelop e = serializer.read(Envelop.class,
										Util.cleanXml(new String(responseBody)));
								List<String> voucherDates = e.getDspVchDate();
								List<String> voucherLedgerAccounts = e.getDspVchLedAccount();
								List<EmptyStringNotNull> voucherTypes = e.getDspVchType();
								List<EmptyStringNotNull> voucherDebitAmounts = e.getDspVchDrAmt();
								List<EmptyStringNotNull> voucherCreditAmounts = e.getDspVchCrAmt();
								ArrayList<HashMap<String, String>> voucherList = new ArrayList<HashMap<String, String>>();
								for (int i = 0; i < voucherTypes.size(); i++) {
									HashMap<String, String> hm = new HashMap<String, String>();
									hm.put(from[0], voucherLedgerAccounts.get(i));
									hm.put(from[1], voucherDates.get(i));
									hm.put(from[2], voucherTypes.get(i).getText());
									if (!voucherDebitAmounts.get(i).getText().equals("---")) {
										hm.put(from[3], voucherDebitAmounts.get(i).getText().substring(1) + " dr");
									} else {
										hm.put(from[3], voucherCreditAmounts.get(i).getText() + " cr");
									}
									voucherList.add(hm);
								}
								// A new layout manager and the default animator replace the ones
								// set in onCreate before the adapter is attached.
								RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
								list.setLayoutManager(mLayoutManager);
								list.setItemAnimator(new DefaultItemAnimator());
								adapter = new TransactionArrayAdapter(TransactionActivity.this, voucherList,
										R.layout.ledger_transaction_list_item, from, to);
								list.setAdapter(adapter);
							} catch (Exception e) {
								Log.e("svision", "An error Occured...", e);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							// Only logs the failure, and nothing is saved or shown.
							Log.e("svision", "on failureAn error Occured...");
						}
					});
		} catch (Exception e) {
			// Errors while building the entity or starting the post are only printed.
			e.printStackTrace();
		}
	}
	}
}
