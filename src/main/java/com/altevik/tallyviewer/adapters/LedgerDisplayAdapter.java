/*
 * Shows ledgers as RecyclerView cards with name, contact, phone and signed opening and closing
 * balances, drawn from searchList. Tapping a card opens a dialog of icons. Each icon starts an
 * activity for that ledger: contact details, bill-wise details, transactions, purchase or sale
 * orders, or alteration. Most of these receive the ledger name, while alteration receives the
 * whole map. The context and the row data live in static fields, which both the adapter and its
 * ViewHolder read.
 */
package com.altevik.tallyviewer.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevik.tallyviewer.BillwiseDetails;
import com.altevik.tallyviewer.ContactDetailsActivity;
import com.altevik.tallyviewer.LedgerAlterActivity;
import com.altevik.tallyviewer.R;
import com.altevik.tallyviewer.TransactionActivity;
import com.altevik.tallyviewer.ViewLedgerwisePoSo;

import java.util.ArrayList;
import java.util.HashMap;

public class LedgerDisplayAdapter extends RecyclerView.Adapter<LedgerDisplayAdapter.ViewHolder>{

    /**
     * Static so the nested static ViewHolder can build dialogs and start activities. Each new
     * adapter replaces both values for all holders.
     */
    public static Context context;
    public static ArrayList<HashMap<String, String>> searchList;


    /**
     * Keys expected in each ledger map; onBindViewHolder also reads several of them as literal
     * strings, so the two must stay equal.
     */
    public static final String GROUP ="group";
    public static final String LEDGERNAME = "name";
    public static final String CONTACT = "contact";
    public static final String PHONE = "phone";
    public static final String MOBILE = "mobile";
    public static final String OPENING_BALANCE = "openingBalance";
    public static final String CLOSING_BALANCE = "closingBalance";
    public static final String EMAIL = "email";
    public static final String ADDRESS_1 = "address1";
    public static final String ADDRESS_2 = "address2";
    public static final String ADDRESS_3 = "address3";
    public static final String STATE = "state";
    public static final String PINCODE = "pincode";
    public static final String FAX = "fax";

    /**
     * Rows, count and clicks all come from searchList; the list argument is not stored.
     */
    public LedgerDisplayAdapter(Context context, ArrayList<HashMap<String, String>> list, ArrayList<HashMap<String, String>> searchList){
        this.context = context;
        this.searchList = searchList;
    }

