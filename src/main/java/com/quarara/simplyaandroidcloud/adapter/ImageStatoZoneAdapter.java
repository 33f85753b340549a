/*
 * Adapts a list of zone status items to rows that each show the item's title in the item's own
 * colour. The list is held by reference and read on every call, so the row count and the text
 * follow its current contents.
 */
package com.quarara.simplyaandroidcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarara.simplyaandroidcloud.R;
import com.quarara.simplyaandroidcloud.item.ItemStatoZone;

import java.util.List;

public class ImageStatoZoneAdapter extends BaseAdapter
{

	private Context context;
	public List<ItemStatoZone> objects;
	
	public ImageStatoZoneAdapter(Context context, List<ItemStatoZone> objects)
	{
		this.context = context;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = new View(context);

			rowView = inflater.inflate(R.layout.item_stato_zone, null);

			// getColore goes straight to setTextColor, so it must be a packed colour value, not a
			// colour resource id.
			ItemStatoZone item = objects.get(position);
			
			// set value into textview
			TextView textView = (TextView) rowView.findViewById(R.id.ItemTextView_lista_stato_zone);
			textView.setText(item.getTitolo());
			textView.setTextColor(item.getColore());
			return rowView;
	}

	@Override
	public int getCount()
	{
		return objects.size();
	}

	@Override
	public Object getItem(int pos)
	{
		// getItem and getItemId return placeholders; handlers must look items up in objects by
		// position.
		return null;
	}

	@Override
	public long getItemId(int pos)
	{
		return 0;
	}
}
