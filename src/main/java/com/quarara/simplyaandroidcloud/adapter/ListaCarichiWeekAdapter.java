/*
 * Shows one row per day of the week for a chosen load, giving that load's energy against the day's
 * total. Each list entry is a byte array of little-endian 16-bit values, and idcarico picks which
 * pair belongs to the load.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;

import java.util.List;

public class ListaCarichiWeekAdapter extends BaseAdapter {

    public List<byte[]> objects;
    private Context context;
    /**
     * Selects the byte pair read for the load: pair idcarico sits at bytes idcarico*2 and
     * idcarico*2+1.
     */
    public int idcarico=0;

    private DatiManager accessoryManager;

    public ListaCarichiWeekAdapter(Context context, List<byte[]> objects, int idcarico) {
        this.context = context;
        this.objects = objects;
        this.idcarico = idcarico;

        accessoryManager=USBCombiManager.getInstance(USBCombiManager.active_imp).accessoryManager();

    }

    @Override
    public int getCount() { return objects.size(); }

    @Override
    public Object getItem(int index) { return null; }

    @Override
    public long getItemId(int index) { return 0; }

    @Override
    public View getView(final int index, View convertView, ViewGroup parent) {

        //Obtain layout inflater service
        LayoutInflater inflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewRow = convertView;

        //Check if view is null
        if(convertView==null){
            viewRow = new View(context);

            //Inflate it
            viewRow = inflater.inflate(R.layout.lista_carichi_week, null);
        }


        //Find the text view to modify in the item
        TextView titolo = (TextView) viewRow.findViewById(R.id.ItemTextView_Lista_comandi);

        //Find also the consumption text view
        TextView con = (TextView) viewRow.findViewById(R.id.itemTextViewPot_Lista_comandi);

        // The list position doubles as the day index into giorniWeek, so the list cannot be longer
        // than that array.
        titolo.setText(context.getResources().getStringArray(R.array.giorniWeek)[index]);


        int valtot=0;

        // Sum of the first four little-endian 16-bit values
        for (int temp1=0;temp1<8;temp1+=2) {
            // Masking with 0x0ff turns each signed byte into 0 to 255 before the high byte is
            // scaled by 256.
            valtot += (objects.get(index)[temp1] & 0x0ff) + (objects.get(index)[temp1 + 1] & 0x0ff) * 256;
        }

        // For example, load 2 reads bytes 4 and 5 of the day's array.
        int valpos=(objects.get(index)[idcarico*2] & 0x0ff) +(objects.get(index)[idcarico*2+1] & 0x0ff)*256;

        // Each unit counts 10 Wh: the pair 0x2C, 0x01 is 44 + 256 = 300, shown as 3.0 KWh. Zero is
        // shown as "...".
        String strdatavaloret=String.valueOf(valpos*10.0f/1000.0f);
        if (valpos==0) strdatavaloret="...";

        String strdatatot=String.valueOf(valtot*10.0f/1000.0f);
        if (valtot==0) strdatatot="...";
        con.setText("[ "+strdatavaloret+" KWh / "+strdatatot+" KWh ]");


        return viewRow;
    }

}
