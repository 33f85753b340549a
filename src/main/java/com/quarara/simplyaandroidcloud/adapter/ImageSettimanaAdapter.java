/*
 * Supplies the week-day rows for one timed program. Each row shows a day label from the given
 * array next to an on or off icon. The icon state is read from the shared device data. The program
 * index is fixed at construction, and each day's state is read again every time a row is drawn.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;

import quarara.app.combipad.DatiManager;
import quarara.app.combipad.USBCombiManager;

public class ImageSettimanaAdapter extends BaseAdapter{

	private Context context;
	private final String[] settimanaValues;
	private int indice;
	private DatiManager accessoryManager;
	
	/**
	 * indice selects the entry of progOrario used for every row; settimanaValues supplies both the
	 * labels and the row count.
	 */
	public ImageSettimanaAdapter(Context context,String[] settimanaValues,int indice) {
		this.context = context;
		this.settimanaValues = settimanaValues;
		this.indice = indice;
		accessoryManager = ((USBCombiManager.getInstance(USBCombiManager.active_imp)).accessoryManager());
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = new View(context);

		rowView = inflater.inflate(R.layout.lista_configura, null);

	
		// set value into textview
		TextView textView = (TextView) rowView.findViewById(R.id.ItemTextView_Lista_configura);
		textView.setText(settimanaValues[position]);
		ImageView imageViemAprora = (ImageView) rowView.findViewById(R.id.ItemImageView_Lista_configura);
		// Positions are zero-based but days are requested one-based, so row 0 queries day 1 and
		// row 6 queries day 7.
		if (((USBCombiManager.getInstance(USBCombiManager.active_imp)).datiImpianto.datiProgOrario.progOrario[indice]).getGiornoAbilitato(position+1) == true) {
			imageViemAprora.setImageResource(R.drawable.add_ico_on);
		} else {
			imageViemAprora.setImageResource(R.drawable.add_ico_off);

		}
		return rowView;
	}

	@Override
	public int getCount() {
		return settimanaValues.length;
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}
}
