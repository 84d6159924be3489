/*
 * Builds a form for entering or altering a sales or sales-order voucher, fills its pick lists from
 * XML requests posted to a server, and posts the finished voucher back as XML. The factory chosen
 * fixes the mode: the blank one yields a create form with one empty item row and one empty ledger
 * row, while the other carries existing inventory and ledger entries that become rows once the
 * lists have loaded. onCreateView wires the views and starts the loading task only on a fresh
 * start; otherwise it rebinds adapters over the retained lists. The item and ledger row lists are
 * handed to the row adapters, totalled by calculateAmount, and validated and submitted by the
 * create button.
 */
package com.altevik.tallyviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.altevik.tallyviewer.adapters.CustomLinearLayoutManager;
import com.altevik.tallyviewer.adapters.SalesItemAdapter;
import com.altevik.tallyviewer.adapters.SalesLedgersItemAdapter;
import com.altevik.tallyviewer.utility.Communicator;
import com.altevik.tallyviewer.utility.Util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

/**
 * Acts as the date callback that relabels the date button, as the Communicator whose
 * calculateAmount recomputes the total, and as the touch listener for the three auto-complete
 * fields.
 */
public class SalesFragment extends Fragment implements Util.DateCallback, Communicator, View.OnTouchListener {
    public static final String STOCKITEMLIST = "stockItemList";

    TextView totalAmount, voucherNum;
    AutoCompleteTextView account, voucherType, godown;
    Button changeDate, createSale;
    ImageButton addParticular, addOtherLedgers;
    RecyclerView particularListView, otherSalesLedgers;

    /**
     * Holds voucher type names; voucherTypesNumMethod keeps each type's numbering method at the
     * same index, and the submit step relies on this when it looks the method up by the name's
     * position.
     */
    ArrayList<String> voucherTypesNames = new ArrayList<>();
    ArrayList<String> voucherTypesNumMethod = new ArrayList<>();
    /**
     * Party ledger names; they become the account suggestions and the set that the account text
     * must match on submit.
     */
    ArrayList<String> accountNames = new ArrayList<>();
    ArrayList<String> godownNames = new ArrayList<>();
    /**
     * Sales ledger names from the server, handed to SalesItemAdapter for the item rows.
     */
    ArrayList<String> saleLedgerNames = new ArrayList<>();
    /**
     * Stock item names; ratePrice and rateOfVat get one entry per item in the same order, so one
     * index addresses all three lists.
     */
    ArrayList<String> particularNames = new ArrayList<>();
    ArrayList<String> rateOfVat = new ArrayList<>();
    ArrayList<String> ratePrice = new ArrayList<>();
    /**
     * Tax rates paired by index with otherSalesLedgerNames, taken from each ledger's trimmed rate
     * text.
     */
    ArrayList<String> otherRateOfVat = new ArrayList<>();
    ArrayList<String> otherSalesLedgerNames = new ArrayList<>();
    /**
     * Item rows as key-value maps (particular, quantity, rate, amount, sales_ledger and so on);
     * the same list object goes to the adapters and is read by validation, totalling and the
     * request builder.
     */
    ArrayList<HashMap<String, String>> particularList = new ArrayList<>();
    /**
     * Extra ledger rows keyed other_sales_ledgers, other_vat_amount and other_vat_rate; their
     * amounts add into the total.
     */
    ArrayList<HashMap<String, String>> otherSalesLedgersList = new ArrayList<>();
    /**
     * Existing entries passed in for alteration, keyed particularName, rate, discount, quantity,
     * amount and salesLedger; onPostExecute converts them into particularList rows.
     */
    ArrayList<HashMap<String, String>> inventoryEntriesListItem = new ArrayList<>();
    /**
     * Existing ledger entries for alteration; an entry with partyName sets the account and total,
     * and one with otherLedgerName becomes an extra ledger row.
     */
    ArrayList<HashMap<String, String>> ledgerListEntriesListItem = new ArrayList<>();

