/*
 * Binds a list of ItemProgOrario entries to rows of the lista_comandi layout for an editing
 * screen. Each row shows the item's title with an ON or OFF suffix, a matching on/off icon and the
 * fixed modificaPrg caption in the status field. No click handling is set on the rows here.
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
import com.quarara.simplyaandroidcloud.item.ItemProgOrario;

import java.util.List;

public class ListaModProgOrarAdapter extends BaseAdapter{

	private Context context;
	public List<ItemProgOrario> objects;

	public ListaModProgOrarAdapter(Context context,List<ItemProgOrario> objects) {
		this.context = context;
		this.objects = objects;
	}

	public int getCount() {
		return objects.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a fresh row on every call and leaves convertView unused. The title and icon taken
	 * from the item are replaced at once by the state branch. When isStato() is false the row
	 * reads "Title (OFF)" in yellow with the off icon; when it is true it reads "Title (ON)" in
	 * red with the on icon.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = new View(context);
		myView = inflater.inflate(R.layout.lista_comandi, null);

		ItemProgOrario item = objects.get(position);
		TextView testoTitolo = myView.findViewById(R.id.ItemTextView_Lista_comandi);
		ImageView iconaTitolo = myView.findViewById(R.id.ItemImageView_Lista_comandi);
		TextView azioni = myView.findViewById(R.id.ItemTextView_Lista_comandi_stato);
		azioni.setText(context.getString(R.string.modificaPrg));

		testoTitolo.setText(item.getTitolo());
		iconaTitolo.setImageResource(item.getIcona());
		if(!item.isStato()){
			testoTitolo.setText(item.getTitolo()+" ("+context.getString(R.string.OFF)+")");
			iconaTitolo.setImageResource(R.drawable.add_ico_programma_orario_off);
			testoTitolo.setTextColor(Color.YELLOW);
		}else{			
			testoTitolo.setText(item.getTitolo()+" ("+context.getString(R.string.ON)+")");
			iconaTitolo.setImageResource(R.drawable.add_ico_programma_orario_on);
			testoTitolo.setTextColor(Color.RED);
		}

		return myView;
	}
}
