/*
 * Fetches the stock item list from the configured data source and shows it in a RecyclerView that
 * supports pull-to-refresh and a search box in the options menu. getStockItem posts an XML
 * request, turns each returned StockItem into a string map in stockItemDisplayList, copies those
 * maps into searchStockItem and builds a new adapter over that second list. The search watcher and
 * filter rebuild searchStockItem in place from stockItemDisplayList and notify the adapter, so
 * filtering only works once a first load has set the adapter. A refresh clears both lists and runs
 * getStockItem again.
 */
package com.altevik.tallyviewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altevik.tallyviewer.adapters.StockItemDisplayAdapter;
import com.altevik.tallyviewer.utility.Util;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * A simple {@link Fragment} subclass.
 */
public class StockItemDisplay extends Fragment
{


    /**
     * A host activity that implements this receives createStockItem("Create") when the floating
     * button is tapped; if the activity does not implement it, the tap does nothing.
     */
    public interface CreateStockItem
    {
        public void createStockItem(String action);
    }

    RecyclerView allStockItemDisplayList;

    StockItemDisplayAdapter adapter;
    private SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Full result of the last load; filter always reads from this list and never changes it.
     */
    ArrayList<HashMap<String, String>> stockItemDisplayList = new ArrayList<>();
    /**
     * The list the adapter holds, so filter refills it in place and calls notifyDataSetChanged
     * instead of building a new adapter.
     */
    ArrayList<HashMap<String, String>> searchStockItem = new ArrayList<>();
    EditText editsearch;
    FloatingActionButton fabCreateStockItem;
    /**
     * Set by getStockItem; if neither data source check matches, it keeps its earlier value, which
     * is null on the first load.
     */
    String addressURL = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment receives onCreateOptionsMenu, where the search field is found and
        // its watcher is attached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.ledger_display, container, false);
        mPullToRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.fragment_ledger_layout);
        allStockItemDisplayList = (RecyclerView) rootView.findViewById(R.id.recyclerview_all_ledgers);
        fabCreateStockItem=(FloatingActionButton)rootView.findViewById(R.id.fab_create_ledger) ;

        allStockItemDisplayList.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        allStockItemDisplayList.setLayoutManager(llm);
        // The spinner cycles through the four loader colours at indices 0 to 3.
        mPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0), Util.getLoaderColor(1), Util.getLoaderColor(2), Util.getLoaderColor(3));

        // The first load starts while the view is still being built; the refresh listener is
        // attached later in onViewCreated.
        getStockItem();
        fabCreateStockItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (getActivity() instanceof CreateStockItem)
                {
                    ((CreateStockItem) getActivity()).createStockItem("Create");
                }
            }
        });
        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The title is set when the fragment attaches, before its view exists.
        getActivity().setTitle("Stock Item");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Both lists are emptied so the old rows are gone before the new response arrives;
                // onSuccess clears them again before refilling.
                stockItemDisplayList.clear();
                searchStockItem.clear();
                getStockItem();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ledger_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuSearch = menu.findItem(R.id.ledger_menu_search);
        // The search menu item's action view holds an EditText with id search_src_text, and that
        // field drives textWatcher.
        editsearch = (EditText) MenuItemCompat.getActionView(menuSearch).findViewById(R.id.search_src_text);
        editsearch.setHint(R.string.ledger_search_hint);
        editsearch.addTextChangedListener(textWatcher);
        MenuItemCompat.setOnActionExpandListener(menuSearch, new MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // Clearing the text fires textWatcher, which runs filter("") and restores the full
                // list.
                editsearch.setText("");
                editsearch.clearFocus();

                // Toggle keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput switches the keyboard's state, so this call hides the keyboard
                // that the expand handler showed.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                editsearch.requestFocus();

                // Toggle keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                return true;
            }
        });

    }

    private void getStockItem()
    {
        // A Tally.NET source uses the fixed server address, while a LAN source reads "lan_address"
        // from the default preferences and falls back to an empty string.
        if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET))
        {
            addressURL = Util.TALLY_APPLICATION_SERVER;
        }
        else if (Util.isDataSource(Util.DATA_SOURCE_LAN))
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            addressURL = sharedPref.getString("lan_address", "");
        }
        // The request body comes from TallyXMLS.fetchStockItem for the date returned by
        // Util.getDateForTally, and it is sent as UTF-8 XML.
        Util.getAsyncClient("FilteredItem").post(getActivity(),addressURL,new StringEntity(TallyXMLS.fetchStockItem(Util.getDateForTally()),"UTF-8"),"text/xml;charset=UTF-8",new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                Serializer serializer = new Persister();

                try {
                    // The response is cleaned with Util.cleanXml and then read as Body, Data,
                    // Collection and stock items; a null anywhere on that path throws and ends in
                    // the catch below.
                    Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                    List<StockItem> stockItems = e.getBody().getData().getCollection().getStockItems();
                    // The fragment outlives its view, so a reload replaces the rows kept from before.
                    stockItemDisplayList.clear();
                    searchStockItem.clear();

                    for (StockItem stockItem : stockItems) {
                        HashMap<String, String> map = new HashMap<>();
                        // Each getter is wrapped on its own, so one that throws stores "" for that
                        // key only, while a getter that returns null stores null; filter checks
                        // for that null name.
                        try {
                            map.put("stockItemName", stockItem.getName());
                        } catch (Exception ex) {
                            map.put("stockItemName", "");
                        }
                        try {
                            map.put("closingBalance", stockItem.getClosingBalance());
                        } catch (Exception ex) {
                            map.put("closingBalance", "");
                        }
                        try {
                            map.put("baseunit", stockItem.getBaseunits());
                        } catch (Exception ex) {
                            map.put("baseunit", "");
                        }
                        try {
                            map.put("category", stockItem.getCategory());
                        } catch (Exception ex) {
                            map.put("category", "");
                        }
                        try {
                            map.put("group", stockItem.getParent());
                        } catch (Exception ex) {
                            map.put("group", "");
                        }

                        stockItemDisplayList.add(map);
                    }
                    // Right after a load the displayed list holds all items, before any search is
                    // applied.
                    searchStockItem.addAll(stockItemDisplayList);
                    adapter = new StockItemDisplayAdapter(getActivity(), searchStockItem);
                    allStockItemDisplayList.setAdapter(adapter);

                } catch (Exception e) {
                    // A parse error is only logged, and both lists stay empty from the clear
                    // above.
                    Log.d("Larry", "An error Occured...", e);
                } finally {
                    // editsearch is null until the options menu has been created, so the exception
                    // from setText is swallowed; otherwise setText("") reruns filter with an empty
                    // query.
                    try {
                        mPullToRefreshLayout.setRefreshing(false);
                        editsearch.setText("");
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    Log.e("Larry", "", error);
                    // A failed request only stops the spinner, and the lists keep whatever they
                    // held.
                    mPullToRefreshLayout.setRefreshing(false);
                } catch (Exception ignored) {
                }


            }
        });


    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The field text is lower-cased in the default locale before filtering; filter
            // lower-cases it again, which gives the same result.
            String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
            try {
                // If no load has set the adapter yet, filter throws at notifyDataSetChanged, and
                // the exception is swallowed here.
                filter(text);
            } catch (Exception ignored) {
            }
        }
    };

    // Filter stock items by name
    public void filter(String charText) {
        // Matching is a case-insensitive substring test on the name. For example, with "Steel
        // Rod", "rod clamp" and "Nut", the query "ROD" becomes "rod" and keeps the first two.
        charText = charText.toLowerCase(Locale.getDefault());

        searchStockItem.clear();
        // An empty query shows every loaded item.
        if (charText.length() == 0) {
            searchStockItem.addAll(stockItemDisplayList);
        } else {
            for (HashMap<String, String> ledMap : stockItemDisplayList) {
                if (ledMap.get("stockItemName") != null && ledMap.get("stockItemName").toLowerCase(Locale.getDefault()).contains(charText)) {
                    searchStockItem.add(ledMap);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
