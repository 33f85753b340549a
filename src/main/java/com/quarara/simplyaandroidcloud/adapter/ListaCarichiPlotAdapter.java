/*
 * Draws each ItemCarichi as a horizontal bar whose length follows its consumption relative to max.
 * A label shows the value in Wh or KWh, in a colour that changes as it nears max. The bar and the
 * label both take the item's consumption as layout weight inside layouts whose weightSum is max.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemCarichi;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;

import java.util.List;

public class ListaCarichiPlotAdapter extends BaseAdapter {

    public List<ItemCarichi> objects;
    public int type=-1;
    /**
     * Used as the weightSum and for the colour thresholds; an item whose consumption equals it is
     * drawn red.
     */
    public int max=0;

    private Context context;
    Activity parentAct;
    private DatiManager accessoryManager;

    public ListaCarichiPlotAdapter(Context context, List<ItemCarichi> objects, int type, Activity parentAct, int max) {
        this.context = context;
        this.objects = objects;
        this.type=type;
        this.parentAct=parentAct;
        this.max=max;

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
            viewRow = inflater.inflate(R.layout.lista_carichi_plot, null);
        }

        //Obtain the item for the current position
        final ItemCarichi currItem=objects.get(index);

        //Find the text view to modify in the item
        TextView titolo = (TextView) viewRow.findViewById(R.id.textView5);

        //Find also the consumption text and its bar
        TextView con = (TextView) viewRow.findViewById(R.id.textView7);
        View line = viewRow.findViewById(R.id.view2);

        LinearLayout linearbarra1=(LinearLayout) viewRow.findViewById(R.id.ItemLinearLayout_ListaComandi);
        LinearLayout linearbarra2=(LinearLayout) viewRow.findViewById(R.id.ItemLinearLayout_ListaComandi2);


        //Set string data
        titolo.setText(currItem.getTitolo());

        // With weightSum 2000 and a weight of 500, a view takes a quarter of its layout's width.
        linearbarra1.setWeightSum(max);
        linearbarra2.setWeightSum(max);

        // Bar length proportional to the consumption relative to the maximum
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)line.getLayoutParams();
        // requestLayout is needed because changing weight on the existing LayoutParams does not
        // trigger a new layout by itself.
        param.weight=currItem.getCon();
        line.requestLayout();

        // Zero consumption leaves the label empty and the bar transparent.
        if (currItem.getCon()>0) {

            if (type == 2)
                con.setText("[ " + String.valueOf(currItem.getCon()) + " Wh ]");
            else
                con.setText("[ " + String.valueOf(currItem.getCon() / 1000.0f) + " KWh ]");

            // Green by default; a value equal to max is red, and one above 70% of max is yellow.
            // With max 1000, 1000 is red, 800 is yellow, and 700 is green since 700 is not above
            // 700.
            int cval = Color.GREEN;

            if (currItem.getCon() == max) {
                cval = Color.RED;
            } else if (currItem.getCon() > 0.7 * max) {
                cval = Color.YELLOW;
            }

            con.setTextColor(cval);
            line.setBackgroundColor(cval);

        } else {
            con.setText("");
            line.setBackgroundColor(Color.TRANSPARENT);
        }

        // The label gets the same weight, so its width also follows consumption.
        param = (LinearLayout.LayoutParams)con.getLayoutParams();
        param.weight=currItem.getCon();
        con.requestLayout();



        return viewRow;
    }

}
