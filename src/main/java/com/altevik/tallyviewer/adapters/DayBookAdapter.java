/*
 * Shows day book vouchers in a RecyclerView, one card per map in list, with labelled account,
 * date, amounts, voucher number and type. The constructor stores the voucher list and three lists
 * of per-voucher entry lists in static fields. The row click listener reads those same static
 * fields at the clicked position. When the context implements AlterVoucher, a tap passes that
 * voucher's map and its three entry lists to alterVoucher. The map keys are the string constants
 * declared here.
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

public class DayBookAdapter extends RecyclerView.Adapter<DayBookAdapter.ViewHolder>{

    /**
     * These fields are static and are written by every constructor call, so the click handlers in
     * every holder read whatever the most recently built adapter stored.
     */
    public static ArrayList<HashMap<String, String>> list;
    public static Context context;
    /**
     * The three entry lists are indexed by voucher position, in parallel with list. Element i
     * holds the entries of the voucher at list.get(i).
     */
    public static ArrayList<ArrayList<HashMap<String, String>>> ledgerEntriesListItem =
            new ArrayList<ArrayList<HashMap<String, String>>>();

    public static ArrayList<ArrayList<HashMap<String, String>>> inventoryEntriesListItem =
            new ArrayList<ArrayList<HashMap<String, String>>>();

    public static ArrayList<ArrayList<HashMap<String, String>>> ledgerListEntriesListItem =
            new ArrayList<ArrayList<HashMap<String, String>>>();

    /**
     * Map keys that the code building the voucher maps must use exactly, including case;
     * VOUCHER_NUMBER is "VoucherNumber".
     */
    public static final String PARTICULAR_NAME = "particularName";
    public static final String ACCOUNT_NAME = "accountName";
    public static final String DEBIT_AMOUNT= "debitAmount";
    public static final String CREDIT_AMOUNT = "creditAmount";
    public static final String DATE = "date";
    public static final String GODOWN_NAME = "godownName";
    public static final String AMOUNT = "amount";
    public static final String QUANTITY = "quantity";
    public static final String RATE = "rate";
    public static final String DISCOUNT = "discount";
    public static final String VOUCHER_TYPE = "voucherType";
    public static final String VOUCHER_NUMBER = "VoucherNumber";
    public static final String SALES_LEDGER = "salesLedger";
    public static final String PARTYNAME = "partyName";
    public static final String NARRATION = "narration";
    public static final String OTHER_VAT_RATE = "otherVatRate";
    public static final String OTHER_VAT_AMOUNT = "otherVatAmount";
    public static final String OTHER_LEDGER_NAME = "otherLedgerName";
    public static final String MASTERID = "masterId";


    /**
     * The assignments through this set the shared static fields described above, not per-instance
     * state.
     */
    public DayBookAdapter( Context context, ArrayList<HashMap<String, String>> list,
                           ArrayList<ArrayList<HashMap<String, String>>> ledgerEntriesListItem,
                           ArrayList<ArrayList<HashMap<String, String>>> inventoryEntriesListItem,
                           ArrayList<ArrayList<HashMap<String, String>>> ledgerListEntriesListItem){
        this.context = context;
        this.list = list;
        notifyDataSetChanged();
        this.ledgerEntriesListItem = ledgerEntriesListItem;
        this.inventoryEntriesListItem = inventoryEntriesListItem;
        this.ledgerListEntriesListItem = ledgerListEntriesListItem;
    }

    @Override
    public DayBookAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.day_book_item, parent, false);
        return new DayBookAdapter.ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(DayBookAdapter.ViewHolder holder, int position) {
        // The map is logged in full each time a row is bound.
        HashMap<String, String> map = list.get(position);
        Log.d("svision", "map: " + map.toString());
        // Each field is set when its key exists, with a label in front, and emptied otherwise. For
        // example, voucher number "12" is shown as "Voucher Number : 12".
        if(map.containsKey(DayBookAdapter.ACCOUNT_NAME)){
            holder.particularName.setText(map.get(DayBookAdapter.ACCOUNT_NAME));
        } else {
            holder.particularName.setText("");
        }

        if(map.containsKey(DayBookAdapter.DATE)){
            holder.date.setText("Date : " +map.get(DayBookAdapter.DATE));
        } else {
            holder.date.setText("");
        }

        if(map.containsKey(DayBookAdapter.DEBIT_AMOUNT)){
            holder.debitAmount.setText("Debit Amount : " +map.get(DayBookAdapter.DEBIT_AMOUNT));
        } else {
            holder.debitAmount.setText("");
        }

        if(map.containsKey(DayBookAdapter.CREDIT_AMOUNT)){
            holder.creditAmount.setText("Credit Amount : " +map.get(DayBookAdapter.CREDIT_AMOUNT));
        } else {
            holder.creditAmount.setText("");
        }

        if(map.containsKey(DayBookAdapter.VOUCHER_NUMBER)){
            holder.voucherNumber.setText("Voucher Number : " +map.get(DayBookAdapter.VOUCHER_NUMBER));
        } else {
            holder.voucherNumber.setText("");
        }

        if(map.containsKey(DayBookAdapter.VOUCHER_TYPE)){
            holder.voucherType.setText("Voucher Type : " + map.get(DayBookAdapter.VOUCHER_TYPE));
        } else {
            holder.voucherType.setText("");
        }

    }

    @Override
    public int getItemCount() {
        // The count comes from list alone, so each of the three entry lists must have at least as
        // many elements for a click not to go out of range.
        return list.size();
    }

    /**
     * Looks up the six text views once per inflated card, and attaches the tap handler that starts
     * voucher alteration.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView particularName;
        public TextView date;
        public TextView debitAmount;
        public TextView creditAmount;
        public TextView voucherNumber;
        public TextView voucherType;

        public ViewHolder(final View itemView) {

            super(itemView);
            particularName = (TextView) itemView.findViewById(R.id.particular_name);
            date = (TextView) itemView.findViewById(R.id.voucher_date);
            debitAmount = (TextView) itemView.findViewById(R.id.debit_amount);
            creditAmount = (TextView) itemView.findViewById(R.id.credit_Amount);
            voucherNumber = (TextView) itemView.findViewById(R.id.voucher_number);
            voucherType = (TextView) itemView.findViewById(R.id.voucher_type);

            // The listener is attached once per holder and reads the position at click time, so it
            // stays correct after the holder is rebound to another row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same index selects the voucher and its entry lists. With pos 3, the map
                    // is list.get(3) and the entries are element 3 of each of the three lists.
                    int pos = getPosition();
                    // A context that does not implement AlterVoucher makes the tap do nothing.
                    if(context instanceof AlterVoucher){
                        ((AlterVoucher) context).alterVoucher(list.get(pos),
                                ledgerEntriesListItem.get(pos),
                                inventoryEntriesListItem.get(pos),
                                ledgerListEntriesListItem.get(pos));
                    }

                }
            });

        }

    }

    /**
     * Receives a voucher's field map with its ledger, inventory and ledger-list entry lists, in
     * the order the row click passes them.
     */
    public interface AlterVoucher{
        public void alterVoucher(HashMap<String,String> map, ArrayList<HashMap<String, String>> outstanding,
                                 ArrayList<HashMap<String, String>> inventory, ArrayList<HashMap<String, String>> ledger);
    }
}
