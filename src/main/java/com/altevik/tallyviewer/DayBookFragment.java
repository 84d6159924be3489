/*
 * Shows one day's vouchers from a Tally server in a RecyclerView, fetched as XML over HTTP. The
 * list is rebuilt on first view, on pull-to-refresh and on a date change; each path clears four
 * parallel lists and calls fetchDayBookData. That method picks the server address from the data
 * source setting and starts an AsyncTask that posts four voucher-type queries, which refill the
 * name lists given to newInstance. It also posts the day book query itself. Each voucher in that
 * reply becomes one row map plus three detail lists appended at the same index, and all four lists
 * are handed to a new DayBookAdapter.
 */
package com.altevik.tallyviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altevik.tallyviewer.adapters.CustomLinearLayoutManager;
import com.altevik.tallyviewer.adapters.DayBookAdapter;
import com.altevik.tallyviewer.utility.Util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class DayBookFragment extends Fragment implements Util.DateCallback {
    RecyclerView dayBookView;
    /**
     * One map per shown voucher, keyed masterId, voucherType, partyName, VoucherNumber,
     * creditAmount, debitAmount, date, narration, godownName and, when present, accountName. The
     * three lists below hold that voucher's detail rows at the same index, and any of those slots
     * may be null.
     */
    ArrayList<HashMap<String, String>> dayBookList = new ArrayList<>();
    /**
     * Built from each voucher's getAllLedgerEntries, with one map per entry holding amount and
     * ledger; the slot is null when the voucher has none of those entries.
     */
    ArrayList<ArrayList<HashMap<String, String>>> ledgerEntriesListItem = new ArrayList<>();
    /**
     * Per voucher, one map per inventory entry with particularName, rate, discount, amount,
     * quantity and, if any allocation exists, salesLedger.
     */
    ArrayList<ArrayList<HashMap<String, String>>> inventoryEntriesListItem = new ArrayList<>();
    /**
     * Per voucher, built from getLedgerEntries rather than getAllLedgerEntries, holding either
     * partyName and amount or otherLedgerName and otherVatAmount.
     */
    ArrayList<ArrayList<HashMap<String, String>>> ledgerListEntriesListItem = new ArrayList<>();
    /**
     * Null until a data source branch in fetchDayBookData sets it; if neither source matches, the
     * previous value is posted to again.
     */
    String addressURL = null;
    private SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * The reply handlers call clear and add on these lists, so they must be set, as newInstance
     * does.
     */
    ArrayList<String> receiptTypesNames, paymentTypesNames, salesTypesNames, salesOrderTypesNames;

    /**
     * Keeps the caller's four list objects themselves, not copies, so the refills done by the type
     * replies change the lists the caller holds. setRetainInstance keeps this instance, with its
     * fetched rows, when the activity is re-created.
     */
    public static DayBookFragment newInstance(ArrayList<String> receiptTypesNames, ArrayList<String> paymentTypesNames, ArrayList<String> salesTypesNames, ArrayList<String> salesOrderTypesNames) {
        DayBookFragment frag = new DayBookFragment();
        frag.setRetainInstance(true);
        frag.receiptTypesNames = receiptTypesNames;
        frag.paymentTypesNames = paymentTypesNames;
        frag.salesTypesNames = salesTypesNames;
        frag.salesOrderTypesNames = salesOrderTypesNames;
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.day_book_layout, container, false);
        dayBookView = (RecyclerView) view.findViewById(R.id.day_book_view);
        mPullToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh);
        RecyclerView.LayoutManager layoutManager = new CustomLinearLayoutManager(getActivity());
        dayBookView.setLayoutManager(layoutManager);
        // A retained fragment's new view fetches again, so the rows it kept are dropped first.
        dayBookList.clear();
        ledgerEntriesListItem.clear();
        inventoryEntriesListItem.clear();
        ledgerListEntriesListItem.clear();
        fetchDayBookData();
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dayBookList.clear();
                ledgerEntriesListItem.clear();
                inventoryEntriesListItem.clear();
                ledgerListEntriesListItem.clear();
                // Any existing adapter is notified right after the clear and before the new
                // request is posted; before the first successful reply there is no adapter, hence
                // the null check.
                if (dayBookView.getAdapter() != null) dayBookView.getAdapter().notifyDataSetChanged();
                fetchDayBookData();
            }
        });
        mPullToRefreshLayout.setColorSchemeColors(Util.getLoaderColor(1), Util.getLoaderColor(0), Util.getLoaderColor(2), Util.getLoaderColor(3));
        return view;
    }

    public void fetchDayBookData() {
        try {
            // Tally.NET posts to the fixed application server address, while LAN mode reads the
            // lan_address preference, which defaults to an empty string.
            if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                addressURL = Util.TALLY_APPLICATION_SERVER;
            } else if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
                addressURL = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lan_address", "");
            }
            Util.showProgressDialog(getContext(), "wait for while", "please wait...\nfetching data book data from tally.", true);
            // The type queries run inside this task, but the day book request below is posted as
            // soon as execute() returns. The two requests therefore do not wait on each other, and
            // their replies can arrive in either order.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Each reply replaces the type names that an earlier fetch added.
                    Util.getClient("SCReceiptVT").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchReceiptTypes(), "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();
                            try {
                                // The reply text goes through Util.cleanXml before Simple XML
                                // reads it into Envelop. A read failure jumps to the catch before
                                // clear runs, so the previous names stay in the list.
                                Envelop data = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                List<VoucherType> voucherTypes = data.getBody().getData().getCollection().getVoucherType();
                                // The list is emptied only after the envelope and its voucher type
                                // list have been read. A reply with an empty collection therefore
                                // leaves no receipt type names.
                                receiptTypesNames.clear();
                                for (VoucherType i : voucherTypes) {
                                    receiptTypesNames.add(i.getVoucherType());
                                }
                            } catch (Exception e) {
                                Log.e("Dana", "error", e);
                                return;
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("Dana", "error", error);
                        }
                    });
                    Util.getClient("SCReceiptVT").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchPaymentTypes(), "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();
                            try {
                                Envelop data = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                List<VoucherType> voucherTypes = data.getBody().getData().getCollection().getVoucherType();
                                paymentTypesNames.clear();
                                for (VoucherType i : voucherTypes) {
                                    paymentTypesNames.add(i.getVoucherType());
                                }
                            } catch (Exception e) {
                                Log.e("Dana", "error", e);
                                // Unlike the other three type handlers, a failure here appends one
                                // empty name to the payment list.
                                paymentTypesNames.add("");
                                return;
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("Dana", "error", error);
                        }
                    });
                    Util.getClient("SCReceiptVT").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchSalesTypes(), "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();
                            try {
                                Envelop data = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                List<VoucherType> voucherTypes = data.getBody().getData().getCollection().getVoucherType();
                                salesTypesNames.clear();
                                for (VoucherType i : voucherTypes) {
                                    salesTypesNames.add(i.getVoucherType());
                                }
                            } catch (Exception e) {
                                Log.e("Dana", "error", e);
                                return;
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("Dana", "error", error);
                        }
                    });

                    // Sales order types are queried with fetchSoTypes and refill
                    // salesOrderTypesNames in the same way as the three queries above.
                    Util.getClient("SCReceiptVT").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchSoTypes(), "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();
                            try {
                                Envelop data = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                List<VoucherType> voucherTypes = data.getBody().getData().getCollection().getVoucherType();
                                salesOrderTypesNames.clear();
                                for (VoucherType i : voucherTypes) {
                                    salesOrderTypesNames.add(i.getVoucherType());
                                }
                            } catch (Exception e) {
                                Log.e("Dana", "error", e);
                                return;
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("Dana", "error", error);
                        }
                    });
                    // The dialog is hidden once the four type posts have returned, not when the
                    // day book reply arrives.
                    Util.hideProgressDialog();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            }.execute();
            // Requests the day book for the date picked with Util.getDatePicker.
            Util.getAsyncClient("DayBook").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchDayBook(Util.getDateForTally()), "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                    try {
                        Serializer serializer = new Persister();
                        String response = new String(responseBody);
                        // The whole reply body is logged at debug level before parsing.
                        Log.d("appviewer", "response  " + response);
                        Envelop data = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));

                        // Only tally messages that carry a voucher produce a row; others add
                        // nothing to any of the four lists.
                        List<TallyMessage> tallyMessageList = data.getBody().getData().getTallyMessage();
                        Voucher voucher;
                        for (TallyMessage i : tallyMessageList) {
                            List<LedgerEntries> ledgerEntry;
                            List<AllInventoryEntriesList> inventoryEntry;
                            List<AllLedgerEntries> allLedgerEntries;
                            // These start null and are added as they stand, so a voucher whose
                            // detail list was never created gets a null slot, not an empty list.
                            ArrayList<HashMap<String, String>> inventoryEntriesItem = null;
                            ArrayList<HashMap<String, String>> ledgerEntriesItem = null;
                            ArrayList<HashMap<String, String>> allLedgerEntriesItem = null;
                            voucher = i.getVoucher();
                            if (voucher != null) {
                                // Each field is read in its own try, so a getter that throws
                                // blanks only that key and the rest of the row is still filled.
                                HashMap<String, String> item = new HashMap<>();
                                try {
                                    item.put("masterId", i.getVoucher().getMasterId());
                                } catch (Exception e) {
                                    item.put("masterId", "");

                                }
                                try {
                                    item.put("voucherType", i.getVoucher().getVoucherTypeName());
                                } catch (Exception e) {
                                    item.put("voucherType", "");
                                }
                                try {
                                    item.put("partyName", i.getVoucher().getLedgerName());
                                } catch (Exception e) {
                                    item.put("partyName", "");
                                }
                                try {
                                    // Calling toString on a null voucher number throws, which
                                    // stores an empty string instead.
                                    item.put("VoucherNumber", i.getVoucher().getVoucherNumber().toString());
                                } catch (Exception e) {
                                    item.put("VoucherNumber", "");
                                }
                                try {
                                    // creditAmount and debitAmount are both filled from the same
                                    // getAmount value of the voucher.
                                    item.put("creditAmount", i.getVoucher().getAmount());
                                } catch (Exception e) {
                                    item.put("creditAmount", "");
                                }
                                try {
                                    item.put("debitAmount", i.getVoucher().getAmount());
                                } catch (Exception e) {
                                    item.put("debitAmount", "");
                                }
                                try {
                                    item.put("date", Util.formatTallyDate(i.getVoucher().getDate()));
                                } catch (Exception e) {
                                    item.put("date", "");
                                }
                                try {
                                    item.put("narration", i.getVoucher().getNarration());
                                } catch (Exception e) {
                                    item.put("narration", "");
                                }
                                try {
                                    item.put("godownName", i.getVoucher().getGodownNameTaxUnitName());
                                } catch (Exception e) {
                                    item.put("godownName", "");
                                }
                                // A party row ("Yes") takes the party ledger's name and amount,
                                // a "No" row the other ledger's, and any other value adds an
                                // empty map. If reading the entries throws
                                // before the list is created, this voucher's slot stays null; if
                                // it throws partway through, the rows added so far are kept.
                                try {
                                    ledgerEntry = i.getVoucher().getLedgerEntries();
                                    allLedgerEntriesItem = new ArrayList<>();
                                    for (LedgerEntries val : ledgerEntry) {
                                        HashMap<String, String> map_Ledger = new HashMap<>();
                                        if (val.getIsPartyLedger().equals("Yes")) {
                                            map_Ledger.put("partyName", val.getLedgerName());
                                            map_Ledger.put("amount", val.getAmount());
                                        } else if (val.getIsPartyLedger().equals("No")) {
                                            map_Ledger.put("otherLedgerName", val.getLedgerName());
                                            map_Ledger.put("otherVatAmount", val.getAmount());
                                        }
                                        allLedgerEntriesItem.add(map_Ledger);

                                    }
                                } catch (Exception e) {

                                    Log.e("appviewer", "error" + e);
                                }
                                try {
                                    inventoryEntry = i.getVoucher().getAllInventoryEntriesList();
                                    inventoryEntriesItem = new ArrayList<>();
                                    for (AllInventoryEntriesList val : inventoryEntry) {
                                        HashMap<String, String> map_Inventory = new HashMap<>();
                                        map_Inventory.put("particularName", val.getStockItemName());
                                        map_Inventory.put("rate", val.getRate());
                                        map_Inventory.put("discount", val.getDiscount());
                                        map_Inventory.put("amount", val.getStockItemAmount());
                                        // The quantity keeps only its first whitespace-separated
                                        // token: for example, "  12 pcs" becomes "12 pcs" after
                                        // trim and then "12" after the split.
                                        String qty = val.getActualQuantity().toString().trim();
                                        qty = qty.split("\\s+")[0];
                                        map_Inventory.put("quantity", qty);
                                        List<AccountingAllocationList> accountingAllocations = val.getAccountingAllocationLists();
                                        // Each allocation overwrites salesLedger, so the last
                                        // allocation's ledger name is kept; with no allocations
                                        // the key is absent.
                                        for (AccountingAllocationList i1 : accountingAllocations) {
                                            map_Inventory.put("salesLedger", i1.getAccountLedgerName());
                                        }
                                        inventoryEntriesItem.add(map_Inventory);

                                    }
                                } catch (Exception e) {
                                    // A failure here writes particularName on the voucher row, not
                                    // on an inventory map. Inventory rows built before the failure
                                    // stay in the list, which is still null if
                                    // getAllInventoryEntriesList itself threw.
                                    item.put("particularName", "");
                                }
                                try {
                                    allLedgerEntries = i.getVoucher().getAllLedgerEntries();
                                    // accountName is the last entry's ledger name. A voucher
                                    // without these entries (a sales voucher has ledger entries
                                    // instead) leaves ledgerEntriesItem null.
                                    if (allLedgerEntries != null && !allLedgerEntries.isEmpty()) {
                                        item.put("accountName", i.getVoucher().getAllLedgerEntries().get(allLedgerEntries.size() - 1).getLedgerName());
                                        ledgerEntriesItem = new ArrayList<>();
                                        for (AllLedgerEntries val : allLedgerEntries) {
                                            HashMap<String, String> map_Ledger = new HashMap<>();
                                            map_Ledger.put("amount", val.getAmount());
                                            map_Ledger.put("ledger", val.getLedgerName());
                                            ledgerEntriesItem.add(map_Ledger);
                                        }
                                    }
                                } catch (Exception e) {
                                    // An exception while reading these entries blanks the
                                    // narration that was set earlier on this row.
                                    item.put("narration", "");
                                }
                                // The four lists are appended together for each voucher, so index
                                // k of every list refers to the same voucher.
                                dayBookList.add(item);
                                ledgerEntriesListItem.add(ledgerEntriesItem);
                                inventoryEntriesListItem.add(inventoryEntriesItem);
                                ledgerListEntriesListItem.add(allLedgerEntriesItem);
                            }
                        }
                        // A new DayBookAdapter is set on every successful reply and is passed the
                        // same four field lists that the refresh and date paths clear.
                        dayBookView.setAdapter(new DayBookAdapter(getActivity(), dayBookList, ledgerEntriesListItem, inventoryEntriesListItem, ledgerListEntriesListItem));
                    } catch (Exception e) {
                        // If the whole reply fails to parse, the error is logged and no adapter is
                        // set. Rows appended before the failure stay in the lists.
                        Log.e("Dana", "error", e);
                    } finally {
                        // The spinner stops both after success and after a parse failure; any
                        // exception thrown by setRefreshing itself is dropped.
                        try {
                            mPullToRefreshLayout.setRefreshing(false);
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed day book request only logs and stops the spinner.
                    Log.e("Dana", "error", error);
                    mPullToRefreshLayout.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            // Exceptions raised while choosing the address, showing the dialog, or building and
            // posting either request end here and are only logged.
            Log.e("Dana", "error", e);
        }
    }

    /**
     * formattedDate is not read here: the refetch takes its date from Util.getDateForTally and
     * runs the same clear, notify and fetch steps as pull-to-refresh.
     */
    @Override
    public void changeDisplayedDates(String formattedDate) {
        dayBookList.clear();
        ledgerEntriesListItem.clear();
        inventoryEntriesListItem.clear();
        ledgerListEntriesListItem.clear();
        if (dayBookView.getAdapter() != null) dayBookView.getAdapter().notifyDataSetChanged();
        fetchDayBookData();
    }
}