    /**
     * Server address used by every request; null until onCreateView picks it from the data source,
     * and it stays null if neither source matches.
     */
    String addressURL = null;
    /**
     * masterId is set only by the altering factory and stays null for a new voucher; it is passed
     * to the request builder on submit.
     */
    String vType, vNumber, accountName, godownName, masterId;
    public static final String LEDGER_ITEM_LIST = "ledgerItemList";
    public static final String VOUCHERTYPE = "voucherType";
    public static final String VOUCHERNUMBER = "voucherNumber";
    public static final String MASTERID = "masterId";
    public static final String ACCOUNTNAME = "accountName";
    public static final String GODOWN_NAME = "godown";
    public static Context context;

    /**
     * Creates a blank form for a new voucher; the empty strings set here are what onCreateView
     * puts into the voucher type, number and godown fields.
     */
    public static SalesFragment newInstance() {
        SalesFragment frag = new SalesFragment();
        // Retaining the instance keeps these fields and the loaded lists across a configuration
        // change, and the rebinding branch in onCreateView depends on that.
        frag.setRetainInstance(true);
        frag.vNumber = "";
        frag.vType = "";
        frag.accountName = "";
        frag.godownName ="";
        return frag;
    }

    public static SalesFragment newInstance(String voucherNumber, String vouchertype, String accountName,
                                            String gdName, ArrayList<HashMap<String, String>> inventoryEntriesListItem,
                                            ArrayList<HashMap<String, String>> ledgerListEntriesListItem, String masterId) {
        SalesFragment frag = new SalesFragment();
        frag.setRetainInstance(true);
        frag.vNumber = voucherNumber;
        frag.vType = vouchertype;
        frag.accountName = accountName;
        frag.godownName = gdName;
        // The caller's list objects are kept by reference, not copied, so this fragment reads and
        // fills the same lists the caller passed.
        frag.inventoryEntriesListItem = inventoryEntriesListItem;
        frag.ledgerListEntriesListItem = ledgerListEntriesListItem;
        frag.masterId = masterId;
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.sales_n_orders_layout, container, false);
        // Lets this fragment add its date item in onCreateOptionsMenu.
        this.setHasOptionsMenu(true);

        voucherNum = (TextView) rootView.findViewById(R.id.voucher_number);
        voucherType = (AutoCompleteTextView) rootView.findViewById(R.id.voucher_type);
        changeDate = (Button) rootView.findViewById(R.id.change_date);
        account = (AutoCompleteTextView) rootView.findViewById(R.id.account);
        godown = (AutoCompleteTextView) rootView.findViewById(R.id.godown);
        particularListView = (RecyclerView) rootView.findViewById(R.id.particulars_list);
        otherSalesLedgers = (RecyclerView) rootView.findViewById(R.id.otherSalesLedgers);
        addParticular = (ImageButton) rootView.findViewById(R.id.add_particular);
        addOtherLedgers = (ImageButton) rootView.findViewById(R.id.add_other_ledgers);
        createSale = (Button) rootView.findViewById(R.id.create_sale);
        totalAmount = (TextView) rootView.findViewById(R.id.total_amount);

