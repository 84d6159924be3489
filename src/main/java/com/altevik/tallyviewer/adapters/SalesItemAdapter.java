/*
 * Backs an editable sales or order item grid in which each row is a string map that the row's text
 * fields both show and write back into. onCreateViewHolder gives every item view six TextWatchers,
 * and onBindViewHolder points them at the row index being shown. When the user edits a field, its
 * watcher stores the text in that row's map, recomputes the discount and line amount, writes the
 * results into the neighbouring fields, and then calls the TaxCallback and, if the context is a
 * Communicator, its calculateAmount. Choosing a known particular fills the rate and VAT rate from
 * parallel lookup lists and clears the row's other inputs.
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
import android.widget.TextView;

import com.altevik.tallyviewer.R;
import com.altevik.tallyviewer.utility.Communicator;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesItemAdapter extends RecyclerView.Adapter<SalesItemAdapter.ViewHolder> implements View.OnTouchListener {
    /**
     * Keys into each row map; every value is kept as a string and parsed to a double only when
     * amounts are computed.
     */
    public static final String PARTICULAR = "particular";
    public static final String QUANTITY = "quantity";
    /**
     * The rate text is expected to carry its number before the first "/", and only that part is
     * parsed, so "50/kg" gives 50.
     */
    public static final String RATE = "rate";
    public static final String AMOUNT = "amount";
    public static final String SALES_LEDGER = "sales_ledger";
    public static final String DISCOUNT_PER = "discount_per";
    public static final String DISCOUNT_AMT = "discount_amt";
    public static final String RATE_OF_VAT = "rate_of_vat";
    /**
     * Read only by calculateAmount, where it is multiplied by quantity times rate and added to the
     * amount, so 0.05 adds five percent.
     */
    public static final String SALES_RATE = "sales_rate";
    ArrayList<HashMap<String, String>> list;
    ArrayList<String> particularsNames, salesLedgerNames,rate,rateOfvat;
    Context context;
    TaxCallback tax;

    /**
     * particularsNames, rate and rateOfvat are read as parallel lists: the index of a particular's
     * name is used to fetch its rate and its VAT rate.
     */
    public SalesItemAdapter(Context context, ArrayList<HashMap<String, String>> list, ArrayList<String> particularsNames, ArrayList<String> salesLedgerNames,ArrayList<String> rate,ArrayList<String> rateOfvat, TaxCallback tax) {
        this.context = context;
        this.list = list;
        this.particularsNames = particularsNames;
        this.salesLedgerNames = salesLedgerNames;
        this.rate = rate;
        this.rateOfvat = rateOfvat;
        this.tax = tax;
    }

    @Override
    public SalesItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One set of watchers is made per inflated view, not per bind, so the same watcher objects
        // serve whatever row the recycled view shows next.
        View itemView = LayoutInflater.from(context).inflate(R.layout.sales_n_orders_particulars_item, parent, false);
        ParticularTextListener pL = new ParticularTextListener(itemView);
        QuantityTextListener qL = new QuantityTextListener(itemView);
        RateTextListener rL = new RateTextListener(itemView);
        SaleLedgerTextListener sL = new SaleLedgerTextListener(itemView);
        DiscountPerListener dpL = new DiscountPerListener(itemView);
        DiscountAmtListener daL = new DiscountAmtListener(itemView);
        return new ViewHolder(itemView, pL, qL, rL, sL, dpL, daL);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        HashMap<String, String> map = list.get(position);

//        making adapter for particulars
        ArrayAdapter<String> particularsNamesAdapter = new ArrayAdapter<String>(context, R.layout.auto_complete_list, particularsNames);

        // The particulars and sales ledger fields get their suggestions from fresh ArrayAdapters
        // over the shared name lists on every bind.
        holder.particulars.setAdapter(particularsNamesAdapter);
//    making adapter for ledgers
        ArrayAdapter<String> salesAdapter = new ArrayAdapter<String>(context, R.layout.auto_complete_list, salesLedgerNames);
        holder.salesLedger.setAdapter(salesAdapter);

