/*
 * Builds rows for a list of ItemInsDis entries, each with a label, an icon and a colour taken from
 * the entry's state. Rows where isStato() is true show the inserisci icon in red, or yellow when
 * selected. The others show the disinserisci icon in green, and selection does not change them.
 * getItem and getItemId return null and 0, so callers work with the public objects list.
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

public class ImageInserimentiAdapter extends BaseAdapter {

    private Context context;
    public List<ItemInsDis> objects;


    public ImageInserimentiAdapter(Context context,
                                   List<ItemInsDis> objects) {
        this.context = context;
        this.objects = objects;

    }

    @Override
    public int getCount() {
        return this.objects.size();
    }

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


        final ItemInsDis listaInserimenti = objects.get(position);
        ImageView imageView = (ImageView) item.findViewById(R.id.ItemImageView_Lista_impostazioni);

        TextView textView = (TextView) item.findViewById(R.id.ItemTextView_Lista_impostazioni);
        textView.setText(listaInserimenti.getLabel());
        if (listaInserimenti.isStato()) {
            imageView.setImageResource(R.drawable.add_ico_inserisci);
            textView.setTextColor(Color.RED);
            // Selected rows here turn yellow, and unselected ones stay red.
            if (listaInserimenti.isSelezionato()){
                textView.setTextColor(Color.YELLOW);

            }else textView.setTextColor(Color.RED);
        } else {
            imageView.setImageResource(R.drawable.add_ico_disinserisci);
            textView.setTextColor(Color.GREEN);

            /*
                Se la centrale è di tipo AREA, prendo le label delle aree
             */
            if(USBCombiManager.active_imp!=-1
                    && USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale==48)
            {

                // When active_imp is not -1 and that instance's TipoCentrale is 48, the label
                // becomes LabelAree at getIndice() plus Max_Aree; for example, getIndice() 0 with
                // Max_Aree 16 reads LabelAree[16]. The lookup runs only for rows where isStato()
                // is false.
                textView.setText(
                        USBCombiManager.getInstance(
                                USBCombiManager.active_imp).datiprog.LabelAree[listaInserimenti.getIndice() + USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.Max_Aree]
                );

            }


        }
        return item;

    }
}
