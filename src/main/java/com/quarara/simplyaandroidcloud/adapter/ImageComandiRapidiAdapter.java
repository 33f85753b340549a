/*
 * Fills a grid or list of quick-command icons from ItemComandoLuce items, showing each title and
 * icon and overlaying a mask image on the selected ones. Tapping an icon flips the item's selected
 * flag and the mask together. The selection therefore lives in the shared objects list and is
 * shown again whenever the row is rebuilt.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemComandoLuce;

import java.util.List;

public class ImageComandiRapidiAdapter extends BaseAdapter {
    private Context context;
    /**
     * Public so callers can read items and their selection straight from the list; getItem returns
     * null and getItemId returns 0 for every position.
     */
    public List<ItemComandoLuce> objects;

    public ImageComandiRapidiAdapter(Context context,
                                          List<ItemComandoLuce> objects) {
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



        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = new View(context);
        // Each call inflates a fresh row, so the mask state always comes from the item and never
        // from an earlier row.
        item = li.inflate(R.layout.icona_comandi_rapidi, null);

        final ItemComandoLuce itemComandoLuce = objects.get(position);

        TextView textView = (TextView) item.findViewById(R.id.IconaComandiRap_textview);
        ImageView imageView = (ImageView) item.findViewById(R.id.IconaComandiRap_imageview);
       final  ImageView maschera = (ImageView) item.findViewById(R.id.IconaComandiRap_maschera);

        textView.setText(itemComandoLuce.getTitolo());


        imageView.setImageResource(itemComandoLuce.getIcon());

        // The mask starts out matching the item's flag. INVISIBLE keeps the mask's space in the
        // layout, unlike GONE.
        if (itemComandoLuce.isSelezionato() == true) {
            maschera.setVisibility(View.VISIBLE);
        } else {
            maschera.setVisibility(View.INVISIBLE);
        }

        // Only the icon image reacts to taps, not the title. The handler captures this row's item
        // and mask as finals, so it updates the model together with the view it belongs to.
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

        return item;
    }
}
