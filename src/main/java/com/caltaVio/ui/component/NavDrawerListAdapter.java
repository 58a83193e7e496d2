package com.caltaVio.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaVio.R;

import java.util.LinkedList;

/**
 * Adapter of the navigation drawer: one drawer_list_item row per item with its icon, title and,
 * when the item's counter is visible, its count.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private final Context context;
	
	/**
	 * The caller's list itself, so changes to its items show after notifyDataSetChanged.
	 */
	private final LinkedList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, LinkedList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; the items carry no other key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every field of the row is set again below, so a recycled row can be reused as it is.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// The parent supplies the layout params, but the row is not attached, because the list
			// adds it itself.
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
		}

		NavDrawerItem item = navDrawerItems.get(position);

		// Looked up on every call, because the row keeps no references to its views.
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
		TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

		// A missing icon in nav_drawer_icons comes as -1, which leaves the icon empty.
		if (item.getIcon() > 0)
			imgIcon.setImageResource(item.getIcon());
		else
			imgIcon.setImageDrawable(null);

		txtTitle.setText(item.getTitle());

		// The count is shown whenever the counter is on, zero included.
		if (item.getCounterVisibility()) {
			// String.valueOf is needed because setText(int) would read the count as a string
			// resource id.
			txtCount.setText(String.valueOf(item.getCount()));
			txtCount.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden counter takes up no room in the row.
			txtCount.setVisibility(View.GONE);
		}

		return convertView;
	}
}
