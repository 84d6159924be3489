/*
 * Presents a form for entering a receipt or payment voucher, chosen by Util's current source, and
 * sends it as XML either to the application server or to a LAN address from preferences. When the
 * view is first built, it posts three requests: one for voucher types, one for cash and bank
 * account ledgers, and one for other ledgers. It parses each XML reply with Simple XML into name
 * lists, then binds those lists to the autocomplete fields and the row adapter. Rows of
 * particulars live in the static particularList, which the row adapter edits and which the add
 * button and submit handler read. Submitting checks every field against the loaded lists, builds a
 * create or alter request, and reports the server's created or altered result in a Snackbar.
 */
package com.altevik.tallyviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.altevik.tallyviewer.adapters.CustomLinearLayoutManager;
import com.altevik.tallyviewer.adapters.ReceiptPaymentItemAdapter;
import com.altevik.tallyviewer.utility.Util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Also serves as the date picker callback and as the touch listener for both autocomplete fields,
 * so one onTouch handles both through a switch on view id.
 */
public class ReceiptFragment extends Fragment implements Util.DateCallback, View.OnTouchListener {
    /**
     * Static, so these rows are shared by every instance of this fragment; each new form clears
     * them first.
     */
    public static final ArrayList<HashMap<String, String>> particularList = new ArrayList<>();
    public static final ArrayList<String> particularNamess = new ArrayList<>();
    public static final String ACCOUNTNAME = "accountName";
    public static final String VOUCHERNUMBER = "voucherNumber";
    public static final String VOUCHERTYPE = "voucherType";
    public static final String DATE = "date";
    public static final String NARRATION = "narration";
    public static final String MASTERID = "masterId";
    public static final String AMOUNT = "amount";
    public static final String PARTICULARNAMEARRAYLIST = "particularNamelist";
    public static final String PARTICULARNAME = "particularName";
    AutoCompleteTextView account;
    EditText voucherNum;
    AutoCompleteTextView voucherType;
    Button changeDate;
    Button createReceipt;
    ImageButton addParticular;
    RecyclerView particularListView;
    /**
     * Full voucher type records from the server; the text watcher looks up the numbering method
     * here, while voucherTypesNames holds only the names for the dropdown and the submit check.
     */
    List<VoucherType> voucherTypes = new ArrayList<>();
    ArrayList<String> voucherTypesNames = new ArrayList<>();
    /**
     * Cash and bank ledger names offered for the account field; the submit check requires the
     * typed account to match one of them exactly, without trimming.
     */
    ArrayList<String> accountNames = new ArrayList<>();
    /**
     * Ledger names offered in each particulars row; filled by the third request and passed to
     * every row adapter this fragment creates.
     */
    ArrayList<String> particularNames = new ArrayList<>();
    EditText comments;
    String vNumber;
    String vType;
    String accountName;
    String narration;
    /**
     * Entries of an existing voucher when it is being altered, each a map with "ledger" and
     * "amount" keys; empty for a new voucher.
     */
    ArrayList<HashMap<String, String>> ledgerEntriesListItem = new ArrayList<>();
    String masterId;
    /**
     * Target of every POST in this fragment; set only in the fresh-view branch, and it stays null
     * when neither data source matches.
     */
    String addressURL = null;


    /**
     * The public no-argument constructor lets the framework recreate the fragment; the factories
     * below set fields directly instead of using arguments.
     */
    public ReceiptFragment() {
    }

    /**
     * Opens an empty form for a new voucher; retaining the instance keeps the loaded lists and
     * fields across configuration changes.
     */
    public static ReceiptFragment newInstance() {
        ReceiptFragment frag = new ReceiptFragment();
        frag.setRetainInstance(true);
        return frag;
    }

