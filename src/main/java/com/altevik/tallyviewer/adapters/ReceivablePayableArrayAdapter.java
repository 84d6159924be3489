/*
 * Binds a list of string maps to a RecyclerView for receivable or payable rows, filling five text
 * views per row. Each of the five map keys in `from` is paired by index with a view id in `to`,
 * and rows missing a key hide that view.
 */
package com.altevik.tallyviewer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReceivablePayableArrayAdapter extends RecyclerView.Adapter<ReceivablePayableArrayAdapter.ViewHolder> {

    /**
     * Static, so every instance of this adapter and every ViewHolder shares the array set by the
     * most recently constructed adapter.
     */
    private static int to[];
    private final Context context;
    private ArrayList<HashMap<String, String>> values;
    private int layout;
    private String[] from;

    /**
     * `from` and `to` must each have at least five entries, because index 0 to 4 of both are read
     * for every row. Index i of `from` names the map key shown in the view whose id is at index i
     * of `to`.
     */
    public ReceivablePayableArrayAdapter(Context context, ArrayList<HashMap<String, String>> values, int layout, String[] from, int[] to) {
        this.context = context;
        this.values = values;
        this.layout = layout;
        this.from = from;
        ReceivablePayableArrayAdapter.to = to;
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each field is either shown with its value or set to GONE. Because row views are
        // recycled, setting visibility both ways keeps a view from showing a value or a hidden
        // state left over from an earlier row.
        HashMap<String, String> map = values.get(position);
        if (map.containsKey(from[0])) {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(map.get(from[0]));
        } else {
            holder.name.setVisibility(View.GONE);
        }

        if (map.containsKey(from[1])) {
            holder.partyLedgerName.setVisibility(View.VISIBLE);
            holder.partyLedgerName.setText(map.get(from[1]));
        } else {
            holder.partyLedgerName.setVisibility(View.GONE);
        }

        if (map.containsKey(from[2])) {
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(map.get(from[2]));
        } else {
            holder.date.setVisibility(View.GONE);
        }

        if (map.containsKey(from[3])) {
            holder.billCreditPeriod.setVisibility(View.VISIBLE);
            holder.billCreditPeriod.setText(map.get(from[3]));
        } else {
            holder.billCreditPeriod.setVisibility(View.GONE);
        }

        if (map.containsKey(from[4])) {
            holder.closingBalance.setVisibility(View.VISIBLE);
            holder.closingBalance.setText(map.get(from[4]));
        } else {
            holder.closingBalance.setVisibility(View.GONE);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the view itself.
        View v = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Looks up the five text views once per inflated row through the shared static `to` ids, so a
     * layout must contain all five ids or the matching field is null.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name,  partyLedgerName, date, billCreditPeriod,closingBalance;

        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(to[0]);
            partyLedgerName = (TextView) v.findViewById(to[1]);
            date = (TextView) v.findViewById(to[2]);
            billCreditPeriod = (TextView) v.findViewById(to[3]);
            closingBalance = (TextView) v.findViewById(to[4]);
        }
    }
}
