package com.meldeto;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter over rows of "_id"/"_value" maps (countries, states). With tagRows set, each row
 * view, in the list and in the drop-down, carries its row's "_id" as its tag, so a selection
 * listener can read the chosen id from the selected view.
 */
public class MapListAdapter extends SimpleAdapter {

    private final List<? extends Map<String, ?>> rows;
    private final boolean tagRows;

    public MapListAdapter(Context context, List<? extends Map<String, ?>> rows, int resource, String[] from, int[] to, boolean tagRows) {
        super(context, rows, resource, from, to);
        this.rows = rows;
        this.tagRows = tagRows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return tag(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return tag(super.getDropDownView(position, convertView, parent), position);
    }

    private View tag(View view, int position) {
        if (tagRows)
            view.setTag(String.valueOf(rows.get(position).get("_id")));
        return view;
    }
}
