/*
 * Adapts a list of Integers to a spinner. The closed spinner uses ArrayAdapter's default row,
 * while each drop-down row shows the number as text, so 15 becomes "15".
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;

import java.util.ArrayList;

public class FlowSpinnerAdapter extends ArrayAdapter<Integer>
{
    private Activity context;
    ArrayList<Integer> data = null;

    public FlowSpinnerAdapter(
            Activity context,
            int textViewResourceId,
            ArrayList<Integer> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.data = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The spinner_layout_h row is inflated only when no recycled view is passed in; a recycled
        // row is reused and only its text is replaced.
        if(convertView == null){
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.spinner_layout_h, parent, false);
        }
        Integer item = data.get(position);
        TextView label = findTextView(convertView);
        if (label != null) {
            label.setText(String.valueOf(item));
        }
        return convertView;
    }

    /**
     * Walks the view tree depth-first in child order and returns the first TextView found, or null
     * if there is none. A null result leaves the row text untouched in getDropDownView.
     */
    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
