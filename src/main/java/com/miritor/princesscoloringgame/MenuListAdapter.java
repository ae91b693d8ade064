/*
 * List adapter that puts each string of the given array on a row's label and hides the divider bar
 * only on the last row. Inflated rows are reused through a ViewHolder stored as the view's tag.
 */
package com.miritor.princesscoloringgame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class MenuListAdapter extends ArrayAdapter<String>
{
	private Context context;
	private int layoutResId;
	private String[] items;

	public MenuListAdapter(Context context, int layoutResId, String[] items)
	{
		super(context, layoutResId, items);
		this.context = context;
		this.layoutResId = layoutResId;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.label = (TextView) convertView.findViewById(R.id.adp_oml_tv_item);
			viewHolder.divider = convertView.findViewById(R.id.adp_oml_bar);
			convertView.setTag(viewHolder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		holder.label.setText(items[position]);

		// Visibility is set in both branches because a recycled row may still carry the other
		// state from its previous position.
		if ((items.length - 1) == position)
		{
			holder.divider.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.divider.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	static class ViewHolder
	{
		TextView label;
		View divider;
	}

}
