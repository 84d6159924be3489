/*
 * Shows transaction rows from string maps in a RecyclerView, with the layout, keys and view ids
 * given by the caller. from and to pair up by index for voucher number, date, type and closing
 * balance, so both need at least four entries. The ViewHolder reads the ids from the static to, so
 * all holders use the ids passed to the most recent constructor.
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

public class TransactionArrayAdapter extends RecyclerView.Adapter<TransactionArrayAdapter.ViewHolder> {

    private final Context context;
    private ArrayList<HashMap<String, String>> values;
    private String[] from;
    /**
     * Static so the static ViewHolder can read it; each constructor call replaces the ids for
     * every instance.
     */
    private static int[] to;
    private int layout;

    public TransactionArrayAdapter(Context context, ArrayList<HashMap<String, String>> values,
                                   int layout, String[] from, int[] to){
        this.context = context;
        this.values = values;
        this.layout = layout;
        this.from = from;
        TransactionArrayAdapter.to = to;
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> map = values.get(position);
        // Each field is shown when its key exists, even with a null value, and hidden with GONE
        // otherwise; setting visibility both ways stops recycled holders from keeping the last
        // row's state.
        if(map.containsKey(from[0]) ){
            holder.voucherNumber.setVisibility(View.VISIBLE);
            holder.voucherNumber.setText(map.get(from[0]));
        }
        else{
            holder.voucherNumber.setVisibility(View.GONE);
        }
        if(map.containsKey(from[1]) ){
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(map.get(from[1]));
        }
        else{
            holder.date.setVisibility(View.GONE);
        }
        if(map.containsKey(from[2])){
            holder.type.setVisibility(View.VISIBLE);
            holder.type.setText(map.get(from[2]));
        }
        else{
            holder.type.setVisibility(View.GONE);
        }
        if(map.containsKey(from[3]) ){
            holder.closingBalance.setVisibility(View.VISIBLE);
            holder.closingBalance.setText(map.get(from[3]));
        }
        else{
            holder.closingBalance.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ViewHolder(itemView);
    }


    /**
     * Looks up its four views once at creation, by their index in to.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView voucherNumber;
        public TextView date;
        public TextView type;
        public TextView closingBalance;

        public ViewHolder(View itemView){
            super(itemView);

            voucherNumber = (TextView) itemView.findViewById(to[0]);
            date = (TextView) itemView.findViewById(to[1]);
            type = (TextView) itemView.findViewById(to[2]);
            closingBalance = (TextView) itemView.findViewById(to[3]);
        }
    }
}
