/*
 * Shows a single-choice list where each row lists the non-empty entries of one map as label and
 * value pairs, in the map's insertion order. Keys are looked up as string resource names for the
 * labels, and values are rendered as HTML, with any text after the first '@' in red. The caller
 * marks the chosen row through checkedItem, which takes effect the next time getView builds rows.
 */
package no.ixvivel.ui.component;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.ixvivel.R;

public class AlternativeAdapter extends ArrayAdapter<LinkedHashMap<String, String>> {
	private Context context;
	private List<LinkedHashMap<String, String>> items;

	/**
	 * -1 means no row is checked.
	 */
	private int checkedPosition = -1;

	public AlternativeAdapter(Context context, List<LinkedHashMap<String, String>> items) {
		super(context, android.R.layout.simple_list_item_single_choice, items);
		this.items = items;
		this.context = context;
	}

	public void checkedItem(int position) {
		this.checkedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so the checked state and the label and value views
		// are rebuilt from checkedPosition and the map each time.
		View rowView = inflater.inflate(R.layout.row_alternative_tax, null, true);

		if (checkedPosition >= 0 && checkedPosition == position) {
			CheckedTextView radioButton = (CheckedTextView) rowView.findViewById(R.id.radiobtn);
			radioButton.setChecked(true);
		}

		addItems(rowView, items.get(position));

		return rowView;
	}

	private void addItems(View rowView, LinkedHashMap<String, String> itemList) {
		// Any error ends the loop, so entries after a failing one are left out of that row; a key
		// with no matching string resource fails this way in getStringResourceByName.
		try {
			LinearLayout wrapperView = (LinearLayout) rowView.findViewById(R.id.left_section);
			Iterator<Map.Entry<String, String>> iterator = itemList.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> item = iterator.next();
				String label = item.getKey();
				String value = item.getValue();
				if (value == null || value.isEmpty()) {
					continue;
				}

				View view = addNewItem(label, value);
				wrapperView.addView(view);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private View addNewItem(String label, String value) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.alternative_item, null);
		((TextView) view.findViewById(R.id.label)).setText(getStringResourceByName(label));

		Spanned spanned;

		// the part after '@' is shown in red
		if (value != null && !value.isEmpty() && value.indexOf('@') > -1) {
			// Only the first '@' splits: "a@b@c" shows "a" plain and "b@c" in red.
			int index = value.indexOf('@');
			spanned = Html.fromHtml(value.substring(0, index) + "<font color='#ff0000'>" + value.substring(index + 1) + "</font>");
		} else {
			spanned = Html.fromHtml(value);
		}

		((TextView) view.findViewById(R.id.value)).setText(spanned);
		return view;
	}

	private String getStringResourceByName(String aString) {
		String packageName = context.getPackageName();
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		int resId = context.getResources().getIdentifier(aString, "string", packageName);
		return context.getString(resId);
	}
}
