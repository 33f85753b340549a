/*
 * Shows one row per string of the form name@@messageCount@@managerIndex. The name becomes the row
 * title. The manager index picks the USBCombiManager instance whose TipoCentrale chooses the row
 * icon. A nonzero message count appears as a badge.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;

import quarara.app.combipad.USBCombiManager;

import java.util.List;

public class SelImpAdapter extends ArrayAdapter<String> {
    public List<String> obj = null;

    Context context;

    public SelImpAdapter(Context context, int ITEM_LAYOUT_ID, int ITEMTEXTVIEW_ID, List<String> laCartella) {
        super(context, ITEM_LAYOUT_ID, ITEMTEXTVIEW_ID, laCartella);
        this.context = context;
        this.obj = laCartella;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        int indexMultiLx;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.lista_impianto, null);
        TextView nomeIMP = (TextView) rowView.findViewById(R.id.ItemTextView_Lista_impostazioni);
        TextView editText = (TextView) rowView.findViewById(R.id.ItemTextView_Lista_impostazioniBadge);
        // item format: name@@messageCount@@managerIndex
        nomeIMP.setText(obj.get(position).split("@@")[0]);
        // For "Casa@@3@@1" the title is "Casa", the badge shows 3 and instance 1 is read; fewer
        // than three fields or a non-numeric count or index throws.
        int allmsg = Integer.parseInt(obj.get(position).split("@@")[1]);
        indexMultiLx = Integer.parseInt(obj.get(position).split("@@")[2]);


        ImageView type = (ImageView) rowView.findViewById(R.id.ItemImageView_Lista_impostazioni);
        // Only the value 0x30 gets the multivox_lte drawable; every other value gets the generic
        // one.
        switch (USBCombiManager.getInstance(indexMultiLx).datiprog.TipoCentrale) {
            case 0x30:
                type.setImageResource(R.drawable.multivox_lte);
                break;
            default:
                type.setImageResource(R.drawable.generic_centrale);
                break;

        }


        // Zero hides the badge; any other count, negative included, is shown as its decimal text.
        if (allmsg == 0) {
            editText.setVisibility(View.GONE);
        } else {
            editText.setVisibility(View.VISIBLE);
            String nMess = "";
            if (allmsg != 0) nMess += allmsg;
            editText.setText(nMess);
        }

        // A TextView only scrolls marquee-ellipsized text while it is selected.
        nomeIMP.setSelected(true);
        return rowView;
    }
}