    @Override
    public LedgerDisplayAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.ledger_display_list_item, parent, false);
        return new LedgerDisplayAdapter.ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(LedgerDisplayAdapter.ViewHolder holder, int position) {
        // Every binding logs the full map.
        HashMap<String, String> map = searchList.get(position);
        Log.d("svision", "map: " + map.toString());

        String phone;
        String contact = map.get(LedgerDisplayAdapter.CONTACT);
        String phones = map.get(LedgerDisplayAdapter.PHONE);
        String mobile = map.get(LedgerDisplayAdapter.MOBILE);

        // Joins phone and mobile into one string, or gives null when both are missing.
        phone = getPhoneNumbersFormatted(phones, mobile);

        // A missing contact hides both the label and the value, so a recycled card never shows
        // another ledger's contact.
        if(contact == null){
            holder.contactTitle.setVisibility(View.GONE);
            holder.contact.setVisibility(View.GONE);
        }else {
            holder.contactTitle.setVisibility(View.VISIBLE);
            holder.contact.setVisibility(View.VISIBLE);
            holder.contact.setText(contact);
        }

        // The phone label and value are hidden together for the same reason.
        if(phone == null){
            holder.phoneTitle.setVisibility(View.GONE);
            holder.phone.setVisibility(View.GONE);
        }else {
            holder.phoneTitle.setVisibility(View.VISIBLE);
            holder.phone.setVisibility(View.VISIBLE);
            holder.phone.setText(phone);
        }

        // These defaults remain when the balance value is null, because startsWith then throws and
        // the empty catch keeps them.
        String opBal = "0.00 dr";
        String clBal = "0.00 dr";

        // A leading minus means debit: "-1500.00" becomes "1500.00 dr", and "2000.00" becomes
        // "2000.00 cr".
        try {
            if (map.get("openingBalance").startsWith("-")) {
                opBal = map.get("openingBalance").substring(1) + " dr";
            } else {
                opBal = map.get("openingBalance") + " cr";
            }
            Log.d("svision", "OPENING_BALANCE" + opBal);
        }catch(Exception e){

        }

        // The closing balance follows the same sign rule. For example, "-75.50" becomes "75.50
        // dr".
        try {
            if (map.get("closingBalance").startsWith("-")) {
                clBal = map.get("closingBalance").substring(1) + " dr";
            } else {
                clBal = map.get("closingBalance") + " cr";
            }

        }catch (Exception e){

        }

        // These literals equal the LEDGERNAME and CONTACT constants.
        if(map.containsKey("name")){
            holder.ledgerName.setText(map.get(LEDGERNAME));
        } else {
            holder.ledgerName.setText("");
        }

        // This sets the contact text a second time, after the visibility step above; an absent key
        // empties the text.
        if(map.containsKey("contact")){
            holder.contact.setText(map.get(CONTACT));
        } else {
            holder.contact.setText("");
        }

        // Balances are written only when the key exists, and an absent key empties the view.
        if(map.containsKey("openingBalance")){
            holder.openingBalance.setText(opBal);
        } else {
            holder.openingBalance.setText("");
        }

        if(map.containsKey("closingBalance")){
            holder.closingBalance.setText(clBal);
        } else {
            holder.closingBalance.setText("");
        }

    }

    @Override
    public int getItemCount() {
        // Only searchList sets the row count, so a filtered list replaces the whole display.
        return searchList.size();
    }

    /**
     * Binds the card's views and opens the per-ledger action dialog on a tap.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView ledgerName;
        public TextView contact;
        public TextView phone;
        public TextView mobile;
        public TextView openingBalance;
        public TextView closingBalance;
        public TextView contactTitle;
        public TextView phoneTitle;

        public ViewHolder(final View itemView) {
            super(itemView);
            ledgerName = (TextView) itemView.findViewById(R.id.list_item_ledger_name);
            contact = (TextView) itemView.findViewById(R.id.list_item_ledger_contact_name);
            phone = (TextView) itemView.findViewById(R.id.list_item_ledger_phone_mobile);
            openingBalance = (TextView) itemView.findViewById(R.id.list_item_ledger_opening_balance);
            closingBalance = (TextView) itemView.findViewById(R.id.list_item_ledger_closing_balance);
            contactTitle = (TextView) itemView.findViewById(R.id.list_item_ledger_contact_name_title);
            phoneTitle = (TextView) itemView.findViewById(R.id.list_item_ledger_phone_name_title);


            // The position is read at tap time, so the dialog gets the map of the row currently
            // bound to this holder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = getPosition();
                    showSelection(searchList.get(pos));

                }
            });

        }

        /**
         * The dialog view is inflated without a parent because AlertDialog.Builder.setView
         * attaches it.
         */
        @SuppressLint("InflateParams")
        private void showSelection(final HashMap<String, String> map) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View view = LayoutInflater.from(context).inflate(R.layout.ledger_selection_menu, null, false);

            // One listener serves all six icons, and selectButton tells them apart by view id.
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(map, v.getId(), "LAN");
                }
            };

            ImageView con = (ImageView) view.findViewById(R.id.led_context_contact);
            con.setClickable(true);
            con.setOnClickListener(listener);

            ImageView bill = (ImageView) view.findViewById(R.id.led_context_billwise);
            bill.setClickable(true);
            bill.setOnClickListener(listener);

            ImageView trans = (ImageView) view.findViewById(R.id.led_context_transactions);
            trans.setClickable(true);
            trans.setOnClickListener(listener);

            ImageView purc = (ImageView) view.findViewById(R.id.led_context_purc_orders);
            purc.setClickable(true);
            purc.setOnClickListener(listener);

            ImageView alter = (ImageView) view.findViewById(R.id.alter_ledger);
            alter.setClickable(true);
            alter.setOnClickListener(listener);

            ImageView sale = (ImageView) view.findViewById(R.id.led_context_sale_orders);
            sale.setClickable(true);
            sale.setOnClickListener(listener);

            builder.setView(view);
            builder.create().show();

        }

        /**
         * Maps the tapped icon id to a target activity. An id with no matching case does nothing.
         */
        private void selectButton(HashMap<String, String> map, int id, String source) {

            switch (id) {
                // The ledger is passed by name under "ledgerName", the extra key used by every
                // case except alteration.
                case R.id.led_context_contact: {
                    Intent intent = new Intent(context, ContactDetailsActivity.class);


                    intent.putExtra("ledgerName", map.get("name"));

                    context.startActivity(intent);
                    break;
                }

                case R.id.led_context_billwise: {
                    Intent billwiseIntent = new Intent(context, BillwiseDetails.class);

                    billwiseIntent.putExtra("ledgerName", map.get("name"));
                    context.startActivity(billwiseIntent);
                    break;
                }

                case R.id.led_context_transactions:
                    Intent transIntent = new Intent(context, TransactionActivity.class);
                    transIntent.putExtra("ledgerName", map.get("name"));
                    context.startActivity(transIntent);
                    break;

                // Purchase and sale orders use the same activity, told apart by the "type" extra:
                // "purc" or "sale".
                case R.id.led_context_purc_orders:
                    Intent purchaseIntent = new Intent(context, ViewLedgerwisePoSo.class);
                    purchaseIntent.putExtra("ledgerName", map.get("name"));
                    purchaseIntent.putExtra("type", "purc");
                    context.startActivity(purchaseIntent);
                    break;

                case R.id.led_context_sale_orders:
                    Intent salesIntent = new Intent(context, ViewLedgerwisePoSo.class);
                    salesIntent.putExtra("ledgerName", map.get("name"));
                    salesIntent.putExtra("type", "sale");
                    context.startActivity(salesIntent);
                    break;

                // Alteration sends the whole map as a Serializable extra under "map", not just the
                // name.
                case R.id.alter_ledger:
                    Log.d("svision", "svision ");
                    Log.d("svision", "svision map" + map);

                    Intent alterIntent = new Intent(context, LedgerAlterActivity.class);
                    alterIntent.putExtra("map", map);
                    context.startActivity(alterIntent);
                    break;

            }

        }

    }

    /**
     * Both present gives "phones, newline, mobile". For example, "0401234" and "98765" become
     * "0401234, " then "98765" on the next line. One present gives that one alone, and none gives
     * null, which hides the phone views.
     */
    private String getPhoneNumbersFormatted(String phones, String mobile) {
        String phone;

        if ((phones != null) && (mobile != null)) {
            phone = phones + ", \n" + mobile;
        } else {
            if (phones == null) {
                if (mobile == null) {
                    phone = null;
                } else {
                    phone = mobile;
                }
            } else {
                phone = phones;
            }
        }
        return phone;
    }

    /**
     * Callback contract that takes one ledger's map.
     */
    public interface AlterLedger{
        public void alterLedger(HashMap<String,String> map);
    }

}
