/*
 * Shows a form for creating or altering one stock item: its name, group, unit and category. When
 * the view is built, it picks the server address and posts three XML requests that add group,
 * category and unit names to lists. Those lists feed the autocomplete dropdowns and the checks
 * made at save time. On save, the three fields must match entries in those lists before a create
 * or alter request is posted with the old name, and the reply is reported in a Snackbar. A map and
 * button label given to newInstance prefill the form for editing.
 */
package com.altevik.tallyviewer;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.altevik.tallyviewer.utility.Util;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The fragment is the touch listener for the three dropdown fields, so that touching them opens
 * their suggestion list.
 */
public class StockItemFragment extends Fragment implements View.OnTouchListener {

    private EditText stockItemName;
    private AutoCompleteTextView stockItemGroup;
    private AutoCompleteTextView stockItemUnit;
    private AutoCompleteTextView stockItemCategory;
    private Button btnCreateStockItem;


    /**
     * These three lists are filled by the response handlers and read by the adapters and by save
     * validation; they are only appended to and are never cleared here.
     */
    ArrayList<String> stockItemGroupList = new ArrayList<>();
    ArrayList<String> stockItemUnitList = new ArrayList<>();
    ArrayList<String> stockItemCategoryList = new ArrayList<>();
    String addressURL = null;
    /**
     * Holds the name the item had before editing, or "" when creating; it is sent as the first
     * argument of TallyXMLS.createStockItem.
     */
    String oldStockItemName;
    /**
     * Only the two-argument factory sets map and text; when map is null the form is in create
     * mode.
     */
    HashMap<String, String> map;
    String text;


    public StockItemFragment() {
    }

    public static StockItemFragment newInstance() {
        StockItemFragment frag = new StockItemFragment();
        // A retained instance keeps its fields, such as map and text, across configuration
        // changes, although onCreateView still runs again for each new view.
        frag.setRetainInstance(true);
        return frag;
    }


    /**
     * The map uses the keys StockItemDisplay writes: stockItemName, group, baseunit and category.
     * text becomes the save button's label.
     */
    public static StockItemFragment newInstance(HashMap<String, String> map, String text) {
        StockItemFragment frag = new StockItemFragment();
        frag.setRetainInstance(true);
        frag.text=text;
        frag.map = map;
        Log.d("svision","stock item map"+ map);
        return frag;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stock_item, container, false);
        stockItemName = (EditText) view.findViewById(R.id.stock_item_name);
        stockItemGroup = (AutoCompleteTextView) view.findViewById(R.id.group_list);
        stockItemUnit = (AutoCompleteTextView) view.findViewById(R.id.unit);
        stockItemCategory = (AutoCompleteTextView) view.findViewById(R.id.category);
        btnCreateStockItem = (Button) view.findViewById(R.id.btnSave);
        stockItemGroup.setOnTouchListener(this);
        stockItemUnit.setOnTouchListener(this);
        stockItemCategory.setOnTouchListener(this);

