/*
 * Lists recorded alarm entries filtered by camera and event type. getCount scans listAllarm, keeps
 * the entries that pass the cam and event filters, and records their positions in mapIndex.
 * getView then turns a list position into the original entry index through mapIndex. Play and
 * delete taps are passed on to the hosting VideoAllActivity with that original index.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.VideoAllActivity;

import java.util.ArrayList;

public class ListaVallAdapter extends BaseAdapter {

    Context context;
    /**
     * Each entry is a '%'-separated string with at least five fields. Null makes getCount return
     * 0.
     */
    public String[] listAllarm = null;
    /**
     * Empty, or equal to R.string.camAll ignoring case, means all cameras; any other value must
     * match field 4 exactly, case included.
     */
    public String cam = "";
    /**
     * 0 means every event type; any other value must equal the number before the first '-' in
     * field 3.
     */
    public int event = 0;
    // positions in listAllarm of the entries that pass the camera/event filter
    private ArrayList<Integer> mapIndex = null;
    public ListaVallAdapter(Context context, String[] list) {


        this.context = context;

        this.listAllarm = list;
    }

    public View getView(final int position,View convertView,ViewGroup parent) {
        // Depends on mapIndex having been rebuilt by getCount. If getCount has never run, mapIndex
        // is null and this line throws.
        final int pos=mapIndex.get(position);
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi=mInflater.inflate(R.layout.lista_vall_adap, null);
        final TextView dataora=(TextView) vi.findViewById(R.id.ItemPlayVall_dataOra);

        ImageView play = (ImageView)vi.findViewById(R.id.ItemPlayVall_play);
        final Button evcol = (Button)vi.findViewById(R.id.ItemPlayVall_evcol);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoAllActivity)context).launch(pos);
            }
        });
        ImageView canc = (ImageView)vi.findViewById(R.id.ItemPlayVall_canc);
        canc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoAllActivity)context).canc(pos);
            }
        });
        canc.setVisibility(View.GONE);
        evcol.setVisibility(View.GONE);
        // entry fields are separated by "%": [2] date, [3] "eventType-description", [4] camera
        boolean okGo=true;
        final String camName = listAllarm[pos].split("%")[4];
        final int eventType = Integer.parseInt(listAllarm[pos].split("%")[3].split("-")[0]);
        // Repeats the getCount filter for this entry; entries taken from mapIndex have already
        // passed it, so okGo is true here.
        if(!cam.isEmpty()) if(!(cam.toLowerCase().equals(context.getString(R.string.camAll).toLowerCase())) && !cam.equals(camName)) okGo=false;
        if(event!=0) if(eventType!=event) okGo=false;
        if(okGo){

            int cEv;
            // Types 1 to 5 each get their own colour. Any other type, for example 0 or 7, uses
            // allarmeZona_color, the same as type 4.
            switch (eventType){
                case 1:
                    cEv=R.color.motion_color;
                    break;
                case 2:
                    cEv=R.color.inserimento_color;
                    break;
                case 3:
                    cEv=R.color.allarmeArea_color;
                    break;
                case 4:
                    cEv=R.color.allarmeZona_color;
                    break;
                case 5:
                    cEv=R.color.statoZona_color;
                    break;
                default:
                    cEv=R.color.allarmeZona_color;
                    break;
            }
            evcol.setBackgroundColor(context.getResources().getColor(cEv));
            // For an entry like "a%b%12:00%2-Ingresso%Cam1", the text is "12:00:\nIngresso
            // Telecamera: Cam1". Text after a second '-' in field 3 is dropped.
            dataora.setText(listAllarm[pos].split("%")[2] + ":\n" + listAllarm[pos].split("%")[3].split("-")[1] + " Telecamera: " + camName);
        }
        return vi;
    }
    public int getCount() {
        int conta=0;
        // mapIndex is rebuilt from scratch on every call, so changes to cam, event or listAllarm
        // take effect the next time getCount runs.
        mapIndex=new ArrayList<>();
        if(listAllarm!=null) {
            for (int i = 0; i < listAllarm.length; i++) {
                boolean okGo = true;
                final String camName = listAllarm[i].split("%")[4];
                final int eventType = Integer.parseInt(listAllarm[i].split("%")[3].split("-")[0]);
                if (!cam.isEmpty())
                    if (!(cam.toLowerCase().equals(context.getString(R.string.camAll).toLowerCase())) && !cam.equals(camName))
                        okGo = false;
                if (event != 0)
                    if (eventType != event) okGo = false;
                if (okGo) {
                    ++conta;
                    mapIndex.add(i);
                }
            }
        }
        return conta;
    }

    /**
     * Always returns null; rows are built directly from listAllarm in getView.
     */
    public Object getItem(int arg0) {

        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }
}
