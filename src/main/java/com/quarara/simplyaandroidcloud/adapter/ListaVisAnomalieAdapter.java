/*
 * Shows each string of the list as the text of an item_stato_zone row. The textViewResourceId is
 * used only by the ArrayAdapter superclass; getView inflates its own layout for every row, without
 * reusing convertView.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;

import java.util.List;

public class ListaVisAnomalieAdapter extends ArrayAdapter<String> {

    public ListaVisAnomalieAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.item_stato_zone, null);

        final TextView itemTextView = (TextView) view.findViewById(R.id.ItemTextView_lista_stato_zone);

        // getItem returns the string at this position unchanged.
        itemTextView.setText(getItem(position));

        return view;

    }

}
