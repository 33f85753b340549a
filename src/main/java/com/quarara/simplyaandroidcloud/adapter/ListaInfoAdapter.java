/*
 * Shows ItemInfo entries as three-line rows: getView fills a title and two detail lines for each
 * position from the ArrayAdapter's own list.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemInfo;

import java.util.List;

public class ListaInfoAdapter extends ArrayAdapter<ItemInfo>{

public ListaInfoAdapter(Context context, int resourceId,List<ItemInfo> objects) {
	super(context, resourceId, objects);
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater mInflater = (LayoutInflater)
    getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
 
		// A fresh row is inflated on every call and convertView is ignored, so a reused view never
		// carries old text.
		View view = mInflater.inflate(R.layout.lista_info, null);
    	
	TextView titolo = (TextView)view.findViewById(R.id.ListaInfo_titolo);
	TextView primaRiga = (TextView)view.findViewById(R.id.ListaInfo_primaRiga);
	TextView secondaRiga = (TextView)view.findViewById(R.id.ListaInfo_secondaRiga);
	
	ItemInfo i = getItem(position);
	titolo.setText(i.getTitolo());
	primaRiga.setText(i.getRiga1());
	secondaRiga.setText(i.getRiga2());
	
	return view;
}



}