        if (map != null) {
            // The button label is more than display text, because its trimmed value is later
            // passed as the last argument of createStockItem.
            btnCreateStockItem.setText(text);
            stockItemName.setText(map.get("stockItemName"));
            stockItemGroup.setText(map.get("group"));
            stockItemUnit.setText(map.get("baseunit"));
            stockItemCategory.setText(map.get("category"));

        }
        // Fetching Values from Shared Preferences
        if (Util.isDataSource(Util.DATA_SOURCE_TALLY_NET)) {
            addressURL = Util.TALLY_APPLICATION_SERVER;
        } else if (Util.isDataSource(Util.DATA_SOURCE_LAN)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            addressURL = sharedPref.getString("lan_address", "");
        }
        // The three fetches are started from doInBackground, and onPostExecute then binds the
        // lists to the dropdowns on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Each handler parses an Envelop and appends one name per returned element to its
                // list; parse errors and failures are only logged, which leaves that list without
                // new entries.
                Util.getClient("SCStockGroup").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchStockGroup(), "UTF-8"), "text/xml;charset=UTF-8", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                        Serializer serializer = new Persister();
                        try {
                            Envelop e = serializer.read(Envelop.class, Util.cleanXml(responseString));
                            List<StockGroup> stockgroups = e.getBody().getData().getCollection().getStockgroup();

                            for (StockGroup stockGroup : stockgroups) {
                                stockItemGroupList.add(stockGroup.getName());
                            }
                        } catch (Exception exception) {
                            Log.e("Larry1", "", exception);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {

                        Log.e("Larry", "", throwable);
                    }
                });
                Util.getClient("SCStockCategory").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchStockCategory(), "UTF-8"), "text/xml;charset=UTF-8", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                        Serializer serializer = new Persister();
                        try {
                            Envelop e = serializer.read(Envelop.class, Util.cleanXml(responseString));
                            List<StockCategory> stockCategories = e.getBody().getData().getCollection().getStockCategory();

                            for (StockCategory stockCategory : stockCategories) {
                                stockItemCategoryList.add(stockCategory.getName());
                            }

                        } catch (Exception exception) {
                            Log.e("Larry1", "", exception);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                        Log.e("Larry", "", throwable);
                    }
                });
                Util.getClient("SCStockUnit").post(getActivity(), addressURL, new StringEntity(TallyXMLS.fetchStockUnit(), "UTF-8"), "text/xml;charset=UTF-8", new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                        Serializer serializer = new Persister();
                        try {
                            // Unlike the group and category replies, the unit reply is parsed as
                            // received, without Util.cleanXml.
                            Envelop e = serializer.read(Envelop.class, responseString);
                            List<StockUnit> stockUnits = e.getBody().getData().getCollection().getStockUnit();

                            for (StockUnit stockUnit : stockUnits) {
                                stockItemUnitList.add(stockUnit.getName());
                            }

                        } catch (Exception exception) {
                            Log.e("Larry1", "", exception);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                        Log.e("Larry", "", throwable);
                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Each ArrayAdapter is built over one of the three lists and uses the
                // auto_complete_list row layout.
                ArrayAdapter<String> stockItemUnitAdapter = new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, stockItemUnitList);
                stockItemUnit.setAdapter(stockItemUnitAdapter);
                ArrayAdapter<String> stockItemGroupAdapter = new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, stockItemGroupList);
                stockItemGroup.setAdapter(stockItemGroupAdapter);
                ArrayAdapter<String> stockItemCategoryAdapter = new ArrayAdapter<>(getActivity(), R.layout.auto_complete_list, stockItemCategoryList);
                stockItemCategory.setAdapter(stockItemCategoryAdapter);

            }
        }.execute();

        btnCreateStockItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean error = false;
                // The check is an exact, case-sensitive match on the untrimmed text. For example,
                // "raw material" fails against "Raw Material", and so does a trailing space; an
                // empty list rejects every input. The name field is not checked.
                if(!stockItemGroupList.contains( stockItemGroup.getText().toString())){
                    stockItemGroup.setError(getString(R.string.stockGroup_incorrect_error));
                    error = true;
                }
                if(!stockItemUnitList.contains( stockItemUnit.getText().toString())){
                    stockItemUnit.setError(getString(R.string.state_incorrect_error));
                    error = true;
                }

                if(!stockItemCategoryList.contains(stockItemCategory.getText().toString() )){
                    stockItemCategory.setError(getString(R.string.state_incorrect_error));
                    error = true;
                }
                // The request is built only when all three fields passed; otherwise each failing
                // field shows its error.
                if (!error) {
                    Util.showProgressDialog(getContext(), "wait", "please wait...", false);
                    // In edit mode the name the item had when opened is sent, so the server can
                    // find the item even if the name field was changed.
                    if (map!=null){
                        oldStockItemName = map.get("stockItemName");
                    }else {
                        oldStockItemName="";
                    }

                    // The arguments are old name, new name, group, category and unit, then "" and
                    // the button label. Every value except the old name is trimmed.
                    String requestXml = TallyXMLS.createStockItem(oldStockItemName,stockItemName.getText().toString().trim(), stockItemGroup.getText().toString().trim(), stockItemCategory.getText().toString().trim(), stockItemUnit.getText().toString().trim(), "",btnCreateStockItem.getText().toString().trim());
                    Log.d("svision", "s" + requestXml);

                    Util.getAsyncClient("Vouchers").post(getActivity(), addressURL, new StringEntity(requestXml, "UTF-8"), "text/xml;charset=UTF-8", new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                            Serializer serializer = new Persister();

                            try {
                                String response = new String(responseBody);
                                Log.d("svision", "s" + response);
                                Response resp = serializer.read(Response.class, Util.cleanXml(response));
                                String created = resp.getCreated();
                                String altered = resp.getAltered();
                                // Created is checked before altered, so a reply with created equal
                                // to "1" is always reported as a creation; a null created value
                                // throws and is only logged in the catch.
                                if (created.equals("1")) {
                                    Snackbar snackbar = Snackbar.make(view, "Created Successfully", Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                    Util.hideProgressDialog();
                                } else if (altered.equals("1")) {
                                    Snackbar snackbar = Snackbar.make(view, "Altered Successfully", Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                    Util.hideProgressDialog();
                                } else {
                                    Snackbar snackbar = Snackbar.make(view, "Error occured. Try Again", Snackbar.LENGTH_LONG);
                                    snackbar.show();
                                    Util.hideProgressDialog();
                                }


                            } catch (Exception e) {
                                Log.e("Larry", "error", e);

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("Larry", "", error);
                            // A transport failure shows the same message as an unrecognised reply.
                            Snackbar.make(view, "Error occured. Try Again", Snackbar.LENGTH_LONG).show();
                        }
                    });
                    Util.hideProgressDialog();
                }
            }
        });

        return view;
    }


    /**
     * The switch chooses the field by view id, opens its full suggestion list even when no text
     * has been typed, and gives it focus.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.group_list:
                stockItemGroup.showDropDown();
                stockItemGroup.requestFocus();
                break;
            case R.id.category:
                stockItemCategory.showDropDown();
                stockItemCategory.requestFocus();
                break;
            case R.id.unit:
                stockItemUnit.showDropDown();
                stockItemUnit.requestFocus();
                break;
            default:
                break;
        }
        // Returning false lets the field go on with its normal touch handling, such as placing the
        // cursor.
        return false;
    }
}
