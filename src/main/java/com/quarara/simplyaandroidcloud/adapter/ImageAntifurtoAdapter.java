package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;

/**
 * Alarm menu. The labels may be the whole menuAntifurto array or a trimmed copy of it (panel type
 * 48), so each icon is found by matching the label with its entry in menuAntifurto rather than by
 * position. The text is set as a plain String, so the click handler can cast getText() to
 * String.
 */
public class ImageAntifurtoAdapter extends BaseAdapter {
    private Context context;
    private String[] antifurtoValues;
    private int tipoCentrale;

    /**
     * Parallel to the menuAntifurto entries, in the same order.
     */
    private int[] antifurtoValuesImage = {
            R.drawable.add_ico_lucchetti, //stato aree
            R.drawable.add_ico_inserisci, //inserimenti
            R.drawable.add_ico_disinserisci, //disinserimenti
            R.drawable.add_ico_disinserisci_sce, //disinserimento rapido
            R.drawable.add_ico_antifurto, //memoria allarmi
            R.drawable.add_ico_archivio_eventi, //archivio eventi
            R.drawable.add_ico_attenzione_stato, //anomalie
            R.drawable.add_ico_ing_on, //stato zone
            R.drawable.add_ico_escludi_zone, //escludi zone
            R.drawable.add_ico_funzione_chime, //chime
    };

    public ImageAntifurtoAdapter(Context context, String[] values, int tipoCentrale) {
        this.context = context;
        this.antifurtoValues = values;
        this.tipoCentrale = tipoCentrale;
    }

    @Override
    public int getCount() {
        return this.antifurtoValues.length;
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

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout llCustomView = (LinearLayout) li.inflate(R.layout.lista_impostazioni, null);

        TextView textView = (TextView) llCustomView.findViewById(R.id.ItemTextView_Lista_impostazioni);

        textView.setText(antifurtoValues[position]);

        ImageView imageView = (ImageView) llCustomView.findViewById(R.id.ItemImageView_Lista_impostazioni);

        imageView.setImageResource(getIcona(antifurtoValues[position]));

        return llCustomView;
    }

    /**
     * Icon of the menuAntifurto entry with this label. On panel type 48 entry 7 is shown as
     * stIngressi. An unknown label gets the generic alarm icon.
     */
    private int getIcona(String label) {
        String[] menu = context.getResources().getStringArray(R.array.menuAntifurto);
        for (int i = 0; i < menu.length && i < antifurtoValuesImage.length; i++) {
            if (menu[i].equals(label)) return antifurtoValuesImage[i];
        }
        if (tipoCentrale == 48 && context.getString(R.string.stIngressi).equals(label))
            return antifurtoValuesImage[7];
        return R.drawable.add_ico_antifurto;
    }
}
