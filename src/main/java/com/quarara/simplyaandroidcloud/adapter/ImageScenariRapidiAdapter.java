/*
 * Shows ItemScenari entries as quick-scenario icons with a title and a mask overlay that marks
 * selected entries. Tapping an icon toggles the entry's selected flag and the mask in one step, so
 * the public objects list holds the current selection for whoever reads it. getItem returns null
 * and getItemId returns 0.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemScenari;

import java.util.List;

public class ImageScenariRapidiAdapter extends BaseAdapter {
    private Context context;
    public List<ItemScenari> objects;

    public ImageScenariRapidiAdapter(Context context, List<ItemScenari> objects) {
        this.context = context;
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return this.objects.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = new View(context);
        // A fresh icona_comandi_rapidi row is inflated on every call, so the mask state shown
        // always comes from the entry itself.
        item = li.inflate(R.layout.icona_comandi_rapidi, null);

        final ItemScenari itemComandoLuce = objects.get(position);

        TextView textView = (TextView) item
                .findViewById(R.id.IconaComandiRap_textview);
        final ImageView imageView = (ImageView) item
                .findViewById(R.id.IconaComandiRap_imageview);
        final  ImageView maschera = (ImageView) item
                .findViewById(R.id.IconaComandiRap_maschera);

        textView.setText(itemComandoLuce.getTitolo());

        imageView.setImageResource(itemComandoLuce.getIcona());

        // INVISIBLE keeps the mask's space in the layout, so toggling it does not shift the row.
        if (itemComandoLuce.isSelezionato() == true) {
            maschera.setVisibility(View.VISIBLE);
        } else {
            maschera.setVisibility(View.INVISIBLE);
        }

        // The handler captures this row's entry and mask as finals. Only taps on the icon image,
        // not on the title, toggle the selection.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemComandoLuce.isSelezionato() == true) {
                    itemComandoLuce.setSelezionato(false);
                    maschera.setVisibility(View.INVISIBLE);
                } else {
                    itemComandoLuce.setSelezionato(true);
                    maschera.setVisibility(View.VISIBLE);
                }
            }

        });
        // Logs at verbose level under the CombiPad tag, with the title and the icon resource id,
        // each time a row is built.
        Log.v("CombiPad","STO CREANDO:" + itemComandoLuce.getTitolo() + " icona=" +itemComandoLuce.getIcona());
        return item;
    }

}
