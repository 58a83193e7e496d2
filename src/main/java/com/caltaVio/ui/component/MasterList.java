/*
 * Adapts a list of JSON entries into single-line rows, each showing its "displayed" text. The
 * entry whose "key" equals the key given at construction gets a check image and the highlight
 * background; with a null key no row is marked.
 */
package com.caltaVio.ui.component;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltaVio.R;

import java.util.List;

import org.json.JSONObject;

public class MasterList extends ArrayAdapter<JSONObject> {

	private final Activity context;
	private final List<JSONObject> masterList;
	/**
	 * Key of the preselected entry, fixed for the adapter's life and compared with each entry's
	 * "key" string.
	 */
	private final String selected_master_key;
	private int sepreatedPos = -1;

	public MasterList(Activity context, List<JSONObject> masterList,
			String selected_master_key) {
		super(context, R.layout.list_layout, masterList);
		this.context = context;
		this.masterList = masterList;
		this.selected_master_key = selected_master_key;
	}
	
	public MasterList(Activity context, List<JSONObject> masterList,
			String selected_master_key, int sepreatedPos) {
		this(context, masterList, selected_master_key);
		this.sepreatedPos = sepreatedPos;
	}
	
	public void setSepreatorPosition(int position) {
		this.sepreatedPos = position;
	}
	
	/**
	 * Inflates a fresh row each call; when a selected key is given, an entry missing "key" throws
	 * after the title is set, and the catch keeps the row showing its text unmarked.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.master_list_item, null, true);

		TextView txtTitle = (TextView) rowView.findViewById(R.id.RowDisplayed);
		try {
			JSONObject masterElement = masterList.get(position);
			txtTitle.setText(masterElement.getString("displayed"));
			if(selected_master_key != null && masterElement.getString("key").equals(selected_master_key)){
				ImageView rightImage = (ImageView)rowView.findViewById(R.id.MasterRightImg);
				rightImage.setImageResource(R.drawable.checked);
				rowView.setBackgroundColor(context.getResources().getColor(R.color.count_text));
			}
			
			
			
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return rowView;
	}

}
