/*
 * Shows a list of ItemListeInsDis entries as single text rows, colouring each row's text by the
 * entry's getColore() code. The list is private and getItem returns null, so items can be reached
 * only through the list given to the constructor.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemListeInsDis;

import java.util.List;

public class ImageListaAnDisAdapter extends BaseAdapter {

	private Context context;
	private List<ItemListeInsDis> objects;

	public ImageListaAnDisAdapter(Context context,
			List<ItemListeInsDis> lista) {
		this.context = context;
		this.objects = lista;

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
		item = li.inflate(R.layout.item_stato_ins_dis, null);

	
		final ItemListeInsDis listaAnDis = objects.get(position);
        TextView textView = (TextView) item.findViewById(R.id.ItemTextView_lista_disinserimenti);
		
		textView.setText(listaAnDis.getStringa());
        // A TextView runs a marquee only while it is selected, so this lets long text scroll if
        // the layout uses marquee ellipsizing.
        textView.setSelected(true);

        // 0 gives red, 1 yellow and 2 orange rgb(255,165,0); any other code leaves the layout's
        // text colour.
        switch (listaAnDis.getColore()){
            case 0:
        textView.setTextColor(Color.RED);
                break;
            case 1:
                textView.setTextColor(Color.YELLOW);
                break;
            case 2:
                textView.setTextColor(Color.rgb(255, 165, 0));
                break;
        }


	return item;
		
	}
}