//  updating the position of every text listener inside the ViewHolder

        holder.pL.updatePosition(position);
        // Positions are updated before any setText below, because setText fires the watchers and
        // they must write into the map of the row now being bound and not the previous one.
        holder.qL.updatePosition(position);
        holder.rL.updatePosition(position);
        holder.sL.updatePosition(position);
        holder.dpL.updatePosition(position);
        holder.daL.updatePosition(position);


        // A field whose key is absent from the map is left with whatever text the recycled view
        // already held.
        if (map.containsKey(PARTICULAR))
            holder.particulars.setText(map.get(PARTICULAR));
        if (map.containsKey(QUANTITY))
            holder.quantity.setText(map.get(QUANTITY));
        if (map.containsKey(RATE))
            holder.rate.setText(map.get(RATE));
        if (map.containsKey(AMOUNT))
            holder.amount.setText(map.get(AMOUNT));
        if (map.containsKey(SALES_LEDGER))
            holder.salesLedger.setText(map.get(SALES_LEDGER));
        if (map.containsKey(DISCOUNT_PER))
            holder.discountPer.setText(map.get(DISCOUNT_PER));
        if (map.containsKey(DISCOUNT_AMT))
            holder.discountAmt.setText(map.get(DISCOUNT_AMT));


        // The click handler captures the position given to this bind.
        holder.deleteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.remove(position);
                // If the last row was removed, a blank row is added in its place so the grid
                // always holds at least one row, with VAT rate "0.0" so later tax work has a
                // number to parse.
                if (list.size() == 0) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put(SalesItemAdapter.PARTICULAR, "");
                    map.put(SalesItemAdapter.QUANTITY, "");
                    map.put(SalesItemAdapter.RATE, "");
                    map.put(SalesItemAdapter.AMOUNT, "");
                    map.put(SalesItemAdapter.SALES_LEDGER, "");
                    map.put(SalesItemAdapter.SALES_RATE, "");
                    map.put(SalesItemAdapter.DISCOUNT_PER, "");
                    map.put(SalesItemAdapter.DISCOUNT_AMT, "");
                    map.put(SalesItemAdapter.RATE_OF_VAT, "0.0");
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
     * Computes quantity × rate, plus that product times SALES_RATE, minus DISCOUNT_AMT, stores the
     * result under AMOUNT and returns it. Any value that is missing or fails to parse counts as 0.
     * Example: quantity "2", rate "50/kg", sales rate "0.05", discount "10" give 100 + 5 − 10 =
     * 95.0.
     */
    double calculateAmount(HashMap map) {

        double quantity = 0;
        try {
            quantity = Double.parseDouble((String) map.get(QUANTITY));
        } catch (Exception e) {
            quantity = 0;
        }
        double rate = 0;
        try {
            // If the rate has no "/", indexOf gives −1, substring throws, and the rate counts as
            // 0.
            rate = Double.parseDouble(((String) map.get(RATE)).substring(0, ((String) map.get(RATE)).indexOf("/")));
        } catch (Exception e) {
            rate = 0;
        }
        double sales_rate = 0;
        try {
            sales_rate = Double.parseDouble((String) map.get(SALES_RATE));
        } catch (Exception e) {
            sales_rate = 0;
        }
        double discount_amt = 0;
        try {
            discount_amt = Double.parseDouble((String) map.get(DISCOUNT_AMT));
        } catch (Exception e) {
            discount_amt = 0;
        }

        double amount = quantity * rate;
        amount = amount + amount * sales_rate - discount_amt;
        map.put(AMOUNT, Double.toString(amount));
        return amount;
    }

    /**
     * Returns false so touches are never consumed here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Only records the sales ledger text for the row; it recomputes nothing.
     */
    private class SaleLedgerTextListener implements TextWatcher {
        private int position;
        private View itemView;

        SaleLedgerTextListener(View view) {
            this.itemView = view;
        }

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            list.get(position).put(SALES_LEDGER, s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


    /**
     * On each rate change, stores the text, recomputes the discount amount from the stored
     * discount percentage and the line amount, and pushes both into the row's views before asking
     * the callbacks to total again.
     */
    private class RateTextListener implements TextWatcher {
        private int position;
        private View itemView;

        RateTextListener(View view) {
            this.itemView = view;
        }

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // `map` and `list.get(position)` are the same object, so writes through either are
            // seen by the other.
            HashMap<String, String> map = list.get(position);
            list.get(position).put(RATE, s.toString());
            double disc_per = 0;
//        calculating discount per
            try {
                disc_per = Double.parseDouble(map.get(DISCOUNT_PER));
            } catch (Exception e) {
                disc_per = 0;
            }
            double amount = 0;
            try {
                // Any parse failure, such as an empty quantity or a rate without "/", makes the
                // base amount 0.
                double rate = Double.parseDouble(map.get(RATE).substring(0, map.get(RATE).indexOf("/")));
                double quantity = Double.parseDouble(map.get(QUANTITY));
                amount = rate * quantity;
            } catch (Exception e) {
                amount = 0;
            }
            // Example: rate "40/x", quantity "5" and discount percent "10" give a base of 200, a
            // discount of 20.0 and an amount of 180.0.
            double disc_amt = amount * disc_per / 100;
            amount = amount - disc_amt;
            // Setting the discount amount text here fires DiscountAmtListener, which stores the
            // text but recomputes nothing unless that field has focus.
            try {
                map.put(DISCOUNT_AMT, Double.toString(disc_amt));
                map.put(AMOUNT, Double.toString(amount));
                map.put(RATE, s.toString());
                ((EditText) itemView.findViewById(R.id.discount_amount)).setText(Double.toString(disc_amt));
                ((TextView) itemView.findViewById(R.id.item_total_amount)).setText(Double.toString(amount));
                // The total shown is then replaced by calculateAmount, which also adds the
                // SALES_RATE share. With the numbers above and a sales rate of 0.05 it shows 200 +
                // 10 − 20 = 190.0.
                amount = Double.parseDouble(map.get(AMOUNT));
                ((TextView) itemView.findViewById(R.id.item_total_amount)).setText(Double.toString(calculateAmount(list.get(position))));
//                calculating total amount
                tax.calculateTax();
                tax.notifyChanged();
                if (context instanceof Communicator) {
                    ((Communicator) context).calculateAmount();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Same steps as the rate watcher, started by a quantity change instead. The final total also
     * comes from calculateAmount and so includes SALES_RATE.
     */
    private class QuantityTextListener implements TextWatcher {
        private int position;
        private View itemView;

        QuantityTextListener(View view) {
            this.itemView = view;
        }

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The quantity is stored before parsing, so the computation below reads the new value.
            HashMap<String, String> map = list.get(position);
            list.get(position).put(QUANTITY, s.toString());
            double disc_per = 0;
//        calculating discount per
            try {
                disc_per = Double.parseDouble(map.get(DISCOUNT_PER));
            } catch (Exception e) {
                disc_per = 0;
            }
            double amount = 0;
            try {
                double rate = Double.parseDouble(map.get(RATE).substring(0, map.get(RATE).indexOf("/")));
                double quantity = Double.parseDouble(map.get(QUANTITY));
                amount = rate * quantity;
            } catch (Exception e) {
                amount = 0;
            }
            double disc_amt = amount * disc_per / 100;
            amount = amount - disc_amt;
            try {
                map.put(DISCOUNT_AMT, Double.toString(disc_amt));
                map.put(AMOUNT, Double.toString(amount));
                ((EditText) itemView.findViewById(R.id.discount_amount)).setText(Double.toString(disc_amt));
                ((TextView) itemView.findViewById(R.id.item_total_amount)).setText(Double.toString(amount));
                amount = Double.parseDouble(map.get(AMOUNT));
                ((TextView) itemView.findViewById(R.id.item_total_amount)).setText(Double.toString(calculateAmount(list.get(position))));
//                calculating total amount
                tax.calculateTax();
                tax.notifyChanged();
                if (context instanceof Communicator) {
                    ((Communicator) context).calculateAmount();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Stores the particular text on every change, but fills or clears the other fields only while
     * the particulars field has focus. Text set during binding, with the field unfocused,
     * therefore does not wipe the row.
     */
    private class ParticularTextListener implements TextWatcher {
        private int position;
        private View itemView;

        ParticularTextListener(View view) {
            this.itemView = view;
        }

        public void updatePosition(int position) {
            this.position = position;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            list.get(position).put(PARTICULAR, s.toString());
            if (itemView.findViewById(R.id.particulars).hasFocus()) {
                // Only an exact match of the trimmed text against particularsNames picks up a rate
                // and VAT rate. Partial text matches nothing but still clears the fields below.
                String particularName = (((AutoCompleteTextView) itemView.findViewById(R.id.particulars)).getText().toString().trim());
                if (particularsNames.contains(particularName)) {
                    int particularName_pos = particularsNames.indexOf(particularName);
                    try {
                        ((EditText) itemView.findViewById(R.id.rate)).setText(rate.get(particularName_pos));
                        // A VAT rate held as the text "null" is stored as "0.0" so it can still be
                        // parsed as a number.
                        if(rateOfvat.get(particularName_pos).equals("null")){
                            list.get(position).put(RATE_OF_VAT, "0.0");
                        }else {
                            list.get(position).put(RATE_OF_VAT, rateOfvat.get(particularName_pos));
                        }
                        Log.d("svision","on particular change"+ particularsNames.toString()+"\n"+ rateOfvat.toString());
                    } catch (Exception e) {
                    }
                }
                // Whenever the particulars field changes while focused, the row's quantity,
                // ledger, discounts and amount are cleared in the map and then in the views.
                // Clearing the quantity view fires QuantityTextListener again.
                list.get(position).put(SalesItemAdapter.QUANTITY, "");
                list.get(position).put(SalesItemAdapter.SALES_LEDGER, "");
                list.get(position).put(SalesItemAdapter.DISCOUNT_PER, "");
                list.get(position).put(SalesItemAdapter.DISCOUNT_AMT, "");
                list.get(position).put(SalesItemAdapter.AMOUNT, "");

                ((EditText) itemView.findViewById(R.id.quantity)).setText("");
                ((EditText) itemView.findViewById(R.id.discount_percentage)).setText("");
                ((EditText) itemView.findViewById(R.id.discount_amount)).setText("");
                ((AutoCompleteTextView) itemView.findViewById(R.id.sales_ledgers)).setText("");
                ((TextView) itemView.findViewById(R.id.item_total_amount)).setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Implemented by the owner of the adapter. Each watcher that recomputes an amount calls
     * calculateTax and then notifyChanged, in that order.
     */
    public interface TaxCallback {
        void calculateTax();

        void notifyChanged();
    }

    /**
     * Turns a typed discount percentage into a discount amount and a line amount, and writes both
     * into the row.
     */
    private class DiscountPerListener implements TextWatcher {
        private int position;
        private View itemView;

        DiscountPerListener(View view) {
            this.itemView = view;
        }

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            HashMap<String, String> map = list.get(position);
            list.get(position).put(SalesItemAdapter.DISCOUNT_PER, s.toString());
            // Recomputes only when rate or quantity has text and the percentage field has focus.
            // The focus check keeps the percentage text that DiscountAmtListener writes from
            // starting a second computation here.
            if (((EditText) itemView.findViewById(R.id.rate)).getText().length() != 0 || ((EditText) itemView.findViewById(R.id.quantity)).getText().length() != 0) {
                if (itemView.findViewById(R.id.discount_percentage).hasFocus()) {
                    double disc_per = 0;
//        calculating discount per
                    try {
                        disc_per = Double.parseDouble(map.get(DISCOUNT_PER));
                    } catch (Exception e) {
                        disc_per = 0;
                    }
                    double amount = 0;
                    try {
                        double rate = Double.parseDouble(map.get(RATE).substring(0, map.get(RATE).indexOf("/")));
                        double quantity = Double.parseDouble(map.get(QUANTITY));
                        amount = rate * quantity;
                    } catch (Exception e) {
                        amount = 0;
                    }
                    // Example: base 200 with "15" percent gives a discount of 30.0 and an amount
                    // of 170.0. This total is base minus discount and does not go through
                    // calculateAmount, so SALES_RATE is not added.
                    double disc_amt = amount * disc_per / 100;
                    amount = amount - disc_amt;

                    map.put(DISCOUNT_AMT, Double.toString(disc_amt));
                    map.put(AMOUNT, Double.toString(amount));
                    ((EditText) itemView.findViewById(R.id.discount_amount)).setText(Double.toString(disc_amt));
                    ((TextView) itemView.findViewById(R.id.item_total_amount)).setText(Double.toString(amount));
                    Log.d("svision","Rate Of vat"+list.get(position).get(RATE_OF_VAT));
//                calculating total amount
                    tax.calculateTax();
                    tax.notifyChanged();
                    if (context instanceof Communicator) {
                        ((Communicator) context).calculateAmount();
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Reverse of DiscountPerListener: turns a typed discount amount into a percentage and a line
     * amount.
     */
    private class DiscountAmtListener implements TextWatcher {
        private int position;
        private View itemView;

        DiscountAmtListener(View view) {
            this.itemView = view;
        }

        public void updatePosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            HashMap<String, String> map = list.get(position);
            list.get(position).put(SalesItemAdapter.DISCOUNT_AMT, s.toString());
            if (((EditText) itemView.findViewById(R.id.rate)).getText().length() != 0 || ((EditText) itemView.findViewById(R.id.quantity)).getText().length() != 0) {
                // Runs only while the discount amount field has focus, so the amount text written
                // by the rate, quantity or percentage watchers does not set off a computation
                // here.
                if (itemView.findViewById(R.id.discount_amount).hasFocus()) {
                    double disc_amt = 0;
//        parsing discount amount
                    try {
                        disc_amt = Double.parseDouble(map.get(DISCOUNT_AMT));
                    } catch (Exception e) {
                        disc_amt = 0;
                    }
                    double amount = 0;
                    try {
                        double rate = Double.parseDouble(map.get(RATE).substring(0, map.get(RATE).indexOf("/")));
                        double quantity = Double.parseDouble(map.get(QUANTITY));
                        amount = rate * quantity;
                    } catch (Exception e) {
                        amount = 0;
                    }
                    // A base of 0 gives a percentage of 0 rather than dividing by zero. Example: a
                    // discount of 30 on a base of 200 gives 15.0 percent and an amount of 170.0.
                    double disc_per = amount == 0 ? 0 : disc_amt / amount * 100;
                    amount = amount - disc_amt;

                    map.put(DISCOUNT_AMT, Double.toString(disc_amt));
                    map.put(AMOUNT, Double.toString(amount));
                    ((EditText) itemView.findViewById(R.id.discount_percentage)).setText(Double.toString(disc_per));
                    ((TextView) itemView.findViewById(R.id.item_total_amount)).setText(Double.toString(amount));


//                calculating total amount
                    tax.calculateTax();
                    tax.notifyChanged();
                    if (context instanceof Communicator) {
                        ((Communicator) context).calculateAmount();
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Holds the row's views and its six watchers. Each watcher is attached to its field once, at
     * construction, and reused when the view is recycled.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ParticularTextListener pL;
        public QuantityTextListener qL;
        public RateTextListener rL;
        public SaleLedgerTextListener sL;
        public DiscountPerListener dpL;
        public DiscountAmtListener daL;
        public AutoCompleteTextView particulars;
        public TextView amount;
        public AutoCompleteTextView salesLedger;
        public ImageButton deleteRow;
        EditText quantity, rate, discountPer, discountAmt;

        public ViewHolder(View itemView, ParticularTextListener pL, QuantityTextListener qL, RateTextListener rL, SaleLedgerTextListener sL, DiscountPerListener dpL, DiscountAmtListener daL) {
            super(itemView);
            this.pL = pL;
            this.qL = qL;
            this.rL = rL;
            this.sL = sL;
            this.dpL = dpL;
            this.daL = daL;

            particulars = (AutoCompleteTextView) itemView.findViewById(R.id.particulars);
            particulars.addTextChangedListener(this.pL);
            quantity = (EditText) itemView.findViewById(R.id.quantity);
            quantity.addTextChangedListener(this.qL);
            rate = (EditText) itemView.findViewById(R.id.rate);
            rate.addTextChangedListener(this.rL);
            amount = (TextView) itemView.findViewById(R.id.item_total_amount);
            salesLedger = (AutoCompleteTextView) itemView.findViewById(R.id.sales_ledgers);
            salesLedger.addTextChangedListener(this.sL);
            discountPer = (EditText) itemView.findViewById(R.id.discount_percentage);
            discountPer.addTextChangedListener(this.dpL);
            discountAmt = (EditText) itemView.findViewById(R.id.discount_amount);
            discountAmt.addTextChangedListener(this.daL);
            deleteRow = (ImageButton) itemView.findViewById(R.id.delete_row);
            // Touching either dropdown field takes focus, which the particular and discount
            // watchers need before they act, and opens the suggestion list. Returning false lets
            // the normal touch handling, such as cursor placement, still run.
            particulars.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    particulars.requestFocus();
                    particulars.showDropDown();
                    return false;
                }
            });

            salesLedger.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    salesLedger.requestFocus();
                    salesLedger.showDropDown();
                    return false;
                }
            });
        }
    }
}
