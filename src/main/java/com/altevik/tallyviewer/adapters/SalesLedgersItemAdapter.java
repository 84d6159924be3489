/*
 * Edits a list of extra sales-ledger rows through a RecyclerView; each row is a map of ledger
 * name, VAT amount and VAT rate, shown as an autocomplete name field, an amount field and a delete
 * button. Each ViewHolder gets two TextWatchers when it is created, and binding points them at the
 * row's index so typed text is written straight back into that row's map in list. A name found in
 * otherSaleLedgerNames takes its rate from the same index of otherRateOfVat, and calculateTax
 * later sets each row's amount from particularList. Edits are reported through
 * Communicator.calculateAmount when the context implements it.
 */
package com.altevik.tallyviewer.adapters;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageButton;

import com.altevik.tallyviewer.R;
import com.altevik.tallyviewer.utility.Communicator;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesLedgersItemAdapter extends RecyclerView.Adapter<SalesLedgersItemAdapter.ViewHolder> implements SalesItemAdapter.TaxCallback {


    Context context;
    /**
     * Rows being edited; the adapter changes these maps in place and adds or removes entries, so
     * the caller's list sees every edit.
     */
    ArrayList<HashMap<String, String>> list;
    /**
     * Parallel lists: the rate at index i in otherRateOfVat belongs to the ledger name at index i
     * in otherSaleLedgerNames.
     */
    ArrayList<String> otherSaleLedgerNames, otherRateOfVat;
    /**
     * Item lines read by calculateTax, each holding "rate_of_vat" and "amount" strings.
     */
    ArrayList<HashMap<String, String>> particularList;

    public SalesLedgersItemAdapter(Context context, ArrayList<HashMap<String, String>> list, ArrayList<String> otherSaleLedgerNames, ArrayList<String> otherRateOfVat, ArrayList<HashMap<String, String>> particularList) {
        this.context = context;
        this.list = list;

        this.otherSaleLedgerNames = otherSaleLedgerNames;
        this.otherRateOfVat = otherRateOfVat;
        this.particularList = particularList;
    }

    /**
     * Keys of each row map in list; amount and rate are stored as decimal strings such as "0.0".
     */
    public static final String OTHER_SALES_LEDGERS = "other_sales_ledgers";
    public static final String OTHER_VAT_AMOUNT = "other_vat_amount";
    public static final String OTHER_VAT_RATE = "other_vat_rate";

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public OtherSaleLedgerTextListener sL;
        public VatAmountTextListener vL;
        public AutoCompleteTextView otherSalesLedgers;
        public EditText etVatAmount;
        public ImageButton deleteRow;

        /**
         * The watchers are attached once here and kept for the holder's life; only their position
         * changes on each bind.
         */
        public ViewHolder(View itemView, OtherSaleLedgerTextListener sL, VatAmountTextListener vL) {
            super(itemView);
            this.sL = sL;
            this.vL = vL;
            otherSalesLedgers = (AutoCompleteTextView) itemView.findViewById(R.id.other_sales_ledgers);
            deleteRow = (ImageButton) itemView.findViewById(R.id.delete_row);
            etVatAmount = (EditText) itemView.findViewById(R.id.et_vat_amt);

            otherSalesLedgers.addTextChangedListener(this.sL);
            etVatAmount.addTextChangedListener(this.vL);

            //Ask autocomplete to show choices upon user touch
            otherSalesLedgers.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    otherSalesLedgers.requestFocus();
                    otherSalesLedgers.showDropDown();
                    // Returning false lets the field also handle the touch normally after the
                    // dropdown is shown.
                    return false;
                }
            });
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context).inflate(R.layout.other_sales_ledgers_item, parent, false);
        return new ViewHolder(itemView, new OtherSaleLedgerTextListener(itemView), new VatAmountTextListener(itemView));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        HashMap<String, String> map = list.get(position);
        final ArrayAdapter<String> otherSaleLedgerNamesAdapter = new ArrayAdapter<>(context, R.layout.auto_complete_list, otherSaleLedgerNames);
        holder.otherSalesLedgers.setAdapter(otherSaleLedgerNamesAdapter);

        // Positions must be updated before the setText calls below, because setText fires the
        // watchers, and they would otherwise write this row's text into the map of the row the
        // holder showed before.
        holder.sL.updatePosition(position);
        holder.vL.updatePosition(position);

        // When a key is absent the field keeps whatever text the recycled holder last showed.
        if (map.containsKey(OTHER_SALES_LEDGERS)) {

            holder.otherSalesLedgers.setText(map.get(OTHER_SALES_LEDGERS));

        }
        if (map.containsKey(OTHER_VAT_AMOUNT))
            holder.etVatAmount.setText(map.get(OTHER_VAT_AMOUNT));
        holder.deleteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time; notifyDataSetChanged rebinds every row
                // so the captured positions match the list again.
                list.remove(position);
                // Removing the only row puts back a blank one with amount and rate "0.0", so this
                // button never leaves the list empty.
                if (list.size() == 0) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(OTHER_SALES_LEDGERS, "");
                    map.put(OTHER_VAT_AMOUNT, "0.0");
                    map.put(OTHER_VAT_RATE, "0.0");
                    list.add(map);
                }
                notifyDataSetChanged();

            }
        });

    }


    @Override
    public int getItemCount() {
        return list.size();
    }

     /**
      * For each row, sums the amounts of particulars whose rate_of_vat equals the row's rate and
      * stores rate / 100 * sum as the row's VAT amount. For example, rate "5" with particulars at
      * 5.0 for 100 and 200 gives a sum of 300 and stores "15.0". A rate that fails to parse stays
      * at -1 and leaves that row unchanged. Only the maps change here; the fields show the new
      * amounts after notifyChanged.
      */
     @Override
     public void calculateTax() {
         for(HashMap<String,String> map : list){
             double totalAmt = 0, taxRate = -1;

             try{
                 taxRate = Double.parseDouble(map.get(OTHER_VAT_RATE));
             }catch (Exception e){
                 //RateOfVat wasn't a double. Leave it at -1
             }
             for(HashMap<String,String> particular : particularList){
                 // Particulars whose rate is the string "null" are skipped before any parsing.
                 if("null".equals(particular.get("rate_of_vat"))){
                     //Item does't have VAT, so ignore
                     continue;
                 }
                 if(Double.parseDouble(particular.get("rate_of_vat")) == taxRate){
                     totalAmt+= Double.parseDouble(particular.get("amount"));
                 }
             }

             if(taxRate != -1){
                 map.put(OTHER_VAT_AMOUNT, Double.toString(taxRate / 100 * totalAmt));
             }
         }
     }

     @Override
     public void notifyChanged() {
         notifyDataSetChanged();
     }

     /**
      * Keeps the row's ledger name in its map and, for a known name, fills in the row's VAT rate.
      */
     private class OtherSaleLedgerTextListener implements TextWatcher {
        private View itemView;
        private int position;

        OtherSaleLedgerTextListener(View itemView) {
            this.itemView = itemView;
        }


        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // map and list.get(position) are the same object, so the put below is visible through
            // map.
            HashMap<String, String> map = list.get(position);
            list.get(position).put(OTHER_SALES_LEDGERS, s.toString());
            // The name is trimmed before lookup, so " Sales " matches "Sales", while the stored
            // name above keeps the spaces.
            String salesLedger = ((AutoCompleteTextView) itemView.findViewById(R.id.other_sales_ledgers)).getText().toString().trim();
            // Rate lookup happens only while the row's amount is exactly "0.0"; any other amount
            // leaves the rate as it is and just logs.
            if ("0.0".equals(map.get(OTHER_VAT_AMOUNT))) {
                if (otherSaleLedgerNames.contains(salesLedger)) {
                    int otherSaleLedgerNamesPos = otherSaleLedgerNames.indexOf(salesLedger);
                    list.get(position).put(OTHER_VAT_RATE, otherRateOfVat.get(otherSaleLedgerNamesPos));
                    // The amount is "0.0" here, so the field is set to "0.0"; that setText fires
                    // VatAmountTextListener, which stores the same value and asks for a
                    // recalculation.
                    double amt = Double.parseDouble(map.get(OTHER_VAT_AMOUNT));
                    ((EditText) itemView.findViewById(R.id.et_vat_amt)).setText(Double.toString(amt));

                        if(context instanceof Communicator){
                            ((Communicator)context).calculateAmount();
                        }
                    } else {
                        // An unknown name resets the amount to "0.0" but keeps any rate stored
                        // earlier.
                        list.get(position).put(OTHER_VAT_AMOUNT, "0.0");
                        double amt = Double.parseDouble(map.get(OTHER_VAT_AMOUNT));
                        ((EditText) itemView.findViewById(R.id.et_vat_amt)).setText(Double.toString(amt));
                    }
                } else

                {
                    Log.d("svision", "in loop");
                }
            }

        @Override
        public void afterTextChanged (Editable s){

        }
    }

    /**
     * Stores every edit of the amount field into the row's map and asks a Communicator context to
     * recompute totals.
     */
    private class VatAmountTextListener implements TextWatcher {
        private View itemView;
        private int position;

        VatAmountTextListener(View itemView) {
            this.itemView = itemView;
        }

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            HashMap<String, String> map = list.get(position);
            map.put(OTHER_VAT_AMOUNT, s.toString());
            if(context instanceof Communicator){
                ((Communicator)context).calculateAmount();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
