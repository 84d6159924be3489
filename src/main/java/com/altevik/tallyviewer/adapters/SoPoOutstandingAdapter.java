/*
 * Shows rows of string maps in a RecyclerView, using a layout, keys and view ids given by the
 * caller. from lists the keys for name, party ledger, date, stock item and closing balance in that
 * order; to lists the matching view ids plus a sixth for the party ledger title. The ViewHolder
 * reads ids from the static to, so every holder uses the ids passed to the most recently
 * constructed adapter.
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

public class SoPoOutstandingAdapter extends RecyclerView.Adapter<SoPoOutstandingAdapter.ViewHolder> {

    private final Context context;
    private ArrayList<HashMap<String, String>> values;
    private String[] from;
    /**
     * Static so the static ViewHolder can read it; each constructor call replaces the ids for all
     * instances.
     */
    private static int[] to;
    private int layout;

    public SoPoOutstandingAdapter(Context context, ArrayList<HashMap<String, String>> values, int layout, String[] from, int[] to){
        this.context = context;
        this.values = values;
        this.layout = layout;
        this.from = from;
        SoPoOutstandingAdapter.to = to;
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(values.get(position).get(from[0]));
        // The party ledger and its title are hidden together when the key is absent and shown
        // again otherwise, because a recycled holder may keep the visibility of its previous row.
        if(values.get(position).containsKey(from[1])){
            holder.partyLedgerName.setVisibility(View.VISIBLE);
            holder.partyLedgerNameTitle.setVisibility(View.VISIBLE);
            holder.partyLedgerName.setText(values.get(position).get(from[1]));
        }
        else{
            holder.partyLedgerName.setVisibility(View.GONE);
            holder.partyLedgerNameTitle.setVisibility(View.GONE);
        }
        holder.date.setText(values.get(position).get(from[2]));
        holder.stockItemName.setText(values.get(position).get(from[3]));
        holder.closingBalance.setText(values.get(position).get(from[4]));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * to needs at least six ids; index 5 is the title view, while index 4 is the closing balance.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView partyLedgerName;
        public TextView date;
        public TextView stockItemName;
        public TextView partyLedgerNameTitle;
        public TextView closingBalance;

        public ViewHolder(View itemView){
            super(itemView);

            name = (TextView) itemView.findViewById(to[0]);
            partyLedgerName = (TextView) itemView.findViewById(to[1]);
            date = (TextView) itemView.findViewById(to[2]);
            stockItemName = (TextView) itemView.findViewById(to[3]);
            closingBalance = (TextView) itemView.findViewById(to[4]);
            partyLedgerNameTitle = (TextView) itemView.findViewById(to[5]);
        }
    }
}
