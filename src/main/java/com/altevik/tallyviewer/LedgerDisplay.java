/*
 * Lists the ledgers fetched from the configured server in a pull-to-refresh list, with a search
 * box in the action bar. getLedgers posts an XML request for the current date and turns each
 * parsed ledger into a string map. The maps go into ledgerDisplayList, and searchLedgers starts as
 * a copy of it. Typing in the search box rebuilds searchLedgers from ledgerDisplayList by name and
 * notifies the adapter, which was built over both lists. The floating button asks the host
 * activity to create a ledger through the CreateLedger interface.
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
import com.altevik.tallyviewer.adapters.LedgerDisplayAdapter;
import com.altevik.tallyviewer.utility.Util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LedgerDisplay extends Fragment {

    // Global variables
    EditText editsearch;
    RecyclerView allLedgerDisplayList;
    LedgerDisplayAdapter adapter;
    FloatingActionButton fabCreateLedger;
    /**
     * Holds the full result of the last successful fetch; filter reads from it and never changes
     * it.
     */
    ArrayList<HashMap<String, String>> ledgerDisplayList = new ArrayList<HashMap<String, String>>();
    /**
     * Holds a filtered view of the same map objects; filter clears and refills it in place, so the
     * adapter built over this list object sees the change.
     */
    ArrayList<HashMap<String, String>> searchLedgers = new ArrayList<HashMap<String, String>>();

    /**
     * Set on each getLedgers call; stays null when the data source is neither checked type.
     */
    String addressURL = null;
    private SwipeRefreshLayout mPullToRefreshLayout;

    // On Create
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the search item gets added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ledger_display, container, false);
        // initializing SwipeRefreshLayout
        mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_ledger_layout);
        // getting values from UI
        allLedgerDisplayList = (RecyclerView) rootView.findViewById(R.id.recyclerview_all_ledgers);
        fabCreateLedger = (FloatingActionButton) rootView.findViewById(R.id.fab_create_ledger);
        allLedgerDisplayList.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        allLedgerDisplayList.setLayoutManager(llm);
        mPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(0), Util.getLoaderColor(1), Util.getLoaderColor(2), Util.getLoaderColor(3));
        // The first load starts here; later loads come only from pull-to-refresh.
        getLedgers();
        fabCreateLedger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens if the host activity does not implement CreateLedger.
                if (getActivity() instanceof CreateLedger) {
                    ((CreateLedger) getActivity()).createLedger("Create");
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity().setTitle("Ledger");
    }

    // initializing SwipeRefreshLayout
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying first empties the visible list while the new fetch runs;
                // the success handler clears both lists again before filling them.
                ledgerDisplayList.clear();
                searchLedgers.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
                getLedgers();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    // Action bar menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ledger_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuSearch = menu.findItem(R.id.ledger_menu_search);
        // The search view's own text field is looked up by id so the text watcher can be attached
        // to it directly.
        editsearch = (EditText) MenuItemCompat.getActionView(menuSearch).findViewById(R.id.search_src_text);
        editsearch.setHint(R.string.ledger_search_hint);
        editsearch.addTextChangedListener(textWatcher);
        MenuItemCompat.setOnActionExpandListener(menuSearch, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text fires the watcher, which calls filter with an empty string and
                // restores the full list.
                editsearch.setText("");
                editsearch.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard, which hides it if expanding the search showed it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                // Returning true lets the item collapse; the expand listener below likewise
                // returns true to let it expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                editsearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return true;
            }
        });
    }

    // Getting all ledgers from Tally
    private void getLedgers() {
        // Checks if data source is Cloud or On-Premise
        if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
            addressURL = Util.TALLY_APPLICATION_SERVER;
        } else if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            addressURL = prefs.getString("lan_address", "");
        }
        // The request carries the date from getDateForTally; only a success reply is parsed.
        Util.getAsyncClient("FilteredLedgers").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchLedger(Util.getDateForTally()), "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                // Called when response HTTP status is "200 OK"
                Serializer serializer = new Persister();
                try {
                    // Clearing previous values if they exist
                    ledgerDisplayList.clear();
                    searchLedgers.clear();
                    // Process Envelop
                    Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                    // Getting all children
                    List<Ledger> ledgers = e.getBody().getData().getCollection().getLedger();
                    // Loops through all children
                    for (Ledger ledger : ledgers) {
                        // Each field is read in its own try, so a failing getter gives "" for that
                        // key without dropping the ledger. A getter that returns null stores null,
                        // not "". For example, a ledger with one address line throws on get(1) and
                        // gets address2 "".
                        HashMap<String, String> map = new HashMap<String, String>();
                        try {
                            map.put("name", ledger.getName());
                        } catch (Exception ee) {
                            map.put("name", "");
                        }
                        try {
                            map.put("email", ledger.getEmail());
                        } catch (Exception ee) {
                            map.put("email", "");
                        }
                        try {
                            map.put("address1", ledger.getAddressList().get(0));
                        } catch (Exception ee) {
                            map.put("address1", "");
                        }
                        try {
                            map.put("address2", ledger.getAddressList().get(1));
                        } catch (Exception ee) {
                            map.put("address2", "");
                        }
                        try {
                            map.put("group", ledger.getParent());
                        } catch (Exception ee) {
                            map.put("group", "");
                        }
                        try {
                            map.put("state", ledger.getStateName());
                        } catch (Exception ee) {
                            map.put("state", "");
                        }
                        try {
                            map.put("pincode", ledger.getPinCode());
                        } catch (Exception ee) {
                            map.put("pincode", "");
                        }
                        try {
                            map.put("contact", ledger.getLedgerContact());
                        } catch (Exception ee) {
                            map.put("contact", "");
                        }
                        try {
                            map.put("phone", ledger.getLedgerPhone());
                        } catch (Exception ee) {
                            map.put("phone", "");
                        }
                        try {
                            map.put("mobile", ledger.getLedgerMobile());
                        } catch (Exception ee) {
                            map.put("mobile", "");
                        }
                        try {
                            map.put("openingBalance", ledger.getOpeningBalance());
                        } catch (Exception ee) {
                            map.put("openingBalance", "");
                        }
                        try {
                            map.put("closingBalance", ledger.getClosingBalance());
                        } catch (Exception ee) {
                            map.put("closingBalance", "");
                        }
                        ledgerDisplayList.add(map);
                    }
                    // searchLedgers starts as the full list and holds the same map objects.
                    searchLedgers.addAll(ledgerDisplayList);
                    // A new adapter is made on each successful load, replacing any earlier one.
                    adapter = new LedgerDisplayAdapter(getActivity(), ledgerDisplayList, searchLedgers);
                    allLedgerDisplayList.setAdapter(adapter);
                } catch (Exception ee) {
                    // If parsing fails, both lists stay empty because they were cleared above.
                    Log.d("LedgerLog", "An error Occured...", ee);
                } finally {
                    try {
                        // The spinner is stopped in finally, so it also stops after a parse
                        // failure; any exception from this call is ignored.
                        mPullToRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    Log.e("LedgerLog", "", error);
                    // On failure the lists keep whatever they held before.
                    mPullToRefreshLayout.setRefreshing(false);
                } catch (Exception e) {
                }
            }
        });
    }

    // Filters ledgers
    public void filter(String charText) {
        // Matching is a case-insensitive substring test on the name: "cash" keeps "Petty Cash" and
        // "Cash-in-Hand" but drops "Sales".
        charText = charText.toLowerCase(Locale.getDefault());
        searchLedgers.clear();
        if (charText.length() == 0) {
            // An empty query copies every ledger back, which is how collapsing the search restores
            // the list.
            searchLedgers.addAll(ledgerDisplayList);
        } else {
            for (HashMap<String, String> ledMap : ledgerDisplayList) {
                // A null name throws here, and the exception reaches the watcher's catch.
                if (ledMap.get("name").toLowerCase(Locale.getDefault()).contains(charText)) {
                    searchLedgers.add(ledMap);
                }
            }
        }
        // Before the first successful load adapter is null, so this throws, and the watcher's
        // catch swallows that.
        adapter.notifyDataSetChanged();
    }

    // User input | helps in filtering
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The text is read from the field rather than from editable; filter lowercases it
            // again.
            String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
            try {
                filter(text);
            } catch (Exception e) {

            }
        }
    };

    // Interface for communication with activity
    public interface CreateLedger {
        /**
         * Implemented by the host activity; the fragment calls it with "Create" from the floating
         * button.
         */
        void createLedger(String text);
    }

}
