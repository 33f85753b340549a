package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.CombiTablet;
import com.quarara.simplyaandroidcloud.R;

import java.util.ArrayList;

/*
 
 Aree principali la Classe CustomAdapter come argomenti richiede:
 contesto di riferimento
 riferimento all'id XML della stringa da visualizzare nello spinner
 Array elenco stringhe da visualizzare nello spinner
 Riferimento alle risorse risorse colore/stringhe ecc.
 
 
 
*/

public class CustomAdapter extends ArrayAdapter<String>
{

    /**
     * Spinner adapter whose rows show a language name and an image picked by drawable name. data
     * must hold SpinnerModel objects even though the base type is ArrayAdapter<String>; any other
     * element fails the cast in getCustomView.
     */
    private Activity activity;
    private ArrayList data;
    public Resources res;
    SpinnerModel tempValues = null;
    LayoutInflater inflater;


    /*************  CustomAdapter Constructor *****************/
    public CustomAdapter(
            Activity activitySpinner,
            int textViewResourceId,
            ArrayList objects,
            Resources resLocal
    )
    {
        super(activitySpinner, textViewResourceId, objects);

        // Assegna i valori dagli argomenti del costruttore ad alcune
        // Variabili Object locali
        activity = activitySpinner;
        data = objects;
        res = resLocal;

        // Carica Layout Inflater per Istanziare il Layout per ogni riga
        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Tale funzione è chiamata quando si fa clic sullo Spinner
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // The open list and the closed spinner build the same row.
        return getCustomView(position, convertView, parent);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        return getCustomView(position, convertView, parent);
    }


    // Questa funzione è chiamata per ogni riga (chiamata tramite la funzione getView/dropdown)
    public View getCustomView(int position, View convertView, ViewGroup parent)
    {


        // A new row is inflated on every call; convertView is never reused.
        View row = inflater.inflate(R.layout.spinner_rows, parent, false);

        tempValues = null;
        tempValues = (SpinnerModel) data.get(position);

        TextView voce    = (TextView) row.findViewById(R.id.lingua);
        ImageView img  = (ImageView) row.findViewById(R.id.image);

        voce.setText(tempValues.getLangName());

        String pack = CombiTablet.getAppContext().getPackageName();
        // getIdentifier returns 0 when the app's package has no drawable with that name.
        int resID = res.getIdentifier(tempValues.getImage() , "drawable", pack);
        img.setImageResource(resID);

        return row;
    }
}
