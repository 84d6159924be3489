/*
 * Edits a list of receipt or payment lines, each a particular, picked from particularsNames, plus
 * an amount. The text views write back into the backing list as the user types. Each holder owns
 * two TextWatchers whose target index is reset on every bind, so edits land in the map of the row
 * currently shown. A row's delete button removes its map and refreshes the list. When the last row
 * is removed, one blank row takes its place, so the list is never empty.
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

import java.util.ArrayList;
import java.util.HashMap;

public class ReceiptPaymentItemAdapter extends RecyclerView.Adapter<ReceiptPaymentItemAdapter.ViewHolder>{

    /**
     * Shared with the caller, which can read the entered lines from it; the watchers and delete
     * buttons change it in place.
     */
    ArrayList<HashMap<String, String>> list;
    ArrayList<String> particularsNames;
    Context context;

    public static final String PARTICULAR = "particular";
    public static final String AMOUNT = "amount";

    public ReceiptPaymentItemAdapter(Context context, ArrayList<HashMap<String, String>> list,
                                     ArrayList<String> particularsNames){

        this.context = context;
        this.list = list;
        this.particularsNames = particularsNames;
    }

    @Override
    public ReceiptPaymentItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.receipt_payment_item, parent, false);
        // Every holder gets its own pair of watchers, so rebinding one card never redirects
        // another card's edits.
        return new ReceiptPaymentItemAdapter.ViewHolder(view,
                new ParticularTextListener(), new AmountTextListener());

    }

    @Override
    public void onBindViewHolder(ReceiptPaymentItemAdapter.ViewHolder holder, final int position) {

        HashMap<String, String> map = list.get(position);

        // A new suggestion adapter is built on every bind over the same particularsNames list.
        ArrayAdapter<String> particularsNamesAdapter = new ArrayAdapter<String>(context, R.layout.auto_complete_list,
                particularsNames);
        holder.particulars.setAdapter(particularsNamesAdapter);

        // The positions are updated before setText, because setText fires the watchers. Their
        // writes then go to this row's map rather than the row the holder showed before.
        holder.pL.updatePosition(position);
        holder.aL.updatePosition(position);

        // A key missing from the map leaves the field's current text unchanged.
        if(map.containsKey(ReceiptPaymentItemAdapter.PARTICULAR)){
            holder.particulars.setText(map.get(ReceiptPaymentItemAdapter.PARTICULAR));
        }

        if(map.containsKey(ReceiptPaymentItemAdapter.AMOUNT)){
            holder.amount.setText(map.get(ReceiptPaymentItemAdapter.AMOUNT));
        }

        // The position is fixed at bind time. After notifyDataSetChanged rebinds, each button
        // removes the row it now shows.
        holder.deleteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list.remove(position);

                // Deleting the only row leaves one row with empty particular and amount, so there
                // is always a line to type into.
                if(list.size() == 0){
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(ReceiptPaymentItemAdapter.PARTICULAR,"");
                    map.put(ReceiptPaymentItemAdapter.AMOUNT,"");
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

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ParticularTextListener pL;
        public AmountTextListener aL;

        public AutoCompleteTextView particulars;
        public EditText amount;
        public ImageButton deleteRow;


        /**
         * The watchers are attached once here and re-pointed on each bind through updatePosition.
         */
        public ViewHolder(final View itemView, ParticularTextListener pL, AmountTextListener aL) {
            super(itemView);

            this.pL = pL;
            this.aL = aL;

            particulars = (AutoCompleteTextView) itemView.findViewById(R.id.particulars);
            amount = (EditText) itemView.findViewById(R.id.amount);
            particulars.addTextChangedListener(this.pL);
            deleteRow = (ImageButton) itemView.findViewById(R.id.delete_row);

            // A touch focuses the field and opens all suggestions even before typing. Returning
            // false lets the normal touch handling go on.
            particulars.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    particulars.requestFocus();
                    particulars.showDropDown();
                    return false;
                }
            });

            amount.addTextChangedListener(this.aL);

        }
    }

    /**
     * Copies the particular text into the map at its current position on every change.
     */
    private class ParticularTextListener implements TextWatcher {
        private int position;


        public void updatePosition(int position) {
            this.position = position;


        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Each keystroke stores the full current text, not only the changed part.
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            list.get(position).put(ReceiptPaymentItemAdapter.PARTICULAR, charSequence.toString());

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }


    }



    /**
     * Copies the amount text into the map at its position, the same way as the particular watcher.
     */
    private class AmountTextListener implements TextWatcher {
        private int position;


        public void updatePosition(int position) {
            this.position = position;

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Log.d("svision", "hello amount");
            // Amounts are stored as raw text, so an empty field is stored as an empty string and
            // nothing is parsed here.
            list.get(position).put(ReceiptPaymentItemAdapter.AMOUNT, charSequence.toString());
            Log.d("svision", "amount" + charSequence.toString());
            Log.d("svision", "hello amount" + list.get(position).get(ReceiptPaymentItemAdapter.AMOUNT));
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }


    }
}
