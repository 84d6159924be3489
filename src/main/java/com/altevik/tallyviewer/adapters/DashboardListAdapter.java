/*
 * Shows a list of string maps as rows of two text views, reusing recycled rows through a holder.
 * The constructor keeps the layout, the keys and the view ids. getView then builds or reuses a row
 * and fills it from the map at that position.
 */
package com.altevik.tallyviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class DashboardListAdapter extends SimpleAdapter {

    private final Context context;
    private List<HashMap<String, String>> values;
    private int layout;
    private String from[];
    private int to[];

    /**
     * Caches both text views on a row's tag, so a reused row skips the findViewById lookups.
     */
    static class ViewHolder {
        public TextView listItem1;
        public TextView listItem2;
    }

    public DashboardListAdapter(Context context, List<HashMap<String, String>> values, int layout,
                                String[] from, int[] to) {
        super(context, values, layout, from, to);

        this.context = context;
        this.values = values;
        this.layout = layout;
        this.from = from;
        this.to = to;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // Only a row not supplied for reuse is inflated and given a holder, so every row that
        // reaches getTag carries one.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(layout, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            // Only the first two entries of to and from are read, so each array needs at least two
            // entries; any further entries are ignored here.
            viewHolder.listItem1 = (TextView) rowView.findViewById(to[0]);
            viewHolder.listItem2 = (TextView) rowView.findViewById(to[1]);
            rowView.setTag(viewHolder);
        }

        //fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // from[0] picks the map key for the first view. A key missing from the map gives null
        // text.
        holder.listItem1.setText(values.get(position).get(from[0]));
        holder.listItem2.setText(values.get(position).get(from[1]));

        return rowView;
    }
}
