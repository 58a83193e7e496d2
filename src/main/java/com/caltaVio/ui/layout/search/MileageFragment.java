/*
 * Lets the user choose a mileage range, from and to, for the active tab. initLayout labels the
 * screen, requests the mileage values and fills both spinners from one key list, so the same
 * position means the same key in each. It then restores the saved keys and enables the buttons.
 * The fragment listens to both spinners and swaps them when the range is inverted. OK maps the two
 * positions back to keys and saves or removes them under tab-suffixed names, while Cancel and
 * Clear save nothing.
 */
package com.caltaVio.ui.layout.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.ui.layout.AbstractLayoutFragment;
import com.caltaVio.ui.layout.HomeFragment;
import com.caltaVio.util.AppController;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MileageFragment extends AbstractLayoutFragment implements AdapterView.OnItemSelectedListener {
	/**
	 * Labels for the from spinner: "0 km" at index 0, then each server value with " km" appended.
	 */
	LinkedList<String> fromDisplayedValues;
	/**
	 * Labels for the to spinner: the localized "Any" at index 0, then the same " km" values as
	 * fromDisplayedValues.
	 */
	LinkedList<String> toDisplayedValues;
	/**
	 * Keys shared by both spinners, with an empty key at index 0; position p in either spinner
	 * maps to keyMileagevalues.get(p).
	 */
	LinkedList<String> keyMileagevalues;
	/**
	 * The root view is kept in a field so that onItemSelected, which is given no root, can find
	 * both spinners.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.range_layout, container, false);
		initLayout();
		MainActivity.fragmentClassName = this.getClass().getName();
		return view;
	}

	private void initLayout() {

		((TextView) view.findViewById(R.id.rangeText)).setText(R.string.mileage_text);

		new DataProvider(view.getContext(), DataProvider.CacheType.PERMANENT,
						 new DataConsumer() {

                public void setData(List<JSONObject> result) {
					if(result != null && !result.isEmpty())
	                {
	                try
	                {
	                    JSONObject response = result.get(0);

						//Range Array
						JSONObject mileageArray = response.getJSONObject("to");
						// Only the "to" object of the first response is read, and its "fields"
						// feed both spinners.
						if(mileageArray != null) {
							JSONArray fields = mileageArray.getJSONArray("fields");
							//fix a key value for first element
							keyMileagevalues = new LinkedList<String>();
							fromDisplayedValues = new LinkedList<String>();
							toDisplayedValues = new LinkedList<String>();
							keyMileagevalues.add("");
							fromDisplayedValues.add("0 km");
							toDisplayedValues.add(getResources().getString(R.string.any));
							// A field whose displayed value is "10000" becomes "10000 km" at index
							// 1 of both label lists, with its key at index 1 of keyMileagevalues.
							for(int i = 0; i < fields.length(); i++) {
								keyMileagevalues.add(fields.getJSONObject(i).get("key").toString());
								fromDisplayedValues.add(fields.getJSONObject(i).get("displayed").toString() + " km");
								toDisplayedValues.add(fields.getJSONObject(i).get("displayed").toString() + " km");
							}

							Spinner fromSpinner = (Spinner)view.findViewById(R.id.spinFrom);
							Spinner toSpinner = (Spinner)view.findViewById(R.id.spinTo);

							ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, fromDisplayedValues);
							fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							fromSpinner.setAdapter(fromAdapter);

							ArrayAdapter<String> toAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, toDisplayedValues);
							toAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							toSpinner.setAdapter(toAdapter);

							//Event handled on Spinner objects
							fromSpinner.setOnItemSelectedListener(MileageFragment.this);
							// Both spinners report to onItemSelected, which keeps from at or below
							// to.
							toSpinner.setOnItemSelectedListener(MileageFragment.this);

							// select from value after reentering
							fromSpinner.setSelection(keyMileagevalues.indexOf(get("selected_from_key_mileage" + "_" + activeTab)));
							// The saved keys are looked up in the new key list, so each maps back
							// to the same position in either spinner. After that the buttons are
							// enabled, since OK reads the lists by position.
							toSpinner.setSelection(keyMileagevalues.indexOf(get("selected_to_key_mileage" + "_" + activeTab)));
							//enable buttons once values are loaded
							view.findViewById(R.id.okRangeBtn).setEnabled(true);
							view.findViewById(R.id.cancelRangeBtn).setEnabled(true);
							view.findViewById(R.id.clearRangeBtn).setEnabled(true);
						} else {
		                    // A null "to" object gets the same no-data message as an empty result.
		                    message(getResources().getString(R.string.no_data_retrieved));

						}

	                }catch(Throwable exp)
	                {
	                    exp.printStackTrace();
	                }
					}else
	                {
	                    message(getResources().getString(R.string.no_data_retrieved));
	                }
                }

                @Override
                public void fail(String message) {
					showDisconnectInternetDialog();

                }
                }).execute(AppController.buildEncodedURL(Requests.mileage, activeTab, active_lang));

		setButtons(view);
	}

	private void setButtons(final View view)
	{
		// Handling event on apply button
		Button okBtn = (Button) view.findViewById(R.id.okRangeBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Spinner toSpin =(Spinner)view.findViewById(R.id.spinTo);
				int toSpinPosition = toSpin.getSelectedItemPosition();
				
                Spinner fromeSpin =(Spinner)view.findViewById(R.id.spinFrom);
				int fromSpinPosition = fromeSpin.getSelectedItemPosition();
				
				// Position 0 of to is "Any", so no upper bound is stored and the saved keys are
				// removed instead.
				if(toSpinPosition == 0) {
						remove("selected_to_key_mileage" + "_" + activeTab);
						remove("selected_to_displayed_mileage" + "_" + activeTab);
				}
				else {
	                String selected_to_key_mileage = keyMileagevalues.get(toSpinPosition);
	                String selected_to_displayed_mileage = toDisplayedValues.get(toSpinPosition);
					
	                set("selected_to_key_mileage" + "_" + activeTab, selected_to_key_mileage);
	                set("selected_to_displayed_mileage" + "_" + activeTab, selected_to_displayed_mileage);
				}

				// Position 0 of from is "0 km", which is treated as no lower bound and removed in
				// the same way.
				if(fromSpinPosition == 0) {
						remove("selected_from_key_mileage" + "_" + activeTab);
						remove("selected_from_displayed_mileage" + "_" + activeTab);
				}
				else {
					// With from at 2 and to at 5, the keys saved are keyMileagevalues.get(2) and
					// get(5), each with the label from its own spinner's list.
					String selected_from_key_mileage = keyMileagevalues.get(fromSpinPosition);
					String selected_from_displayed_mileage = fromDisplayedValues.get(fromSpinPosition);

					set("selected_from_key_mileage" + "_" + activeTab, selected_from_key_mileage);
					set("selected_from_displayed_mileage" + "_" + activeTab, selected_from_displayed_mileage);
				}

				//switch back to home layout
				switchLayout(HomeFragment.class.getName());

			}
		});

		//Handling event on cancel button
		Button canelBtn = (Button) view.findViewById(R.id.cancelRangeBtn);
		canelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				switchLayout(HomeFragment.class.getName());
			}
		});
		// Handling event on clear button
		Button clearBtn = (Button) view.findViewById(R.id.clearRangeBtn);
		// Clear only moves the spinners to "0 km" and "Any"; the saved range changes only if OK is
		// pressed afterwards.
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((Spinner)view.findViewById(R.id.spinTo)).setSelection(0);
				((Spinner)view.findViewById(R.id.spinFrom)).setSelection(0);

			}
		});

	}

	/**
	 * Called for either spinner, without checking which one changed. When to holds a real value
	 * positioned before from, the two are swapped: from at 5 and to at 2 become from 2 and to 5.
	 * Those selections fire this method again, but to is then no longer below from, so no further
	 * swap happens.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		Spinner fromSpin =(Spinner)view.findViewById(R.id.spinFrom);
		Spinner toSpin =(Spinner)view.findViewById(R.id.spinTo);

		int fromPosition = fromSpin.getSelectedItemPosition();
		int toPosition = toSpin.getSelectedItemPosition();
		//from greater than to then swap
		//ignore if to is any
		if(toPosition < fromPosition && toPosition > 0 ) {
			fromSpin.setSelection(toPosition);
			toSpin.setSelection(fromPosition);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

}
