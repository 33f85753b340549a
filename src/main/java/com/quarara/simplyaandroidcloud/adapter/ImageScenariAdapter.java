/*
 * Lists ItemScenari entries as lista_impostazioni rows showing each entry's title and icon, with
 * no selection state or click handling. getItem returns null and getItemId returns 0, so callers
 * use the public objects list.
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
import com.quarara.simplyaandroidcloud.item.ItemScenari;

import java.util.List;

public class ImageScenariAdapter extends BaseAdapter {
	private Context context;
	public List<ItemScenari> objects;

	public ImageScenariAdapter(Context context,
			List<ItemScenari> objects) {
		this.context = context;
		this.objects = objects;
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
		// A new row is inflated on each call without a parent view.
		item = li.inflate(R.layout.lista_impostazioni, null);

		final ItemScenari itemComandoLuce = objects.get(position);

		TextView textView = (TextView) item
				.findViewById(R.id.ItemTextView_Lista_impostazioni);

		textView.setText(itemComandoLuce.getTitolo());

		ImageView imageView = (ImageView) item.findViewById(R.id.ItemImageView_Lista_impostazioni);
		imageView.setImageResource(itemComandoLuce.getIcona());

		return item;
	}

}
