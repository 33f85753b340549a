/*
 * Backs a video-door message list, where each entry is one '%'-separated string in listAllarm.
 * getCount() filters entries by the cam and event fields and records each passing entry's array
 * index in mapIndex. getView() reads that map, so it relies on getCount() having run after the
 * last change to the list or the filters. A row's play icon calls launch() on the hosting context
 * with the entry's full-array index, so the context must be a VideoDoorMessActivity.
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
import com.quarara.simplyaandroidcloud.VideoDoorMessActivity;

import java.util.ArrayList;

public class ListaVmessAdapter extends BaseAdapter {

    Context context;

	/**
	 * Field 2 of each entry is the date/time text shown, field 3 begins with the event number
	 * before a '-', and field 4 is the camera; an entry with fewer than five fields throws.
	 */
	public String[] listAllarm = null;

	/**
	 * An empty value, or one equal ignoring case to the doorAll string, matches every camera; any
	 * other value must equal field 4 exactly, after its prefix is removed.
	 */
	public String cam = "";
	/**
	 * Zero disables the event filter.
	 */
	public int event = 0;

	// maps visible row positions to indexes in listAllarm, rebuilt by getCount()
	private ArrayList<Integer> mapIndex = null;


	public ListaVmessAdapter(Context context, String[] listAllarm) {
		this.context = context;
		this.listAllarm = listAllarm;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Turns a visible row into an array index, e.g. if only entries 0 and 2 pass the filter,
		// row 1 reads entry 2.
		final int pos = mapIndex.get(position);
		View rowView;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(R.layout.lista_vall_adap, null);
		TextView info = (TextView) rowView.findViewById(R.id.ItemPlayVall_dataOra);
		ImageView play = (ImageView) rowView.findViewById(R.id.ItemPlayVall_play);
		Button btEventCol = (Button) rowView.findViewById(R.id.ItemPlayVall_evcol);


		// Passes the array index pos rather than the row position, so the activity can index the
		// unfiltered array.
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((VideoDoorMessActivity)context).launch(pos);
			}
		});

		//ripristina stato standard visibility
		ImageView cancM = (ImageView) rowView.findViewById(R.id.ItemPlayVall_canc);
		cancM.setVisibility(View.GONE);
		btEventCol.setVisibility(View.GONE);
		String cameras = listAllarm[pos].split("%")[4].replace("Citofono: ", "");

		// For a field 3 of "12-3" this yields 12; non-numeric text throws NumberFormatException.
		int allar = Integer.parseInt(listAllarm[pos].split("%")[3].split("-")[0]);


		boolean cameraCheck = cam.isEmpty() || cam.toLowerCase().equals(context.getString(R.string.doorAll).toLowerCase()) || cam.equals(cameras);
		boolean eventoCheck = event == 0 || allar == event;
		if (cameraCheck & eventoCheck) {
			info.setText(listAllarm[pos].split("%")[2] + ":\n" + context.getString(R.string.doorLive) + ": " +cameras);
		}
		return rowView;
	}

	@Override
	public int getCount() {

		int iCount = 0;
		// Rebuilt on every count so that changes to cam or event take effect; getView indexes this
		// list.
		mapIndex = new ArrayList<Integer>();

		// A null array gives a count of zero and an empty map.
		if (listAllarm != null) {

			for (int i = 0; i < listAllarm.length; i++) {

				String cameras = listAllarm[i].split("%")[4].replace("Citofono: ", "");

				int allar = Integer.parseInt(listAllarm[i].split("%")[3].split("-")[0]);

				boolean cameraCheck = cam.isEmpty() || cam.toLowerCase().equals(context.getString(R.string.doorAll).toLowerCase()) || cam.equals(cameras);
				boolean eventoCheck = event == 0 || allar == event;
				if (cameraCheck & eventoCheck) {
					iCount += 1;
					mapIndex.add(i);
				}
			}
		}
		return iCount;
	}

	@Override
	public Object getItem(int Position) {
		return null;
	}

	@Override
	public long getItemId(int Position) {
		return 0;
	}
}
