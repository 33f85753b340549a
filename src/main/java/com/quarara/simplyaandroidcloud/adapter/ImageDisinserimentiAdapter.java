/*
 * Builds rows for a list of ItemInsDis entries, each with a label, an icon and a text colour
 * chosen from its state. Rows where isStato() is true get the inserisci icon in red. The others
 * get the disinserisci icon and are green, or orange when selected, and their label may be
 * replaced with an area label from the active USBCombiManager instance's programming data.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemInsDis;

import quarara.app.combipad.USBCombiManager;

import java.util.List;

public class ImageDisinserimentiAdapter extends BaseAdapter {

    private Context context;
    public List<ItemInsDis> objects;

    public ImageDisinserimentiAdapter(Context context,
                                      List<ItemInsDis> objects) {
        this.objects = objects;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.objects.size();
    }

    /**
     * getItem returns null and getItemId returns 0 for every position, so callers read the public
     * objects list directly.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = new View(context);
        item = li.inflate(R.layout.lista_impostazioni, null);


        final ItemInsDis listaDisinserimenti = objects.get(position);
        ImageView imageView = (ImageView) item.findViewById(R.id.ItemImageView_Lista_impostazioni);

        TextView textview = (TextView) item.findViewById(R.id.ItemTextView_Lista_impostazioni);
        textview.setText(listaDisinserimenti.getLabel());
        if(listaDisinserimenti.isStato())
        {
            imageView.setImageResource(R.drawable.add_ico_inserisci);
            textview.setTextColor(Color.RED);
        }else
        {

            // The label is swapped only when active_imp is not -1 and that instance's TipoCentrale
            // is 48. The index is offset by Max_Aree, so with getIndice() 2 and Max_Aree 8 the
            // text comes from LabelAree[10].
            if(USBCombiManager.active_imp!=-1
                    && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale==48)
            {

                textview.setText(
                        USBCombiManager.getInstance(
                                USBCombiManager.active_imp).datiprog.LabelAree[listaDisinserimenti.getIndice() + USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Aree]
                );

            }

            imageView.setImageResource(R.drawable.add_ico_disinserisci);
            textview.setTextColor(Color.GREEN);
            // Selection changes the colour only for rows in this branch, turning selected ones
            // orange rgb(255,140,0); selected rows where isStato() is true stay red.
            if (listaDisinserimenti.isSelezionato()){
                textview.setTextColor(Color.rgb(255, 140, 0));

            }else textview.setTextColor(Color.GREEN);
        }

        return item;
    }
    }