    /**
     * Opens the form prefilled with an existing voucher so it can be altered; masterId goes to the
     * request builder on submit, and the entries are copied into rows after loading.
     */
    public static ReceiptFragment newInstance(String vNumber, String vType, String accountName, ArrayList<HashMap<String, String>> ledgerEntriesListItem, String narration, String masterId) {
        ReceiptFragment frag = new ReceiptFragment();
        frag.setRetainInstance(true);
        frag.vNumber = vNumber;
        frag.vType = vType;
        frag.accountName = accountName;
        frag.narration = narration;
        frag.masterId = masterId;
        frag.ledgerEntriesListItem = ledgerEntriesListItem;
        return frag;
    }


    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.receipt_layout, container, false);
        voucherNum = (EditText) rootView.findViewById(R.id.voucher_number);
        voucherType = (AutoCompleteTextView) rootView.findViewById(R.id.voucher_type);
        changeDate = (Button) rootView.findViewById(R.id.change_date);
        account = (AutoCompleteTextView) rootView.findViewById(R.id.account);
        particularListView = (RecyclerView) rootView.findViewById(R.id.particulars_list);
        addParticular = (ImageButton) rootView.findViewById(R.id.add_particular);
        comments = (EditText) rootView.findViewById(R.id.comment);
        createReceipt = (Button) rootView.findViewById(R.id.create_receipt);
        account.setOnTouchListener(this);
        voucherType.setOnTouchListener(this);
        changeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.getDatePicker(getActivity());
            }
        });

        RecyclerView.LayoutManager layoutManager = new CustomLinearLayoutManager(getActivity());
        particularListView.setLayoutManager(layoutManager);
        // Starts the date button on Util's display date; changeDisplayedDates replaces the text
        // after a pick.
        changeDate.setText(Util.getDateForDisplay());

        Util.printEverything();

        // Loading data, filling the fields and attaching adapters happen only when there is no
        // saved state; a retained fragment's new views get adapters over the lists it loaded.
        if (savedInstanceState == null) {
            particularList.clear();
            // An empty entry list means a new voucher, which starts with one blank row and a
            // Create label. When altering, the rows stay empty here and onPostExecute copies the
            // entries in.
            if (ledgerEntriesListItem.size() == 0) {
                if (particularList.size() == 0) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("particular", "");
                    map.put("amount", "");
                    particularList.add(map);
                }

                // If neither source matches, the button keeps the label it has in the layout.
                if (Util.isSource(Util.SOURCE_PAYMENT))
                    createReceipt.setText("Create payment");
                else if (Util.isSource(Util.SOURCE_RECEIPT)) {
                    createReceipt.setText("Create Receipt");
                } 
            }
            // When the no-argument factory was used these values are null, and setText(null)
            // leaves each field empty.
            account.setText(accountName);
            voucherType.setText(vType);
            voucherNum.setText(vNumber);
            comments.setText(narration);
            // Binds the rows at once so the blank row shows while the lists load; onPostExecute
            // attaches a new adapter over the same list.
            particularListView.setAdapter(new ReceiptPaymentItemAdapter(getActivity(), particularList, particularNames));

            // Hidden again in onPostExecute, once the adapters are attached.
            Util.showProgressDialog(getContext(), "wait for while", "please wait...", false);

            // Chosen before the task starts, so the three lookups and the later submit share the
            // same address.
            if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
                addressURL = Util.TALLY_APPLICATION_SERVER;
            } else if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
                addressURL = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lan_address", "");
            }

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    String request = null;
                    if (Util.isSource(Util.SOURCE_RECEIPT)) {
                        request = TallyXMLS.fetchReceiptTypes();
                    }
                    if (Util.isSource(Util.SOURCE_PAYMENT)) {
                        request = TallyXMLS.fetchPaymentTypes();
                    }
                    // First request: voucher types for the current source. Each parsed VoucherType
                    // adds its name to voucherTypesNames; a parse failure only logs and leaves
                    // both lists as they were.
                    Util.getClient("SCReceiptVT").post(getActivity(), addressURL, new StringEntity(request, "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();
                            try {
                                Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                // Replaces the whole list, so the text watcher's later lookups see
                                // only the types from this reply.
                                voucherTypes = e.getBody().getData().getCollection().getVoucherType();
                                for (VoucherType v : voucherTypes) {
                                    voucherTypesNames.add(v.getVoucherType());
                                }
                            } catch (Exception e) {
                                Log.e("ReceiptLog", "error", e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("ReceiptLog", "error", error);
                        }
                    });

                    // Second request: cash and bank ledgers for the account field.
                    Util.getClient("SCCashBankLedgers").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchReceiptPaymentAccounts(), "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();
                            try {
                                Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                List<Ledger> ledgers = e.getBody().getData().getCollection().getLedger();
                                // Starts a new list for each successful reply instead of appending
                                // to the names already held.
                                accountNames = new ArrayList<>();
                                for (Ledger led : ledgers) {
                                    accountNames.add(led.getName());
                                }
                            } catch (Exception e) {
                                accountNames.add("");
                                Log.e("ReceiptLog", "", e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("ReceiptLog", "", error);
                        }
                    });

                    // Third request: other ledgers offered as row particulars; names are appended
                    // to particularNames, which every row adapter shares.
                    Util.getClient("SCOtherLedgers").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchReceiptPaymentParticulars(), "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();
                            try {
                                Envelop e = serializer.read(Envelop.class, Util.cleanXml(new String(responseBody)));
                                List<Ledger> ledgers = e.getBody().getData().getCollection().getLedger();
                                for (Ledger led : ledgers) {
                                    particularNames.add(led.getName());
                                }
                            } catch (Exception e) {
                                particularNames.add("");
                                Log.e("ReceiptLog", "k", e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("ReceiptLog", "", error);
                        }
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Runs only when altering an existing voucher, turning its entries into
                    // editable rows.
                    if (ledgerEntriesListItem.size() != 0 && ledgerEntriesListItem != null) {
                        // Copies every entry except the last; with three entries, indices 0 and 1
                        // become rows and index 2 is skipped.
                        for (int i = 0; i < ledgerEntriesListItem.size() - 1; i++) {
                            HashMap<String, String> map1 = new HashMap<>();
                            map1.put("particular", ledgerEntriesListItem.get(i).get("ledger"));
                            // For example, a stored "-250.0" becomes the row amount "250.0" for a
                            // payment, while a receipt copies the string unchanged.
                            if (Util.isSource(Util.SOURCE_PAYMENT)) {
                                // payments are stored with the opposite sign
                                map1.put("amount", Double.toString(-1 * Double.parseDouble(ledgerEntriesListItem.get(i).get("amount"))));
                            } else if (Util.isSource(Util.SOURCE_RECEIPT)) {
                                map1.put("amount", ledgerEntriesListItem.get(i).get("amount"));
                            }

                            // Appends to the static list, which this form cleared when it opened.
                            particularList.add(map1);
                        }

                        // Switches the button to an Alter label; that label text is passed to the
                        // request builder on submit.
                        if (Util.isSource(Util.SOURCE_PAYMENT))
                            createReceipt.setText("Alter payment");
                        else if (Util.isSource(Util.SOURCE_RECEIPT)) {
                            createReceipt.setText("Alter Receipt");
                        }
                    }
                    // ArrayAdapter holds the list object it is given, so each dropdown offers
                    // whatever that list contains when it filters.
                    ArrayAdapter<String> voucherTypesNamesAdapters = new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, voucherTypesNames);
                    voucherType.setAdapter(voucherTypesNamesAdapters);
                    ArrayAdapter<String> accountNamesAdapters = new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, accountNames);
                    account.setAdapter(accountNamesAdapters);
                    // A new adapter is attached so the copied rows and the particular names loaded
                    // so far are shown.
                    particularListView.setAdapter(new ReceiptPaymentItemAdapter(getActivity(), particularList, particularNames));
                    Util.hideProgressDialog();
                }
            }.execute();
        } else {
            // The retained fields still hold the lists loaded earlier, so the new views only need
            // fresh adapters over them, with no reload and no progress dialog.
            voucherType.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, voucherTypesNames));
            account.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, accountNames));
            particularListView.setAdapter(new ReceiptPaymentItemAdapter(getActivity(), particularList, particularNames));
        }
        // Attached to every new view, so a restored voucher type also sets the number field.
        voucherType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only when the trimmed text matches a loaded name exactly; partial typing
                // leaves the number field as it is.
                if (voucherTypesNames.contains(voucherType.getText().toString().trim())) {
                    for (VoucherType v : voucherTypes) {
                        if (v.getVoucherType().equals(voucherType.getText().toString().trim())) {
                            // "Manual" numbering shows the number field for the user to fill. Any
                            // other method clears and hides it, which also skips the number check
                            // on submit.
                            if (v.getNumberingMethod().equals("Manual")) {
                                voucherNum.setVisibility(View.VISIBLE);
                            } else {
                                voucherNum.setText("");
                                voucherNum.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });
        addParticular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new blank row is added only when there is no row or the last row already has a
                // non-empty particular. This keeps at most one blank row at the end.
                if (particularList.isEmpty() || (particularList.get(particularList.size() - 1).containsKey("particular")) && !particularList.get(particularList.size() - 1).get("particular").equals("")) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("particular", "");
                    map.put("amount", "");
                    particularList.add(map);
                    // The adapter over particularList is told to redraw so the new blank row
                    // appears.
                    particularListView.getAdapter().notifyDataSetChanged();
                }
            }
        });

        createReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field checks all run, so every invalid field is marked at once, while the row
                // loop below stops at the first bad row with a single Snackbar.
                boolean error = false;
                if (!accountNames.contains(account.getText().toString())) {
                    account.setError(getString(R.string.account_incorrect_error));
                    error = true;
                }
                if (!voucherTypesNames.contains(voucherType.getText().toString().trim())) {
                    voucherType.setError(getString(R.string.voucher_incorrect_error));
                    error = true;
                }
                // The number is required only while visible, that is, when the selected type uses
                // Manual numbering.
                if (voucherNum.getVisibility() == View.VISIBLE && voucherNum.getText().toString().trim().equals("")) {
                    voucherNum.setError(getString(R.string.voucher_number_blank_error));
                    error = true;
                }

                // Each row must name a loaded particular and have an amount that is not blank, "-"
                // or "." after trimming; for example "-5" passes but "-" alone fails. A trailing
                // blank row fails the particular check unless the empty string is among the loaded
                // names.
                Iterator<HashMap<String, String>> iterator = particularList.iterator();
                while (iterator.hasNext()) {
                    HashMap<String, String> map = iterator.next();
                    if (!particularNames.contains(map.get("particular"))) {
                        Snackbar.make(v, R.string.particulars_incorrect_error,
                                Snackbar.LENGTH_LONG).show();
                        error = true;
                        break;
                    } else if (!map.containsKey("amount")) {
                        Snackbar.make(v, R.string.particulars_incorrect_error,
                                Snackbar.LENGTH_LONG).show();
                        error = true;
                        break;
                    } else if ((map.get("amount").trim().equals("")) || (map.get("amount").trim().equals("-")) || (map.get("amount").trim().equals("."))) {
                        Snackbar.make(v, R.string.particulars_incorrect_error,
                                Snackbar.LENGTH_LONG).show();
                        error = true;
                        break;
                    }
                }

                // Builds the XML from the current field values and the shared rows; the voucher
                // date is taken from Util rather than from the button text.
                if (!error) {
                    Util.showProgressDialog(getContext(), null, "please wait... ", true);
                    String request = null;
                    if (Util.isSource(Util.SOURCE_RECEIPT))
                        request = TallyXMLS.createReceipt(Util.getDateForTally(), voucherType.getText().toString().trim()
                                , voucherNum.getText().toString().trim(), account.getText().toString().trim(), particularList,
                                masterId, createReceipt.getText().toString(), comments.getText().toString().trim());
                    if (Util.isSource(Util.SOURCE_PAYMENT))
                        request = TallyXMLS.createPayment(Util.getDateForTally(), voucherType.getText().toString().trim(), voucherNum.getText().toString().trim(),
                                account.getText().toString().trim(), particularList, masterId, createReceipt.getText().toString(), comments.getText().toString().trim());
                    // Posted to the same addressURL used by the three lookups.
                    Util.getAsyncClient("Vouchers").post(getActivity(), addressURL, new StringEntity(request, "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();
                            try {
                                String response = new String(responseBody);
                                Log.d("VoucherResponse", "s" + response);
                                Response resp = serializer.read(Response.class, Util.cleanXml(response));
                                String created = resp.getCreated();
                                String altered = resp.getAltered();
                                // The created flag is checked before the altered flag; "1" in
                                // either gives the matching message, and anything else gives the
                                // generic error.
                                if (created.equals("1")) {
                                    Snackbar snackbar = Snackbar.make(rootView, "Created Successfully", Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                    Util.hideProgressDialog();
                                } else if (altered.equals("1")) {
                                    Snackbar snackbar = Snackbar.make(rootView, "Altered Successfully", Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                    Util.hideProgressDialog();
                                } else {
                                    Snackbar snackbar = Snackbar.make(rootView, "Error occured. Try Again", Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                    Util.hideProgressDialog();
                                }
                            } catch (Exception e) {
                                Log.e("ReceiptLog", "error", e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // A failed request logs the error, tells the user to try again and
                            // closes the progress dialog.
                            Log.e("ReceiptLog", "", error);
                            Snackbar.make(rootView, "Error occured. Try Again", Snackbar.LENGTH_LONG).show();
                            Util.hideProgressDialog();
                        }
                    });
                }
            }
        });

        return rootView;
    }

    @Override
    public void changeDisplayedDates(String formattedDate) {
        // Receives a date already formatted for display; only the button text changes here.
        changeDate.setText(formattedDate);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on either field opens its full list of suggestions and moves focus to it.
        switch (v.getId()) {
            case R.id.voucher_type:
                voucherType.showDropDown();
                voucherType.requestFocus();
                break;
            case R.id.account:
                account.showDropDown();
                account.requestFocus();
                break;
        }
        // Returning false lets the field still handle the touch itself, so the cursor and keyboard
        // behave as usual.
        return false;
    }
}
