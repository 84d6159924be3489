/*
 * Loads account group balances plus net and gross profit or loss into a pull-to-refresh list, and
 * opens a detail screen when a group row is tapped. getDetails reads seven display switches from
 * the default preferences. If neither DATA_SOURCE_LAN nor DATA_SOURCE_TALLY_NET is selected, it
 * parses the XML stored under "dash_main". Otherwise it builds an XML export request, with one
 * filter formula per switch, and POSTs it asynchronously. On success it stores the cleaned reply
 * under "dash_main" and parses it the same way. Both parse paths fill the shared listItems and
 * bind it through DashboardListAdapter, using from and to.
 */
package com.altevik.tallyviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class DashboardFragment extends Fragment {
	/**
	 * Spinner and swipe source; getDetails switches it on and most of its exit paths switch it off
	 * again.
	 */
	private SwipeRefreshLayout mPullToRefreshLayout;
	/**
	 * Forwarded as the "source" extra when a row opens DashboardDataActivity.
	 */
	private String source;
	DashboardListAdapter adapter;
	ListView dashboardListView;
	/**
	 * One map per visible row, keyed by from[0] for the label and from[1] for the amount. It is
	 * cleared and refilled on every successful parse, and the click handler indexes it by list
	 * position.
	 */
	ArrayList<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Filled in onAttach from the "settings" preference file. getDetails declares a local variable
	 * with the same name, and that local is the one used as the POST URL.
	 */
	public static String address;
	AsyncHttpClient webClient = new AsyncHttpClient();
	/**
	 * Parallel with to: from[i] is the map key whose value the adapter puts into the view with id
	 * to[i].
	 */
	String[] from = { "title", "data" };
	int[] to = { R.id.dashboard_list_item_title, R.id.dashboard_list_item_data };
	/**
	 * Loaded in onCreateView. Index 5 labels the net profit row and index 6 labels the gross
	 * profit row, so the array needs at least seven entries.
	 */
	String[] titles;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_dashboard,
				container, false);
		mPullToRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.fragment_dashboard);
		dashboardListView = (ListView) rootView
				.findViewById(R.id.dashboard_list_view);
		// Must be loaded before onViewCreated calls getDetails, because the profit rows read
		// titles[5] and titles[6].
		titles = getResources().getStringArray(R.array.dashboard_titles);
		Log.d("ledgerapp", "data ");
		Log.d("ledgerapp", "data   " + Util.isDataSource(Util.DATA_SOURCE_LAN));
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Util supplies the spinner colours by index 0 to 3.
		mPullToRefreshLayout.setColorSchemeColors(
				Util.getLoaderColor(0),
				Util.getLoaderColor(1),
				Util.getLoaderColor(2),
				Util.getLoaderColor(3));
		mPullToRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// A swipe reruns the whole load, including the source check and the
						// preference check.
						getDetails();
					}
				});
		mPullToRefreshLayout.bringToFront();
		// Shows the spinner for the first load, before the user has swiped.
		mPullToRefreshLayout.setRefreshing(true);
		getDetails();
		dashboardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String title = listItems.get(position).get(from[0]);
				Log.d("DevLog", title);
				// The four profit and loss summary rows have no detail screen. Any other title,
				// meaning a group name, opens DashboardDataActivity.
				if(!title.equals(titles[5]) && !title.equals(titles[6]) && !title.equals("Gross Loss") && !title.equals("Nett Loss")) {
					Intent i = new Intent(getActivity(), DashboardDataActivity.class);
					i.putExtra("title", title);
					i.putExtra("source", source);
					startActivity(i);
				}
			}
		});
	}

	/**
	 * Runs before onCreateView. It reads lan_address from the private "settings" file into the
	 * static field.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		address = settings.getString("lan_address", "");
	}

	/**
	 * Chooses between the stored XML and a fresh request, then rebuilds listItems and the adapter.
	 * Each switch defaults to true when it is unset, so with no saved preferences every category
	 * is requested. If every switch is off, nothing loads and only the spinner is stopped.
	 */
	private void getDetails() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		if (settings.getBoolean("view_cash", true)
				|| settings.getBoolean("view_banks", true)
				|| settings.getBoolean("view_sdebtors", true)
				|| settings.getBoolean("view_screditors", true)
				|| settings.getBoolean("view_purc_ac", true)
				|| settings.getBoolean("view_sale_ac", true)
				|| settings.getBoolean("view_profits", true)) {
			// Read from the default preferences and used as the URL for the LAN route. The
			// TALLY_NET branch replaces it before posting.
			String address = settings.getString("lan_address", "");
			// With neither network source selected, the list is rebuilt from the last reply saved
			// by onSuccess.
			if (!Util.isDataSource(Util.DATA_SOURCE_LAN) && !Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
				Serializer serializer = new Persister();
				try {
					Envelop e = serializer.read(Envelop.class, Util.readXML("dash_main"));
					// If the parse fails or any object along this path is null, the outer catch
					// runs and the list keeps its previous rows.
					List<Group> groups = e.getBody().getData().getCollection().getGroup();
					// Clearing before the rebuild stops repeated refreshes from duplicating rows.
					listItems.clear();
					for (Group group : groups) {
						// Each group has its own try, so a group without a name or balance is
						// skipped without losing the rest.
						try {
							HashMap<String, String> map = new HashMap<>();
							map.put(from[0], group.getName());
							// A leading minus is removed and the amount marked " dr"; anything
							// else is marked " cr". For example, "-1500.00" becomes "1500.00 dr"
							// and "2300.00" becomes "2300.00 cr".
							map.put(from[1], group.gettBalClosing().startsWith("-") ? group.gettBalClosing().substring(1) + " dr" : group.gettBalClosing() + " cr");
							listItems.add(map);
						} catch (Exception ignored) {
						}
					}
					try {
						ProfitObject profitObject = e.getBody().getData().getCollection().getProfitObject();
						HashMap<String, String> map = new HashMap<>();
						// For this object a negative balance means profit: "-500.00" gives the row
						// titles[5] with "500.00". A non-negative balance is shown unchanged as
						// "Nett Loss".
						if (profitObject.gettBalClosing().startsWith("-")) {
							// Profit
							map.put(from[0], titles[5]);
							map.put(from[1], profitObject.gettBalClosing().substring(1));
						} else {
							// Losses
							map.put(from[0], "Nett Loss");
							map.put(from[1], profitObject.gettBalClosing());
						}
						listItems.add(map);
					} catch (Exception ignored) {
					}
					try {
						GrossProfitBf grossProfitBf = e.getBody().getData().getCollection().getGrossProfitBf();
						HashMap<String, String> map = new HashMap<>();
						// The sign rule is the opposite of the net row: a non-negative balance is
						// gross profit under titles[6]. "-200.00" becomes "Gross Loss" with
						// "200.00".
						if (!grossProfitBf.gettBalClosing().startsWith("-")) {
							// Profit
							map.put(from[0], titles[6]);
							map.put(from[1], grossProfitBf.gettBalClosing());
						} else {
							// Loss
							map.put(from[0], "Gross Loss");
							map.put(from[1], grossProfitBf.gettBalClosing().substring(1));
						}
						listItems.add(map);
					} catch (Exception ignored) {
					}
					// A new adapter over the same listItems list replaces the old one on every
					// load.
					adapter = new DashboardListAdapter(getActivity(), listItems, R.layout.dashboard_list_item, from, to);
					dashboardListView.setAdapter(adapter);
					mPullToRefreshLayout.setRefreshing(false);
				} catch (Exception e) {
					Log.d("DevLog", "An error...", e);
					mPullToRefreshLayout.setRefreshing(false);
				}
			} else {
				// Without connectivity no request is sent and the spinner stops.
				if (NetConn.isConnectingToInternet(getActivity())) {
					String xml = null;
					if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
						// Requests one composite collection that joins the group collection,
						// GrossProfitBF and ProfitObject. Groups pass SCGroupFilter, which ORs the
						// six category formulas appended below.
						xml = "<ENVELOPE>"
								+ "<HEADER>"
								+ "<VERSION>1</VERSION>"
								+ "<TALLYREQUEST>Export</TALLYREQUEST>"
								+ "<TYPE>Collection</TYPE>" + "<ID>"
								+ "SCDashBoardCollection" + "</ID>"
								+ "</HEADER>"
								+ "<BODY>"
								+ "<DESC>"
								+ "<TDL>"
								+ "<TDLMESSAGE>"
								+ "<COLLECTION NAME='SCDashBoardCollection' ISMODIFY='No'>"
								+ "<COLLECTION>SCDashBoardCollectionGrp</COLLECTION>"
								+ "<COLLECTION>SCDashBoardCollectionGP</COLLECTION>"
								+ "<COLLECTION>SCDashBoardCollectionNP</COLLECTION>"
								+ "</COLLECTION>"
								+ "<COLLECTION NAME='SCDashBoardCollectionGrp' ISMODIFY='No'>"
								+ "<TYPE>Group</TYPE>"
								+ "<FILTER>SCGroupFilter</FILTER>"
								+ "<FETCH>Name, TBalClosing</FETCH>"
								+ "</COLLECTION>"
								+ "<COLLECTION NAME='SCDashBoardCollectionGP' ISMODIFY='No'>"
								+ "<OBJECT>GrossProfitBF</OBJECT>"
								+ "<FETCH>Name, TBalClosing</FETCH>"
								+ "<FILTER>SCGroupFilterProfit</FILTER>"
								+ "</COLLECTION>"
								+ "<COLLECTION NAME='SCDashBoardCollectionNP' ISMODIFY='No'>"
								+ "<OBJECT>ProfitObject</OBJECT>"
								+ "<FETCH>Name, TBalClosing</FETCH>"
								+ "<FILTER>SCGroupFilterProfit</FILTER>"
								+ "</COLLECTION>"
								+ "<SYSTEM TYPE='Formulae' NAME='SCGroupFilter' ISMODIFY='No'>@@SCGroupFilterC or @@SCGroupFilterB or @@SCGroupFilterDR or @@SCGroupFilterCR or @@SCGroupFilterP or @@SCGroupFilterS</SYSTEM>";// Group filter
						// Each switch defines its formula as either a real group test or the
						// constant No. A category that is switched off therefore adds nothing to
						// the OR in SCGroupFilter.
						if (settings.getBoolean("view_cash", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterC' ISMODIFY='No'>$$ISGROUPCASH:$Name</SYSTEM>";// cash
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterC' ISMODIFY='No'>No</SYSTEM>";// cash
						Log.d("DevLog", "Cash: " + settings.getBoolean("view_cash", true));
						if (settings.getBoolean("view_banks", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterB' ISMODIFY='No'>$$ISGROUPBank:$Name or $$ISGROUPBankOD:$Name</SYSTEM>";// banks
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterB' ISMODIFY='No'>No</SYSTEM>";// banks
						if (settings.getBoolean("view_sdebtors", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterDR' ISMODIFY='No'>$$IsGroupSundryDebtors:$Name</SYSTEM>";// sundry debtors
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterDR' ISMODIFY='No'>No</SYSTEM>";// sundry debtors
						if (settings.getBoolean("view_screditors", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterCR' ISMODIFY='No'>$$IsGroupSundryCreditors:$Name</SYSTEM>";// sundry creditors
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterCR' ISMODIFY='No'>No</SYSTEM>";// sundry creditors
						if (settings.getBoolean("view_purc_ac", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterP' ISMODIFY='No'>$$IsGroupPurchase:$Name</SYSTEM>";// purchase(expense)
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterp' ISMODIFY='No'>No</SYSTEM>";// purchase(expense)
						if (settings.getBoolean("view_sale_ac", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterS' ISMODIFY='No'>$$IsGroupSales:$Name</SYSTEM>";// Sales(incomes)
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterS' ISMODIFY='No'>No</SYSTEM>";// Sales(incomes)
						// A single switch gates both the gross and the net profit collections,
						// because both filter on SCGroupFilterProfit.
						if (settings.getBoolean("view_profits", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterProfit' ISMODIFY='No'>Yes</SYSTEM>";// Profit
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterProfit' ISMODIFY='No'>No</SYSTEM>";// Profit
						xml += "</TDLMESSAGE>"
								+ "</TDL>"
								+ "</DESC>"
								+ "</BODY>"
								+ "</ENVELOPE>";
					} else if(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
						// The same request as the LAN route, plus a session id and token in the
						// header, a STATICVARIABLES block naming the target company, and
						// ClosingBalance in the group fetch.
						xml = "<ENVELOPE>"
								+ "<HEADER>"
								+ "<VERSION>1</VERSION>"
								+ "<TALLYREQUEST>Export</TALLYREQUEST>"
								+ "<TYPE>Collection</TYPE>" + "<ID>"
								+ "SCDashBoardCollection" + "</ID>"
								+ "<SESSIONID>" + TallyLoginInterface.getSessionID() + "</SESSIONID>" + "<TOKEN>" + Util.getToken() + "</TOKEN>"
								+ "</HEADER>"
								+ "<BODY>"
								+ "<DESC>"
								// the company name is escaped so characters such as '&' keep the request well-formed
								+ "<STATICVARIABLES><SVCURRENTCOMPANY>" + (Util.getTargetCompanyName() == null ? null : TextUtils.htmlEncode(Util.getTargetCompanyName())) + "</SVCURRENTCOMPANY></STATICVARIABLES>"
								+ "<TDL>"
								+ "<TDLMESSAGE>"
								+ "<COLLECTION NAME='SCDashBoardCollection' ISMODIFY='No'>"
								+ "<COLLECTION>SCDashBoardCollectionGrp</COLLECTION>"
								+ "<COLLECTION>SCDashBoardCollectionGP</COLLECTION>"
								+ "<COLLECTION>SCDashBoardCollectionNP</COLLECTION>"
								+ "</COLLECTION>"
								+ "<COLLECTION NAME='SCDashBoardCollectionGrp' ISMODIFY='No'>"
								+ "<TYPE>Group</TYPE>"
								+ "<FILTER>SCGroupFilter</FILTER>"
								+ "<FETCH>Name, TBalClosing, ClosingBalance</FETCH>"
								+ "</COLLECTION>"
								+ "<COLLECTION NAME='SCDashBoardCollectionGP' ISMODIFY='No'>"
								+ "<OBJECT>GrossProfitBF</OBJECT>"
								+ "<FETCH>Name, TBalClosing</FETCH>"
								+ "<FILTER>SCGroupFilterProfit</FILTER>"
								+ "</COLLECTION>"
								+ "<COLLECTION NAME='SCDashBoardCollectionNP' ISMODIFY='No'>"
								+ "<OBJECT>ProfitObject</OBJECT>"
								+ "<FETCH>Name, TBalClosing</FETCH>"
								+ "<FILTER>SCGroupFilterProfit</FILTER>"
								+ "</COLLECTION>"
								+ "<SYSTEM TYPE='Formulae' NAME='SCGroupFilter' ISMODIFY='No'>@@SCGroupFilterC or @@SCGroupFilterB or @@SCGroupFilterDR or @@SCGroupFilterCR or @@SCGroupFilterP or @@SCGroupFilterS</SYSTEM>";// Group filter
						// The category switches build the same formulas as in the LAN request.
						if (settings.getBoolean("view_cash", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterC' ISMODIFY='No'>$$ISGROUPCASH:$Name</SYSTEM>";// cash
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterC' ISMODIFY='No'>No</SYSTEM>";// cash
						Log.d("DevLog", "Cash: " + settings.getBoolean("view_cash", true));
						if (settings.getBoolean("view_banks", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterB' ISMODIFY='No'>$$ISGROUPBank:$Name or $$ISGROUPBankOD:$Name</SYSTEM>";// banks
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterB' ISMODIFY='No'>No</SYSTEM>";// banks
						if (settings.getBoolean("view_sdebtors", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterDR' ISMODIFY='No'>$$IsGroupSundryDebtors:$Name</SYSTEM>";// sundry debtors
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterDR' ISMODIFY='No'>No</SYSTEM>";// sundry debtors
						if (settings.getBoolean("view_screditors", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterCR' ISMODIFY='No'>$$IsGroupSundryCreditors:$Name</SYSTEM>";// sundry creditors
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterCR' ISMODIFY='No'>No</SYSTEM>";// sundry creditors
						if (settings.getBoolean("view_purc_ac", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterP' ISMODIFY='No'>$$IsGroupPurchase:$Name</SYSTEM>";// purchase(expense)
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterp' ISMODIFY='No'>No</SYSTEM>";// purchase(expense)
						if (settings.getBoolean("view_sale_ac", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterS' ISMODIFY='No'>$$IsGroupSales:$Name</SYSTEM>";// Sales(incomes)
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterS' ISMODIFY='No'>No</SYSTEM>";// Sales(incomes)
						if (settings.getBoolean("view_profits", true))
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterProfit' ISMODIFY='No'>Yes</SYSTEM>";// Profit
						else
							xml += "<SYSTEM TYPE='Formulae' NAME='SCGroupFilterProfit' ISMODIFY='No'>No</SYSTEM>";// Profit
						xml += "</TDLMESSAGE>"
								+ "</TDL>"
								+ "</DESC>"
								+ "</BODY>"
								+ "</ENVELOPE>";
						// Remote requests go to the application server constant, not to the LAN
						// address.
						address = Util.TALLY_APPLICATION_SERVER;
					}
					// the remote request carries the session id and token, so it is not logged
					if (!Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
						Log.d("DevLog", xml);
					}
					Log.d("DevLog", address);
					HttpEntity entity;
					try {
						// The XML is sent as UTF-8. Any exception in this try is swallowed, so no
						// request is made.
						entity = new StringEntity(xml, "UTF-8");
						webClient.addHeader("Accept", "text/xml");
						// Routing headers the remote server needs: target URL, company name and
						// account id. The timeout is set to 60000 ms, which is 60 seconds.
						if(Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
							webClient.addHeader("Accept-Encoding", "identity");
							webClient.addHeader("ID", "SCDashBoardCollection");
							webClient.addHeader("Url", Util.getTargetUrl());
							webClient.addHeader("SOURCE", "LEDGERAPP");
							webClient.addHeader("TARGET", "TALLY");
							webClient.addHeader("CONTENT-TYPE", "text/xml;charset=utf-8");
							webClient.addHeader("TARGETCOMPANYNAME", Util.getTargetCompanyName());
							webClient.addHeader("TARGETACCOUNTINTERNALID", Util.getTargetAccountId());
							webClient.setTimeout(60000);
						}
						// Switched on again here because a swipe-triggered refresh also reaches
						// this point.
						mPullToRefreshLayout.setRefreshing(true);
						webClient.post(getActivity(),
								address, entity,
								"text/xml;charset=UTF-8",
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											byte[] responseBody) {
										// The reply is stored before it is parsed, so the offline
										// path later shows this reply even if the parse below
										// fails.
										Util.saveXML("dash_main", Util.cleanXml(new String(responseBody)));
										Serializer serializer = new Persister();
										try {
											// Parses the reply the same way as the offline path,
											// with the same per-row rules.
											Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
											List<Group> groups = e.getBody().getData().getCollection().getGroup();
											listItems.clear();
											for (Group group : groups) {
												try {
													HashMap<String, String> map = new HashMap<>();
													map.put(from[0], group.getName());
													map.put(from[1], group.gettBalClosing().startsWith("-") ? group.gettBalClosing().substring(1) + " dr" : group.gettBalClosing() + " cr");
													listItems.add(map);
												} catch (Exception ignored) {
												}
											}
											try {
												ProfitObject profitObject = e.getBody().getData().getCollection().getProfitObject();
												HashMap<String, String> map = new HashMap<>();
												if (profitObject.gettBalClosing().startsWith("-")) {
													// Profit
													map.put(from[0], titles[5]);
													map.put(from[1], profitObject.gettBalClosing().substring(1));
												} else {
													// Losses
													map.put(from[0], "Nett Loss");
													map.put(from[1], profitObject.gettBalClosing());
												}
												listItems.add(map);
											} catch (Exception ignored) {
											}
											try {
												GrossProfitBf grossProfitBf = e.getBody().getData().getCollection().getGrossProfitBf();
												HashMap<String, String> map = new HashMap<>();
												if (!grossProfitBf.gettBalClosing().startsWith("-")) {
													// Profit
													map.put(from[0], titles[6]);
													map.put(from[1], grossProfitBf.gettBalClosing());
												} else {
													// Loss
													map.put(from[0], "Gross Loss");
													map.put(from[1], grossProfitBf.gettBalClosing().substring(1));
												}
												listItems.add(map);
											} catch (Exception ignored) {
											}
											adapter = new DashboardListAdapter(getActivity(), listItems, R.layout.dashboard_list_item, from, to);
											dashboardListView.setAdapter(adapter);
											Log.d("DevLog", new String(responseBody));
										} catch (Exception e) {
											// A parse failure keeps the rows already shown.
											Log.d("DevLog", "An error Occured..." + e);
											Log.d("DevLog", new String(responseBody));
										} finally {
											try {
												// The spinner is stopped inside a try so that an
												// exception from the layout cannot escape the
												// callback.
												mPullToRefreshLayout.setRefreshing(false);
											} catch (Exception ignored) {}
										}
									}

									@Override
									public void onFailure(int statusCode,
											Header[] headers,
											byte[] responseBody, Throwable error) {
										// A failed request writes nothing to the store and leaves
										// the list as it was.
										try {
											mPullToRefreshLayout.setRefreshing(false);
										} catch (Exception ignored) {}
									}
								});
					} catch (Exception ignored) {
					}
				} else {
					mPullToRefreshLayout.setRefreshing(false);
				}
			}
		} else {
			// Every display switch is off, so there is nothing to request.
			mPullToRefreshLayout.setRefreshing(false);
		}
	}
}
