/*
 * Shows a single-choice list of manual tax choices, one JSON object per row with make, model, kw,
 * weight, CO2 and version text. Each row is inflated fresh, striped on odd positions, and the row
 * at checkedPosition shows a checked radio button.
 */
package no.ixvivel.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

import no.ixvivel.R;

import org.json.JSONObject;

public class ManualAdapter extends ArrayAdapter<JSONObject> {
	/**
	 * JSON keys read from each row's object.
	 */
	private static final String MANUAL_MAKE = "make";
	private static final String MANUAL_MODEL = "model";
	private static final String MANUAL_KW = "kw";
	private static final String MANUAL_VERSION = "version";
	private static final String MANUAL_CO2 = "co2";
	private static final String MANUAL_WEIGHT = "weight";

	private Context context;
	private List<JSONObject> items;

	private int checkedPosition;

	public ManualAdapter(Context context, List<JSONObject> items) {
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
		View rowView = inflater.inflate(R.layout.row_manual_tax, null, true);

		if (checkedPosition >= 0 && checkedPosition == position) {
			CheckedTextView radioButton = (CheckedTextView) rowView.findViewById(R.id.radiobtn);
			radioButton.setChecked(true);
		}

		// Odd positions (1, 3, 5...) get the gray background; even rows keep the layout's own.
		if (position % 2 != 0) {
			rowView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.gray_details));
		}

		// Fields are filled in this order; getString throws JSONException for a missing key, and
		// the catch below leaves that field and every later one at the layout's default text, e.g.
		// no "kw" leaves kw, weight, co2 and version unset.
		try {

			((TextView) rowView.findViewById(R.id.manual_make)).setText(items.get(position).getString(MANUAL_MAKE));
			((TextView) rowView.findViewById(R.id.manual_model)).setText(items.get(position).getString(MANUAL_MODEL));
			((TextView) rowView.findViewById(R.id.manual_kw)).setText(items.get(position).getString(MANUAL_KW));
			((TextView) rowView.findViewById(R.id.manual_weight)).setText(items.get(position).getString(MANUAL_WEIGHT));
			((TextView) rowView.findViewById(R.id.manual_co2)).setText(items.get(position).getString(MANUAL_CO2));
			((TextView) rowView.findViewById(R.id.manual_version)).setText(items.get(position).getString(MANUAL_VERSION));
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return rowView;
	}
}
