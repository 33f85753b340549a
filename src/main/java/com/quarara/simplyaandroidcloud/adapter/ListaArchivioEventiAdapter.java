/*
 * Shows the event archive as a read-only list in which each row displays an event's date-time text
 * and its description, taken from the list held by ArrayAdapter.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemArchivioEventi;

import java.util.List;

public class ListaArchivioEventiAdapter extends ArrayAdapter<ItemArchivioEventi> {

	public ListaArchivioEventiAdapter(Context context, int textViewResourceId, List<ItemArchivioEventi> objects) {
		super(context, textViewResourceId, objects);
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows use this layout, not the resource id given to the constructor, because getView is
		// overridden.
		View rowView = inflater.inflate(R.layout.lista_archivio_eventi, null);
		
		TextView dataOra = (TextView) rowView.findViewById(R.id.ArchivioEventi_dataOra);
		TextView descrizioneEvento = (TextView) rowView.findViewById(R.id.ArchivioEventi_evento);
		
		
		// getItem reads from the list handed to the superclass in the constructor.
		ItemArchivioEventi item = getItem(position);
	
		 dataOra.setText(item.getDataOra());
		 descrizioneEvento.setText(item.getEvento());
			 
		
		return rowView;	
	}
	
	@Override
	public boolean isEnabled(int position) {
	   // Returning false for every position makes all rows non-clickable and non-selectable.
	   return false;
	 }
}
