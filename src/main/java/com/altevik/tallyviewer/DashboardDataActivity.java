/*
 * Lists the groups and ledgers under the group named by the "title" extra, each with its closing
 * balance. The data comes from a saved XML file when neither the LAN nor the cloud source is
 * selected, or from an XML export request posted to the chosen server. getDetails refills
 * listItems and groupNames from the parsed Envelop, then installs an adapter that shows group rows
 * in bold italic. Tapping a group row opens another instance of this screen for that group, while
 * tapping a ledger row opens a dialog whose icons lead through selectButton to ledger detail
 * screens. Each successful response is saved under the file name the offline branch reads, and
 * pull-to-refresh reruns getDetails.
 */
package com.altevik.tallyviewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altevik.tallyviewer.adapters.DashboardListAdapter;
import com.altevik.tallyviewer.utility.NetConn;
import com.altevik.tallyviewer.utility.Util;
import com.mivalio.tallyauthenticationlibrary.TallyLoginInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.core.Persister;

public class DashboardDataActivity extends AppCompatActivity
{
	/**
	 * The ListView with the system list id from the inflated layout; both load paths set its
	 * adapter.
	 */
	ListView list;
	private SwipeRefreshLayout mPullToRefreshLayout;
	/**
	 * Row models for the adapter, one map per row keyed by the entries of from. Group rows are
	 * added before ledger rows.
	 */
	ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Names of the group rows, used to tell group rows from ledger rows in the click handler and
	 * in getView.
	 */
	ArrayList<String> groupNames = new ArrayList<String>();
	List<Group> groups;
	List<Ledger> ledgers;
	/**
	 * One client shared by every refresh, so headers added in getDetails go on this instance
	 * rather than on a single request.
	 */
	AsyncHttpClient webClient = new AsyncHttpClient();
	DashboardListAdapter adapter;
	/**
	 * from and to pair map keys with view ids: "title" fills the item title view and "data" fills
	 * the balance view.
	 */
	String[] from = {"title", "data"};
	int[] to = {R.id.dashboard_list_item_title, R.id.dashboard_list_item_data};
	String title;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_ledger_group);
		mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.fragment_ledger_group_layout);
		list=(ListView)findViewById(android.R.id.list);
		mPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0), Util.getLoaderColor(1), Util.getLoaderColor(2), Util.getLoaderColor(3));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Callers must supply a "title" extra, which names the group whose children are listed; it
		// is also used for the cache file name and the request filter.
		title =getIntent().getExtras().getString("title");
		getSupportActionBar().setTitle( title);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id)
			{
				try{
					// A row counts as a group when its title appears in groupNames, so a ledger
					// with the same name as a group is handled as a group.
					if (groupNames.contains(listItems.get(position).get(from[0]))){
					Intent i = new Intent(DashboardDataActivity.this,DashboardDataActivity.class);
					// Group rows sit at the front of listItems in the same order as groupNames,
					// which lets position index groupNames directly.
					i.putExtra("title", groupNames.get(position));
					startActivity(i);}
					else
						showSelection(listItems.get(position).get(from[0]));
				}
				catch(Exception e){
					
				}
			}

		});
		mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A refresh repeats the same load for the same group, going to the cache or the
				// server again according to the current data source.
				getDetails(title);
			}
		});
		getDetails(title);
	}
	/**
	 * Runs only for configuration changes the activity declares it handles itself. It swaps the
	 * contents of the parent of led_rel for a newly inflated copy of the layout.
	 */
	@SuppressLint("InflateParams")
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		try{
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View newView = inflater.inflate(R.layout.fragment_ledger_group, null);
			ViewGroup rootView=(ViewGroup) findViewById(R.id.led_rel).getParent();
			rootView.removeAllViews();
			rootView.addView(newView);
		}
		catch(Exception e){
			
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The up arrow finishes this screen, which returns to the previous one, such as the screen
		// of the parent group.
		if (id==android.R.id.home){
			finish();
			return true;
		}
		switch (id)
		{
		case R.id.action_settings:
			SettingsActivity.open(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Loads the children of groupName, either by parsing the cached XML synchronously or by
	 * posting a request and parsing the reply in a callback. Both paths build rows the same way
	 * and end by setting a new adapter.
	 */
	private void getDetails(final String groupName)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The LAN server URL comes from preferences, with an empty default; the cloud branch
		// replaces it with a fixed server address.
		String address = settings.getString("lan_address", "");
		String request = null;
		Persister serializer;
		Envelop e;
		// Neither LAN (1) nor cloud (0): show the locally saved copy
		if (!Util.isDataSource(Util.DATA_SOURCE_LAN) && !Util.isDataSource(Util.DATA_SOURCE_TALLY_NET))
		{
			serializer = new Persister();
			try
			{
				// Reads the file that the onSuccess callback writes for the same group name, so
				// this shows the last fetched reply.
				String data = Util.readXML(Util.createFileName("dash_gr_", groupName));
				e = serializer.read(Envelop.class, data);
			
			try
			{
				// Both lists are cleared before refilling, so a refresh replaces rows instead of
				// appending duplicates.
				listItems.clear();
				groupNames.clear();
				groups=e.getBody().getData().getCollection().getGroup();
				// The group list may be null when the reply has no group elements; the ledger loop
				// below has no null check, and a null ledger list throws and is logged by the
				// catch that follows it.
				if (groups!=null&&!groups.isEmpty()){
				for (Group g:groups){
					try{
						HashMap<String, String> map = new HashMap<String, String>();
						groupNames.add(g.getName());
						map.put(from[0], g.getName());
						// Negative balances lose the minus sign and are marked debit, and others
						// are marked credit: "-1500.00" becomes "1500.00 dr" and "250.00" becomes
						// "250.00 cr".
						map.put(from[1], g.gettBalClosing().startsWith("-")?g.gettBalClosing().substring(1) + " dr" : g.gettBalClosing() + " cr");
						listItems.add(map);}
					catch(Exception ze){
						Log.d("DashboardData", "An error in group:" + ze);
					}
				}
			}}
			catch(Exception zu){
				Log.d("DashboardData", "An error in groups: " + zu);
			}
			try
			{
				ledgers=e.getBody().getData().getCollection().getLedger();
				for (Ledger led:ledgers){
					try{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(from[0], led.getName());
					map.put(from[1], led.getClosingBalance().startsWith("-")?led.getClosingBalance().substring(1) + " dr" : led.getClosingBalance() + " cr");
					listItems.add(map);
					}
					catch(Exception ze){
						Log.d("DashboardData", "An error in ledger:" + ze);
					}
				}
			}
			catch(Exception zu){
				Log.d("DashboardData", "An error in ledgers: " + zu);
			}
			// The adapter is rebuilt on each load. getView sets the typeface in both branches
			// because recycled row views keep the style of the row they last showed.
			adapter = new DashboardListAdapter(this, listItems,
											   R.layout.dashboard_list_item, from, to)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View view = super.getView(position, convertView, parent);
					TextView text1 = (TextView) view.findViewById(to[0]);
					try{
					if (groupNames.contains(listItems.get(position).get(from[0])))
						text1.setTypeface(null, Typeface.BOLD_ITALIC);
					else
					{
						text1.setTypeface(null, Typeface.NORMAL);
					}}
					catch(Exception e){
						
					}
					return view;
				}
			};
			list.setAdapter(adapter);
		}
		catch(Exception e1)
			{
				Log.d("DashboardData", "An error Occured..." + e1);
			}
			// Offline loading finishes synchronously, so the spinner stops here even when parsing
			// failed.
			mPullToRefreshLayout.setRefreshing(false);
		}
		else {
			
			// With no connection nothing is requested: the spinner stops and the current rows
			// stay.
			if (NetConn.isConnectingToInternet(this)){
			if (Util.isDataSource(Util.DATA_SOURCE_LAN))
			{
				Log.d("DashboardData", "lan" + request);
				// The LAN request defines one collection that joins two sub-collections: groups
				// and ledgers directly under title, each filtered to entries whose ClosingBalance
				// is not empty. The title is escaped so names containing characters such as & do
				// not break the XML.
				request = "<ENVELOPE>"
					+ "<HEADER>"
					+ "<VERSION>1</VERSION>"
					+ "<TALLYREQUEST>Export</TALLYREQUEST>"
					+ "<TYPE>Collection</TYPE>"
					+ "<ID>SCSSDRCollection</ID>"
					+ "</HEADER>"
					+ "<BODY>"
					+ "<DESC>"

					+ "<TDL>"
					+ "<TDLMESSAGE>"
					+ "<COLLECTION NAME='SCSSDRCollection' ISMODIFY='No'>"
					+ "<COLLECTION>SCSSDRCollectionGrp</COLLECTION>"
					+ "<COLLECTION>SCSSDRCollectionLed</COLLECTION>"
					+ "</COLLECTION>"

					+ "<COLLECTION NAME='SCSSDRCollectionGrp' ISMODIFY='No'>"
					+ "<TYPE>GROUP</TYPE>"
					+ "<CHILDOF>'" + escapeXml(title) + "'</CHILDOF>"
					+ "<FETCH>Name, TBalClosing, ClosingBalance</FETCH>"
					+ "<FILTER>SCLedAmtFilter</FILTER>"
					+ "</COLLECTION>"
					
					+ "<COLLECTION NAME='SCSSDRCollectionLed' ISMODIFY='No'>"
					+ "<TYPE>LEDGER</TYPE>"
					+ "<CHILDOF>'" + escapeXml(title) + "'</CHILDOF>"
					+ "<FETCH>Name, TBalClosing, ClosingBalance</FETCH>"
					+ "<FILTER>SCLedAmtFilter</FILTER>"
					+ "</COLLECTION>"

					+ "<SYSTEM TYPE='Formulae' NAME='SCLedAmtFilter' ISMODIFY='No'>"
					+ "NOT $$IsEmpty:$ClosingBalance"
					+ "</SYSTEM>"
					
					+ "</TDLMESSAGE>"
					+ "</TDL>"
					+ "</DESC>"
					+ "</BODY>"
					+ "</ENVELOPE>";
			} 
			else if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET))
			{
				// The cloud request adds the session id, the token and the target company as a
				// static variable. It defines only a LEDGER collection, with Belongsto set to yes,
				// and no group collection.
				request = "<ENVELOPE>"
					+ "<HEADER>"
					+ "<VERSION>1</VERSION>"
					+ "<TALLYREQUEST>Export</TALLYREQUEST>"
					+ "<TYPE>Collection</TYPE>"
					+ "<REQVERSION>1</REQVERSION>"
					+ "<ID>SCSSDRCollection</ID>"
					+ "<SESSIONID>" + TallyLoginInterface.getSessionID() + "</SESSIONID>" 
					+ "<TOKEN>" + Util.getToken() + "</TOKEN>" 
					+ "</HEADER>"
					+ "<BODY>"
					+ "<DESC>"

					+ "<STATICVARIABLES>"
					+ "<SVCURRENTCOMPANY>" + escapeXml(Util.getTargetCompanyName()) + "</SVCURRENTCOMPANY>"
					+ "</STATICVARIABLES>"

					+ "<TDL>"
					+ "<TDLMESSAGE>"
					+ "<COLLECTION NAME='SCSSDRCollection' ISMODIFY='No'>"
					+ "<TYPE>LEDGER</TYPE>"
					+ "<CHILDOF>'" + escapeXml(title) + "'</CHILDOF>"
					+ "<Belongsto>'yes'</Belongsto>"
					+ "<FETCH>Name, TBalClosing, ClosingBalance</FETCH>"
					+ "<FILTER>SCLedAmtFilter</FILTER>"
					+ "</COLLECTION>"

					+ "<SYSTEM TYPE='Formulae' NAME='SCLedAmtFilter' ISMODIFY='No'>"
					+ "NOT $$IsEmpty:$ClosingBalance"
					+ "</SYSTEM>"
					
					+ "</TDLMESSAGE>"
					+ "</TDL>"
					+ "</DESC>"
					+ "</BODY>"
					+ "</ENVELOPE>";
				// Cloud requests go to the fixed application server and ignore the LAN address
				// preference.
				address = Util.TALLY_APPLICATION_SERVER;
				Log.d("DashboardData", address);
			}
			
			try
			{
				// The body is sent as UTF-8 to match the charset in the content type passed to
				// post.
				HttpEntity entity = new StringEntity(request, "UTF-8");
				webClient.addHeader("Accept", "text/xml");
				// The routing headers naming the target URL, company and account, and the 60 *
				// 1000 = 60000 ms timeout, are set only for the cloud source.
				if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET))
				{
					webClient.addHeader("Accept-Encoding", "identity");
					webClient.addHeader("ID", "SCSSDRCollection");
					webClient.addHeader("Url", Util.getTargetUrl());
					webClient.addHeader("SOURCE", "SOURCEAPP");
					webClient.addHeader("TARGET", "TALLY");
					webClient.addHeader("CONTENT-TYPE", "text/xml; charset=utf-8");
					webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
					webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
					webClient.setTimeout(60 * 1000);
				}
				// AsyncHttpClient delivers these callbacks on the thread that made the request,
				// which here is the UI thread, so they can update the list directly.
				webClient.post(this, address, entity, "text/xml; charset=utf-8", new AsyncHttpResponseHandler(){
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] bytes)
						{
						Log.d("DashboardData", Util.cleanXml(new String(bytes)));
						Log.d("DashboardData", "on success");
							
						// The reply is cached before it is parsed, so a reply that fails to parse
						// still replaces the saved copy for this group.
						Util.saveXML(Util.createFileName("dash_gr_", groupName), Util.cleanXml(new String(bytes)));
						Persister serializer = new Persister();
						try
						{
							Envelop e  = serializer.read(Envelop.class, Util.cleanXml(new String(bytes)));
							try
							{
								listItems.clear();
								groupNames.clear();
								groups=e.getBody().getData().getCollection().getGroup();
								if (groups!=null&&!groups.isEmpty()){
								for (Group g:groups){
									try{
										HashMap<String, String> map = new HashMap<String, String>();
										groupNames.add(g.getName());
										map.put(from[0], g.getName());
										// As in the cached path, groups read gettBalClosing and
										// ledgers read getClosingBalance.
										map.put(from[1], g.gettBalClosing().startsWith("-")?g.gettBalClosing().substring(1) + " dr" : g.gettBalClosing() + " cr");
										listItems.add(map);}
									catch(Exception ze){
										Log.d("DashboardData", "An error in group:" + ze);
									}
								}
							}}
							catch(Exception zu){
								Log.d("DashboardData", "An error in groups: " + zu);
							}
							try
							{
								ledgers=e.getBody().getData().getCollection().getLedger();
								for (Ledger led:ledgers){
									try{
									HashMap<String, String> map = new HashMap<String, String>();
									map.put(from[0], led.getName());
									map.put(from[1], led.getClosingBalance().startsWith("-")?led.getClosingBalance().substring(1) + " dr" : led.getClosingBalance() + " cr");
									listItems.add(map);
									}
									catch(Exception ze){
										// This call passes the exception as the throwable argument
										// so its stack trace is logged, unlike the message
										// concatenation used elsewhere.
										Log.d("DashboardData", "An error in ledger:", ze);
									}
								}
							}
							catch(Exception zu){
								Log.d("DashboardData", "An error in ledgers: " + zu);
							}
							adapter = new DashboardListAdapter(DashboardDataActivity.this, listItems,
															   R.layout.dashboard_list_item, from, to)
							{
								@Override
								public View getView(int position, View convertView, ViewGroup parent)
								{
									View view = super.getView(position, convertView, parent);
									TextView text1 = (TextView) view.findViewById(to[0]);
									try{
									if (groupNames.contains(listItems.get(position).get(from[0])))
										text1.setTypeface(null, Typeface.BOLD_ITALIC);
									else
									{
										text1.setTypeface(null, Typeface.NORMAL);
									}}
									catch(Exception e){
										
									}
									return view;
								}
							};
							list.setAdapter(adapter);
						}
						catch(Exception e)
						{
							Log.d("DashboardData", "An error Occured..." + e);
						}
					finally
					{
						// Runs whether parsing succeeds or throws, so the spinner always stops
						// after a reply.
						mPullToRefreshLayout.setRefreshing(false);
					}
				}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
					{
						Log.e("DashboardData", "", throwable);
						Log.d("DashboardData", "on failure");
						// A failed request leaves the current rows in place and only stops the
						// spinner.
						mPullToRefreshLayout.setRefreshing(false);
					}
				});
			}
			catch(Exception ex)
			{
				// Catches errors raised while building the entity or sending the request; it only
				// logs them.
				Log.d("DashboardData", "", ex);
			}
			} else {
				mPullToRefreshLayout.setRefreshing(false);
			}
		}

	}

	// Escapes XML special characters; null stays null
	private static String escapeXml(String text)
	{
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	@SuppressLint("InflateParams")
	private void showSelection(final String ledgerName){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.ledger_selection_menu, null, false);
		View.OnClickListener listener = new View.OnClickListener(){

			@Override
			public void onClick(View v){
				selectButton(ledgerName, v.getId(), "selection");
			}
		};
		ImageView con = (ImageView) view.findViewById(R.id.led_context_contact);
		con.setClickable(true);
		con.setOnClickListener(listener);
		ImageView bill = (ImageView) view.findViewById(R.id.led_context_billwise);
		bill.setClickable(true);
		bill.setOnClickListener(listener);
		ImageView trans = (ImageView) view.findViewById(R.id.led_context_transactions);
		trans.setClickable(true);
		trans.setOnClickListener(listener);
		ImageView purc = (ImageView) view.findViewById(R.id.led_context_purc_orders);
		purc.setClickable(true);
		purc.setOnClickListener(listener);
		ImageView sale = (ImageView) view.findViewById(R.id.led_context_sale_orders);
		sale.setClickable(true);
		sale.setOnClickListener(listener);
		builder.setView(view);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
/**
 * Opens the screen for the tapped icon, passing the ledger name under "ledgerName". Purchase and
 * sale orders share one activity and are told apart by the "type" extra, "purc" or "sale". Ids
 * that match no case are ignored.
 */
private void selectButton(String ledgerName, int buttonId, String source){
		
		switch(buttonId)
		{	
			case R.id.led_context_billwise:
				Intent billwiseIntent = new Intent(this, BillwiseDetails.class);
				billwiseIntent.putExtra("ledgerName", ledgerName);
				startActivity(billwiseIntent);
				break;
				
			case R.id.led_context_contact:
				Intent contactIntent = new Intent(this, ContactDetailsActivity.class);
				contactIntent.putExtra("ledgerName", ledgerName);
				startActivity(contactIntent);
				break;
				
			case R.id.led_context_transactions:
				Intent transactionIntent = new Intent(this, TransactionActivity.class);
				transactionIntent.putExtra("ledgerName", ledgerName);
				startActivity(transactionIntent);
				break;
				
			case R.id.led_context_purc_orders:
				Intent purchaseOrdersIntent = new Intent(this, ViewLedgerwisePoSo.class);
				purchaseOrdersIntent.putExtra("ledgerName", ledgerName);
				purchaseOrdersIntent.putExtra("type", "purc");
				startActivity(purchaseOrdersIntent);
				break;
				
			case R.id.led_context_sale_orders:
				Intent salesOrdersIntent = new Intent(this, ViewLedgerwisePoSo.class);
				salesOrdersIntent.putExtra("ledgerName", ledgerName);
				salesOrdersIntent.putExtra("type", "sale");
				startActivity(salesOrdersIntent);
				break;
			default:
				break;
		}
	}
}
