/*
 * Lists recordings described by '%'-separated strings, one row each. The row's play button asks
 * the hosting recH24Activity to launch that position, and the row's delete and evcol controls are
 * hidden.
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
import com.quarara.simplyaandroidcloud.recH24Activity;

public class ListaRecAdapter extends BaseAdapter{

	Context context;
	public String[] listAllarm = null;

	public ListaRecAdapter(Context context, String[] alarms){
		this.context = context;
		this.listAllarm = alarms;
	}

	@Override
	public int getCount() {
		return listAllarm != null ? listAllarm.length : 0;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View myView = inflater.inflate(R.layout.lista_vall_adap, null);		
		TextView dataOra= myView.findViewById(R.id.ItemPlayVall_dataOra);
		ImageView playvall= myView.findViewById(R.id.ItemPlayVall_play);
		Button evcol= myView.findViewById(R.id.ItemPlayVall_evcol);

		// The context must be a recH24Activity, because it is cast to that type on every tap.
		playvall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((recH24Activity)context).launch(position);			
			}
		});

		ImageView canc = myView.findViewById(R.id.ItemPlayVall_canc);
		canc.setVisibility(View.GONE);
		evcol.setVisibility(View.GONE);

		// Each entry needs at least four '%' fields and a '-' in the fourth; for example
		// "a%b%c%x-y" is shown as "c:" with "y" on the next line. A shorter entry throws an index
		// exception.
		dataOra.setText(listAllarm[position].split("%")[2]+":\n"+listAllarm[position].split("%")[3].split("-")[1]);

		return myView;
	}
}
