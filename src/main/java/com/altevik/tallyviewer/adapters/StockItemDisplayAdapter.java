/*
 * Lists stock items from string maps, showing each item's name and a closing balance line, and
 * passes a tapped row's map to the context when it implements AlterStockItem. The ViewHolder is an
 * inner class, so its click handler reads the adapter's list and context directly.
 */
package com.altevik.tallyviewer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altevik.tallyviewer.R;

import java.util.ArrayList;
import java.util.HashMap;

  public class StockItemDisplayAdapter extends RecyclerView.Adapter<StockItemDisplayAdapter.ViewHolder> {

      /**
       * Keys read from each row map; only the name and closing balance keys are used when binding.
       */
      public static final String STOCK_ITEM_NAME = "stockItemName";
      public static final String BASEUNIT = "baseunit";
      public static final String GROUP = "group";
      public static final String CATEGORY = "category";
      public static final String CLOSING_BALANCE = "closingBalance";
      /**
       * Each adapter keeps its own list and context, which its ViewHolders reach.
       */
      public ArrayList<HashMap<String, String>> searchList;

      public ArrayList<HashMap<String, String>> list;
    public Context context;


    public StockItemDisplayAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView stockItem, closingbalance;


        public ViewHolder(View itemView) {
            super(itemView);

            stockItem = (TextView) itemView.findViewById(R.id.list_item_stockitem_name);
            closingbalance = (TextView) itemView.findViewById(R.id.stockitem_closingBalance);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read at click time, not bind time. Any exception from the lookup
                    // or the callback is logged, and the click does nothing.
                    int pos = getPosition();
                    Log.d("svision", "stockitem");
                    try {
                        if (context instanceof AlterStockItem) {
                            ((AlterStockItem) context).alterStockItem(list.get(pos));
                        }
                    } catch (Exception e) {
                        Log.e("svision", "", e);
                    }
                }
            });
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.stockitem_display, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        HashMap<String, String> map = list.get(position);

        // An absent name sets empty text rather than skipping, so a recycled holder never keeps
        // the previous item's name.
        if (map.containsKey(STOCK_ITEM_NAME)) {
            holder.stockItem.setText(map.get(STOCK_ITEM_NAME));
        } else {
            holder.stockItem.setText("");
        }
        // A present key with a null value shows "--". An absent key empties the view.
        if (map.containsKey(CLOSING_BALANCE)) {
            if (map.get(CLOSING_BALANCE) != null)
                holder.closingbalance.setText("Closing Balance  " + map.get(CLOSING_BALANCE));
            else {
                holder.closingbalance.setText("Closing Balance  " + "--");
            }
        } else {
            holder.closingbalance.setText("");
        }

    }


    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * Joins both numbers with ", \n" when both are present, otherwise returns whichever is
     * non-null, or null if neither is. For example, "123" and null give "123".
     */
    private String getPhoneNumbersFormatted(String ph, String mob) {
        if (ph != null && mob != null) {
            ph = ph + ", \n" + mob;
        } else if (ph == null) {
            if (mob != null) {
                ph = mob;
            } else {
                ph = null;
            }
        }
        return ph;
    }


    /**
     * Implemented by the hosting context to receive the tapped row's map, which is the list entry
     * itself.
     */
    public interface AlterStockItem {
        public void alterStockItem(HashMap<String, String> map);
    }


}
