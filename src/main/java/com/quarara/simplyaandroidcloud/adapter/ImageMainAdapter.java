/*
 * Builds the main menu from a label array supplied by the caller, paired with a fixed icon table,
 * and drops entries the current setup does not offer. The constructor reads
 * CombiTablet.liteVersione and the active USBCombiManager instance's settings and programming
 * data. Each time it removes the same index from both arrays, so label and icon positions stay
 * aligned. getView reads both arrays at the row's position into a lista_impostazioni row.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;

import quarara.app.combipad.USBCombiManager;

import org.apache.commons.lang3.ArrayUtils;

public class ImageMainAdapter extends BaseAdapter {
    private Context context;
    private String[] mainValues;

    /**
     * The icon order is fixed. The labels passed to the constructor must follow the same order and
     * be long enough for every removal, because entries are removed by their index in this
     * original 13-entry order.
     */
    private int[] mainValuesImage = {
            R.drawable.add_ico_antifurto,
            R.drawable.add_ico_scenari,
            R.drawable.add_ico_luci,
            R.drawable.add_ico_on,
            R.drawable.add_ico_ctrl_carichi,
            R.drawable.add_ico_clima_ambienti,
            R.drawable.add_ico_telecamera,
            R.drawable.vall, //valvole ante incendio
            R.drawable.rech24, //ricerca h24
            R.drawable.sip1, //connessione sip
            R.drawable.sipmess, //messaggi sip
            R.drawable.add_ico_archivio_eventi,
            R.drawable.add_ico_configura,
    };

    public ImageMainAdapter(Context context, String[] values) {
        this.context = context;
        this.mainValues = values;

        // se la versione e' LITE rimuovo ARCHIVIO EVENTI
        if(CombiTablet.liteVersione)
        {
            // Removals across the whole constructor go from higher to lower indices (11, then 10
            // to 7, 5, 4, 2, 1), so each index still names the entry in the original order.
            this.mainValues = ArrayUtils.remove(this.mainValues,11);
            mainValuesImage = ArrayUtils.remove(mainValuesImage,11);
        }

        // && binds tighter than ||, so the condition reads lite OR a camera mode that is neither 1
        // nor 2; in lite mode the settings are not read. In lite mode entries 11, 10, 9, 8 and 7
        // all go, leaving 0 to 6 plus 12.
        if (CombiTablet.liteVersione==true || USBCombiManager.getInstance(
                USBCombiManager.active_imp).mImpostazioni.modalitaCam != 1 &&
                USBCombiManager.getInstance(USBCombiManager.active_imp).mImpostazioni.modalitaCam != 2) {
            this.mainValues = ArrayUtils.remove(mainValues, 10);
            mainValuesImage = ArrayUtils.remove(mainValuesImage, 10);

            this.mainValues = ArrayUtils.remove(mainValues, 9);
            mainValuesImage = ArrayUtils.remove(mainValuesImage, 9);

            this.mainValues = ArrayUtils.remove(mainValues, 8);
            mainValuesImage = ArrayUtils.remove(mainValuesImage, 8);

            this.mainValues = ArrayUtils.remove(mainValues, 7);
            mainValuesImage = ArrayUtils.remove(mainValuesImage, 7);
        }


        if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale >= 4 )
        {
            this.mainValues = ArrayUtils.remove(this.mainValues,5);
            mainValuesImage = ArrayUtils.remove(mainValuesImage,5);
        }

        /* mostro icona clima avid solo se:
        vers. firmware 43 o superiore
        e tipo centrale inferiore a 4
        */
        int verFW = 0;
        // "4.3" becomes "43" and then 43. An empty string leaves verFW at 0, and a non-digit left
        // after the dots are removed makes Integer.valueOf throw NumberFormatException.
        String fw = USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.VerFirmware;
        if (!fw.isEmpty()) {
            fw = fw.replace(".","");
            verFW = Integer.valueOf(fw).intValue();
        }

        if( (USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale >= 4) || verFW < 43)
        {
            this.mainValues = ArrayUtils.remove(this.mainValues,4);
            mainValuesImage = ArrayUtils.remove(mainValuesImage,4);
        }


        // TipoCentrale 48 is also at least 4, so entries 5 and 4 are already gone. With lite off
        // and camera mode 1, the menu ends as original entries 0, 3, 6, 7, 8, 9, 10, 11 and 12.
        if(USBCombiManager.getInstance(USBCombiManager.active_imp).datiprog.TipoCentrale==48)
        {

            this.mainValues = ArrayUtils.remove(this.mainValues,2);
            mainValuesImage = ArrayUtils.remove(mainValuesImage,2);

            this.mainValues = ArrayUtils.remove(this.mainValues,1);
            mainValuesImage = ArrayUtils.remove(mainValuesImage,1);
            // When checkAree() is false, the first remaining entry keeps its position but gets the
            // sysStatus label and a different icon.
            if(USBCombiManager.getInstance(USBCombiManager.active_imp).funzioniUtili.checkAree()==false)
            {
                mainValuesImage[0]=R.drawable.multivox_lte;
                mainValues[0]=context.getString(R.string.sysStatus);
            }

        }
    }

    @Override
    public int getCount() {
        return this.mainValues.length;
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
        View item = new View(context);

        LinearLayout llCustomView = (LinearLayout) li.inflate(R.layout.lista_impostazioni, null);



        TextView textView = (TextView) llCustomView.findViewById(R.id.ItemTextView_Lista_impostazioni);

        textView.setText(mainValues[position]);

        ImageView imageView = (ImageView) llCustomView.findViewById(R.id.ItemImageView_Lista_impostazioni);

        String imgResource = mainValues[position];
        imageView.setImageResource(mainValuesImage[position]);

        return llCustomView;
    }
}