        // Touching any of the three auto-complete fields opens its full suggestion list through
        // onTouch.
        godown.setOnTouchListener(this);
        account.setOnTouchListener(this);
        voucherType.setOnTouchListener(this);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        changeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.getDatePicker(getActivity());
            }
        });

        // Later steps may overwrite this label with Create or Alter; whatever text the button ends
        // with is passed to the request builder as the mode on submit.
        if (Util.isSource(Util.SOURCE_SALES_ORDER)) {
            createSale.setText(R.string.create_sales_order);
        }

        // Each RecyclerView gets its own layout manager instance, because a layout manager can be
        // attached to only one RecyclerView.
        RecyclerView.LayoutManager layoutManager =
                new CustomLinearLayoutManager(getActivity());
        RecyclerView.LayoutManager layoutManagerforLedgers =
                new CustomLinearLayoutManager(getActivity());
        particularListView.setLayoutManager(layoutManager);
        otherSalesLedgers.setLayoutManager(layoutManagerforLedgers);

        // Shows the date currently held by Util; changeDisplayedDates updates it after a new pick.
        changeDate.setText(Util.getDateForDisplay());

        Util.printEverything();

        // A null bundle means a fresh start, so the form is set up and the lists are requested;
        // otherwise the retained lists are reused and no new requests are made.
        if (savedInstanceState == null) {
            // Only a form with no incoming entries and no rows yet gets a starting empty row;
            // rate_of_vat starts as 0.0 while every other field is empty.
            if (inventoryEntriesListItem.size() == 0 && particularList.size() == 0) {
                HashMap<String, String> map = new HashMap<>();
                map.put("particular", "");
                map.put("quantity", "");
                map.put("rate", "");
                map.put("amount", "");
                map.put("sales_ledger", "");
                map.put("sales_rate", "");
                map.put("discount_per", "");
                map.put("discount_amt", "");
                map.put("rate_of_vat", "0.0");
                particularList.add(map);
                // Both sources end with the same label, which the request builder later receives
                // as the mode.
                if (Util.isSource(Util.SOURCE_SALES_ORDER)) {
                    createSale.setText("Create");
                } else if (Util.isSource(Util.SOURCE_SALES)) {
                    createSale.setText("Create");
                }
            }
            // The starting ledger row gets 0.0 amounts, which calculateAmount parses as zero.
            if (ledgerListEntriesListItem.size() == 0 && otherSalesLedgersList.size() == 0) {
                HashMap<String, String> map = new HashMap<>();
                map.put("other_sales_ledgers", "");
                map.put("other_vat_amount", "0.0");
                map.put("other_vat_rate", "0.0");
                otherSalesLedgersList.add(map);
                if (Util.isSource(Util.SOURCE_SALES_ORDER)) {
                    createSale.setText("Create");
                } else if (Util.isSource(Util.SOURCE_SALES)) {
                    createSale.setText("Create");
                }
            }

            // In create mode these are the empty strings set by the blank factory.
            voucherType.setText(vType);
            voucherNum.setText(vNumber);
            godown.setText(godownName);

            // Built before SalesItemAdapter because the item adapter takes the ledger adapter as
            // an argument; binding now lets the starting rows appear while the lists load.
            final SalesLedgersItemAdapter tax = new SalesLedgersItemAdapter
                    (getActivity(), otherSalesLedgersList, otherSalesLedgerNames, otherRateOfVat, particularList);
            otherSalesLedgers.setAdapter(tax);

            //Common to Both create and alter displays
            final SalesItemAdapter salesItemAdapter = new SalesItemAdapter(getActivity(), particularList,
                    particularNames, saleLedgerNames, ratePrice, rateOfVat, tax);
            particularListView.setAdapter(salesItemAdapter);

            // Hidden at the end of onPostExecute, after the adapters have been rebuilt.
            Util.showProgressDialog(getContext(), "wait for while", "please wait...", true);

            // TallyNet uses a fixed server address; LAN uses the address saved under lan_address,
            // which defaults to an empty string.
            if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                addressURL = Util.TALLY_APPLICATION_SERVER;
            } else if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                addressURL = settings.getString("lan_address", "");
            }

            // doInBackground only issues the six list requests, and each response handler appends
            // to a field list; onPostExecute then builds the suggestion adapters and the
            // alteration rows from whatever those lists hold when it runs.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    String request = null;
                    // Sales and sales orders ask for different voucher type lists; each parsed
                    // type adds its name and numbering method as a pair.
                    if (Util.isSource(Util.SOURCE_SALES)) {
                        request = TallyXMLS.fetchSalesTypes();
                    }
                    if (Util.isSource(Util.SOURCE_SALES_ORDER)) {
                        request = TallyXMLS.fetchSoTypes();
                    }

                    Util.getClient("SCReceiptVT").post(getActivity(), addressURL, new StringEntity(request, "UTF-8"),
                            "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Serializer serializer = new Persister();
                                    try {
                                        // The raw bytes are decoded with the platform default
                                        // charset and passed through Util.cleanXml before Simple
                                        // XML maps them onto Envelop; a parse error is only logged
                                        // and ends the loop.
                                        Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                        List<VoucherType> voucherTypes = e.getBody().getData().getCollection().getVoucherType();
                                        for (VoucherType voucherType : voucherTypes) {
                                            voucherTypesNames.add(voucherType.getVoucherType());
                                            voucherTypesNumMethod.add(voucherType.getNumberingMethod());
                                        }
                                    } catch (Exception e) {
                                        Log.e("Morgan", "error", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.e("Morgan", "error", error);
                                }
                            });

                    Util.getClient("SCItems").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchStockItemTypes(), "UTF-8"),
                            "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Serializer serializer = new Persister();
                                    try {
                                        Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                        List<StockItem> stockItems = e.getBody().getData().getCollection().getStockItems();
                                        for (StockItem stockItem : stockItems) {
                                            // Each of the three values is guarded on its own, so
                                            // every stock item adds exactly one entry to each list
                                            // and the indexes stay aligned even when a field is
                                            // missing.
                                            try {
                                                particularNames.add(stockItem.getName());
                                            } catch (Exception ignored) {
                                                particularNames.add("");
                                            }
                                            try {
                                                ratePrice.add(stockItem.getLastsaleprice());
                                            } catch (Exception e1) {
                                                ratePrice.add("");
                                            }
                                            try {
                                                // The VAT rate comes from the last entry of the
                                                // item's VAT list; an empty or absent list stores
                                                // the text null instead of a number.
                                                rateOfVat.add(stockItem.getVatlist().get(stockItem.getVatlist().size() - 1).getRateOfVat());
                                            } catch (Exception e2) {
                                                rateOfVat.add("null");
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("Morgan", "", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.e("Morgan", "", error);
                                }
                            });

                    Util.getClient("SCOtherLedgers").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchSalesLedgers(), "UTF-8"),
                            "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Serializer serializer = new Persister();
                                    try {
                                        Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                        List<Ledger> ledgers = e.getBody().getData().getCollection().getLedger();
                                        for (Ledger led : ledgers) {
                                            saleLedgerNames.add(led.getName());
                                        }
                                    } catch (Exception e) {
                                        Log.e("Morgan1", "error", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.e("Morgan", "error", error);
                                }
                            });

                    Util.getClient("SCParty Cash Ledgers Extract").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchPartyName(), "UTF-8"),
                            "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Serializer serializer = new Persister();
                                    try {
                                        Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                        List<Ledger> ledgers = e.getBody().getData().getCollection().getLedger();
                                        for (Ledger led : ledgers) {
                                            // Each party ledger name goes into accountNames, the
                                            // list behind the account suggestions and the account
                                            // check on submit.
                                            accountNames.add(led.getName());
                                        }
                                    } catch (Exception e) {
                                        Log.e("Morgan1", "error", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.e("Morgan", "error", error);
                                }
                            });

                    Util.getClient("SCGodown").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchGodowns(), "UTF-8"),
                            "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Serializer serializer = new Persister();
                                    try {
                                        Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                        List<Godown> godowns = e.getBody().getData().getCollection().getGodown();
                                        // Unlike the other lists, the godown list is replaced by a
                                        // fresh object here, so the adapter built in onPostExecute
                                        // uses whichever object the field holds at that moment.
                                        godownNames = new ArrayList<>();
                                        for (Godown godown : godowns) {
                                            godownNames.add(godown.getName());
                                        }
                                    } catch (Exception e) {
                                        Log.e("Morgan1", "", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.e("Morgan", "", error);
                                }
                            });

                    Util.getClient("SCOtherPartyLedger").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchOtherSalesLedgers(), "UTF-8"),
                            "text/xml;charset=UTF-8", new TextHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                                    // AnnotationStrategy lets converters declared by annotations
                                    // on the model classes take part in parsing this response,
                                    // which arrives as text rather than bytes.
                                    Serializer serializer = new Persister(new AnnotationStrategy());
                                    try {
                                        Envelop e = serializer.read(Envelop.class, Util.cleanXml(responseBody));
                                        List<CollectionObject> salesLedgers = e.getBody().getData().getCollection().getObjects();
                                        for (CollectionObject salesLedger : salesLedgers) {
                                            otherSalesLedgerNames.add(salesLedger.getName());
                                            // Stored at the same index as the ledger name added
                                            // just before it.
                                            otherRateOfVat.add(salesLedger.getRateOfTax().getText().trim());
                                        }
                                    } catch (Exception e) {
                                        Log.e("Morgan1", "", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                                    Log.e("Morgan", "", error);
                                }
                            });

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // For an alteration, the ledger entries fill the account, the total and the
                    // extra ledger rows; for a new voucher this list is empty and the block is
                    // skipped.
                    if (ledgerListEntriesListItem.size() != 0 && ledgerListEntriesListItem != null) {
                        for (int i = 0; i < ledgerListEntriesListItem.size(); i++) {
                            HashMap<String, String> ledgerMap = new HashMap<>();
                            if (ledgerListEntriesListItem.get(i).containsKey("partyName")) {
                                // Account and total are read from the first entry whenever any
                                // entry carries partyName. The stored amount has the opposite
                                // sign, so an amount of -1180.0 shows as a total of 1180.0.
                                account.setText(ledgerListEntriesListItem.get(0).get("partyName"));
                                double totAmount = -1 * Double.parseDouble(ledgerListEntriesListItem.get(0).get("amount"));
                                totalAmount.setText(Double.toString(totAmount));
                            }
                            if (ledgerListEntriesListItem.get(i).containsKey("otherLedgerName")) {
                                // Only the name and amount are copied, so this row has no
                                // other_vat_rate key.
                                ledgerMap.put("other_sales_ledgers", ledgerListEntriesListItem.get(i).get("otherLedgerName"));
                                ledgerMap.put("other_vat_amount", ledgerListEntriesListItem.get(i).get("otherVatAmount"));
								otherSalesLedgersList.add(ledgerMap);
                            }
                        }
                    }

                    // Each existing inventory entry becomes an item row under the keys that the
                    // adapters, validation and totalling use.
                    if (inventoryEntriesListItem != null && inventoryEntriesListItem.size() != 0) {
                        for (int i = 0; i < inventoryEntriesListItem.size(); i++) {
                            final HashMap<String, String> map = new HashMap<>();
                            map.put("particular", inventoryEntriesListItem.get(i).get("particularName"));
                            map.put("rate", inventoryEntriesListItem.get(i).get("rate"));
                            map.put("discount_per", inventoryEntriesListItem.get(i).get("discount"));
                            map.put("quantity", inventoryEntriesListItem.get(i).get("quantity"));
                            map.put("amount", inventoryEntriesListItem.get(i).get("amount"));
                            map.put("sales_ledger", inventoryEntriesListItem.get(i).get("salesLedger"));

                            // The VAT rate is found by the item's position in particularNames; if
                            // the name is absent, indexOf gives -1, the get throws, and the row is
                            // kept without a rate_of_vat key.
                            try {
                                int position = particularNames.indexOf(map.get("particular"));
                                map.put("rate_of_vat", rateOfVat.get(position));
                            } catch (Exception e) {
                                Log.e("tallyviewer", "error", e);
                            }

                            particularList.add(map);
                        }

                        // An alteration labels the button Alter, which the request builder
                        // receives as the mode.
                        if (Util.isSource(Util.SOURCE_SALES_ORDER)) {
                            createSale.setText("Alter");
                        } else if (Util.isSource(Util.SOURCE_SALES)) {
                            createSale.setText("Alter");
                        }
                    }

                    // Suggestion adapters are made here, after the list requests were issued, over
                    // the list objects the fields hold at this point.
                    final ArrayAdapter<String> voucherTypesNamesAdapters =
                            new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, voucherTypesNames);
                    voucherType.setAdapter(voucherTypesNamesAdapters);
                    final ArrayAdapter<String> godownNamesAdapters =
                            new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, godownNames);
                    godown.setAdapter(godownNamesAdapters);
                    final ArrayAdapter<String> accountNamesAdapters =
                            new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, accountNames);
                    account.setAdapter(accountNamesAdapters);

                    Log.d("tallyviewer", "otherSalesLedgersList" + otherSalesLedgersList.toString());
                    Log.d("tallyviewer", "inventoryEntriesListItem" + inventoryEntriesListItem.toString());

                    // New adapters over the same row lists, so the rows added above for an
                    // alteration are shown.
                    final SalesLedgersItemAdapter tax = new SalesLedgersItemAdapter
                            (getActivity(), otherSalesLedgersList, otherSalesLedgerNames, otherRateOfVat, particularList);
                    otherSalesLedgers.setAdapter(tax);

                    //Common to Both create and alter displays
                    final SalesItemAdapter salesItemAdapter = new SalesItemAdapter(getActivity(), particularList,
                            particularNames, saleLedgerNames, ratePrice, rateOfVat, tax);
                    particularListView.setAdapter(salesItemAdapter);

                    Util.hideProgressDialog();
                }
            }.execute();
        } else {
            // A retained fragment's new views get adapters over the lists it loaded.
            voucherType.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, voucherTypesNames));
            godown.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, godownNames));
            account.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, accountNames));
            // The ledger adapter again comes first because the item adapter is built around it.
            SalesLedgersItemAdapter tax = new SalesLedgersItemAdapter(getActivity(), otherSalesLedgersList, otherSalesLedgerNames, otherRateOfVat, particularList);
            otherSalesLedgers.setAdapter(tax);
            particularListView.setAdapter(new SalesItemAdapter(getActivity(), particularList, particularNames, saleLedgerNames, ratePrice, rateOfVat, tax));
        }

        // Adds an empty item row only when the last row already names an item, so a blank row is
        // never added right after another blank one; the list must hold at least one row.
        addParticular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (particularList.get(particularList.size() - 1).containsKey("particular")) {
                    if (!particularList.get(particularList.size() - 1).get("particular").equals("")) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("particular", "");
                        map.put("quantity", "");
                        map.put("rate", "");
                        map.put("amount", "");
                        map.put("sales_ledger", "");
                        map.put("sales_rate", "");
                        map.put("discount_per", "");
                        map.put("discount_amt", "");
                        map.put("rate_of_vat", "0.0");
                        particularList.add(map);
                        // The adapter is told the data changed because the row was added to its
                        // list directly.
                        particularListView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });

        addOtherLedgers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as for item rows: a new empty ledger row is added only after a row
                // whose ledger name is filled in.
                if (otherSalesLedgersList.get(otherSalesLedgersList.size() - 1).containsKey("other_sales_ledgers")) {
                    if (!otherSalesLedgersList.get(otherSalesLedgersList.size() - 1).get("other_sales_ledgers").equals("")) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("other_sales_ledgers", "");
                        map.put("other_vat_amount", "0.0");
                        map.put("other_vat_rate", "0.0");
                        otherSalesLedgersList.add(map);
                        otherSalesLedgers.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });

        // Runs every check before deciding, so each failed check shows its own message, and the
        // request is sent only when none failed.
        createSale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean error = false;
                // The account text is compared as typed, while the voucher type is trimmed first;
                // both must exactly equal a name fetched from the server.
                if (!accountNames.contains(account.getText().toString())) {
                    account.setError(getString(R.string.account_incorrect_error));
                    error = true;
                }
                if (!voucherTypesNames.contains(voucherType.getText().toString().trim())) {
                    voucherType.setError(getString(R.string.voucher_incorrect_error));
                    error = true;
                }
                // The voucher number is required only while its field is visible.
                if (voucherNum.getVisibility() == View.VISIBLE) {
                    if (voucherNum.getText().toString().trim().equals("")) {
                        voucherNum.setError(getString(R.string.voucher_number_blank_error));
                        error = true;
                    }
                }
                // Rows are checked in order and the loop stops at the first bad row, so one
                // Snackbar shows however many rows fail. An amount that is missing, blank, a lone
                // dot or a lone minus sign is rejected.
                for (HashMap<String, String> map : particularList) {
                    if (!particularNames.contains(map.get("particular"))) {
                        Snackbar.make(v, R.string.particulars_incorrect_error, Snackbar.LENGTH_LONG).show();
                        error = true;
                        break;
                    }
                    if (!map.containsKey("amount")) {
                        Snackbar.make(v, R.string.particulars_incorrect_error, Snackbar.LENGTH_LONG).show();
                        error = true;
                        break;
                    }
                    if (map.get("amount").trim().equals("")) {
                        Snackbar.make(v, R.string.particulars_incorrect_error, Snackbar.LENGTH_LONG).show();
                        error = true;
                        break;
                    }
                    if (map.get("amount").trim().equals(".")) {
                        Snackbar.make(v, R.string.particulars_incorrect_error, Snackbar.LENGTH_LONG).show();
                        error = true;
                        break;
                    }
                    if (map.get("amount").trim().equals("-")) {
                        Snackbar.make(v, R.string.particulars_incorrect_error, Snackbar.LENGTH_LONG).show();
                        error = true;
                        break;
                    }
                }

                if (!error) {
                    Util.showProgressDialog(getContext(), "wait", "please wait...", true);
                    // Validation has already ensured the trimmed voucher type is in
                    // voucherTypesNames, so its index finds the paired numbering method; the flag
                    // is true when that method is Automatic in any letter case. The total is
                    // parsed back from the displayed text, and the button label tells the builder
                    // whether to create or alter.
                    String request = TallyXMLS.createSalesOrder(Util.getDateForTally(), voucherType.getText().toString().trim(),
                            voucherNum.getText().toString().trim(),
                            voucherTypesNumMethod.get(voucherTypesNames.indexOf(voucherType.getText().toString().trim()))
                                    .equalsIgnoreCase("Automatic"),
                            account.getText().toString().trim(), godown.getText().toString().trim(), particularList,
                            otherSalesLedgersList, Double.parseDouble(totalAmount.getText().toString()),
                            masterId, createSale.getText().toString());

                    Log.d("tallyviewer", "request" + request);

                    // The voucher is posted to the same address as the list requests.
                    Util.getAsyncClient("Vouchers").post(getActivity(), addressURL, new StringEntity(request, "UTF-8"),
                            "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String response = new String(responseBody);
                                    Log.d("tallyviewer", "response" + response);
                                    Serializer serializer = new Persister();
                                    try {
                                        // The reply carries created and altered counts; a created
                                        // count of 1 is checked first, then an altered count of 1,
                                        // and any other reply is shown as an error.
                                        Response resp = serializer.read(Response.class, Util.cleanXml(response));
                                        String created = resp.getCreated();
                                        String altered = resp.getAltered();
                                        if (created.equals("1")) {
                                            Snackbar.make(rootView, "Created Successfully", Snackbar.LENGTH_SHORT).show();
                                            Util.hideProgressDialog();
                                        } else if (altered.equals("1")) {
                                            Snackbar.make(rootView, "Altered Successfully", Snackbar.LENGTH_SHORT).show();
                                            Util.hideProgressDialog();
                                        } else {
                                            Snackbar.make(rootView, "Error occured. Try Again", Snackbar.LENGTH_SHORT).show();
                                            Util.hideProgressDialog();
                                        }
                                    } catch (Exception e) {
                                        Log.e("Morgan", "error", e);
                                    }
                                }

                                // A transport failure shows the error message and closes the
                                // progress dialog.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    Log.e("Morgan", "e", error);
                                    Snackbar.make(rootView, "Error occured. Try Again", Snackbar.LENGTH_SHORT).show();
                                    Util.hideProgressDialog();
                                }
                            });
                }
            }
        });
        return rootView;
    }

    /**
     * Inflates the menu and titles its first item with the current display date.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.getItem(0);
        item.setTitle(Util.getDateForDisplay());
    }

    /**
     * The date item opens the picker, whose result comes back through changeDisplayedDates; Up
     * closes the hosting activity; any other item returns false so default handling applies.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_date:
                Util.getDatePicker(getActivity());
                result = true;
                break;
            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Receives the newly picked date already formatted for display and shows it on the date
     * button.
     */
    @Override
    public void changeDisplayedDates(final String formattedDate) {
        changeDate.setText(formattedDate);
    }

    /**
     * Sums the amount of every item row and the other_vat_amount of every extra ledger row,
     * counting a missing or unparseable value as zero. For item amounts 100, blank and 50.5 plus a
     * ledger amount of 12.5, the total is 163.0. Double.toString writes text that the submit step
     * can parse back.
     */
    @Override
    public void calculateAmount() {
        double totalAmt = 0;
        for (HashMap<String, String> map : particularList) {
            double val = 0;
            try {
                val = Double.parseDouble(map.get("amount"));
            } catch (Exception ignored) {
            }
            totalAmt += val;
        }
        for (HashMap<String, String> map : otherSalesLedgersList) {
            double val = 0;
            try {
                val = Double.parseDouble(map.get("other_vat_amount"));
            } catch (Exception ignored) {
            }
            totalAmt += val;
        }
        totalAmount.setText(Double.toString(totalAmt));
    }

    /**
     * Opens the field's full suggestion list and focuses it; returning false leaves the touch
     * unconsumed, so the field still handles it normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.voucher_type:
                voucherType.showDropDown();
                voucherType.requestFocus();
                break;
            case R.id.account:
                account.showDropDown();
                account.requestFocus();
                break;
            case R.id.godown:
                godown.showDropDown();
                godown.requestFocus();
                break;
        }
        return false;
    }
}
