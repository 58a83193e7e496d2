/*
 * Lets the user pick a country, a postal code and a search radius for the active tab, and saves
 * them under keys ending in "_" plus the tab. onCreateView inflates the layout and calls
 * initLayout, which requests the country list and wires the buttons. When the countries arrive,
 * the spinner is filled, the saved country, code and radius are restored, and a watcher is
 * attached that calls setRadiusOfPostalCode on every edit. setRadiusOfPostalCode fetches radius
 * choices for a code and fills or disables the radius spinner. The four list fields are shared
 * between these callbacks and the OK button, which maps spinner positions back to keys; only OK
 * writes saved values.
 */
package com.caltaVio.ui.layout.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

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

public class LocationFragment extends AbstractLayoutFragment {
    /**
     * Country labels shown in the spinner; index 0 is the localized "Any" entry and every index
     * matches the same index in key_country_values.
     */
    LinkedList<String> displayed_country_Values;
    /**
     * Country keys from the server list, parallel to displayed_country_Values, with an empty key
     * at index 0 standing for "Any".
     */
    LinkedList<String> key_country_values;
    /**
     * Radius keys for the current postal code, parallel to displayed_radius_Values and with no
     * "Any" entry; null until a radius list loads, and set back to null by Clear or a failed
     * radius request.
     */
    LinkedList<String> key_radius_values;
    LinkedList<String> displayed_radius_Values;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_layout, container,
                false);
        initLayout(view);
        
        MainActivity.fragmentClassName= this.getClass().getName();
        return view;
    }

    private void initLayout(View view) {
        
        // The country list is requested with a permanent cache type for the active tab and
        // language; setData receives the responses, and fail shows the disconnect dialog.
        new DataProvider(view.getContext(), DataProvider.CacheType.PERMANENT, new DataConsumer(){

      
            public void setData(List<JSONObject> result) {
                if(result != null && !result.isEmpty())
                {
                try
                {
                    // Only the first response object is read; its "fields" array holds objects
                    // with "key" and "displayed" values.
                    JSONObject response = result.get(0);
                JSONArray fields = response.getJSONArray("fields");
            

                key_country_values = new LinkedList<String>();
                displayed_country_Values = new LinkedList<String>();
                // set Any option at first
                key_country_values.add("");
                displayed_country_Values.add(getResources().getString(R.string.any));
                // Each server entry is appended after "Any", so the entry at array index i sits at
                // index i + 1 in both lists.
                for(int i = 0; i < fields.length(); i++) {
                	key_country_values.add(fields.getJSONObject(i).get("key").toString());
                    displayed_country_Values.add(fields.getJSONObject(i).get("displayed").toString());
                }

                // set values in country spinner control
                Spinner countrySpin = (Spinner) view.findViewById(R.id.spin_location);
                
                ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, displayed_country_Values);
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                countrySpin.setAdapter(countryAdapter);

                // The saved key is looked up in the freshly built key list and its index becomes
                // the spinner position, so the spinner shows the entry that OK stored.
                String selected_country_key = get("selected_country_key" + "_" + activeTab);
                if(selected_country_key != null && !selected_country_key.isEmpty())
                {
                    int key_index = key_country_values.indexOf(selected_country_key);
                    countrySpin.setSelection(key_index);
                }
                
                /*
                 * restore the saved postal code and radius
                 */
                String selected_zip = get("selected_zip" + "_" + activeTab);
                String selected_range_key = get("selected_radius_key" + "_" + activeTab);

                final EditText editZip = (EditText)view.findViewById(R.id.edit_postal);
                final Spinner radiusSpin = (Spinner)view.findViewById(R.id.spin_radius);
                // The code is put into the field before the TextWatcher below is attached, so this
                // setText does not start a radius request; the explicit setRadiusOfPostalCode call
                // does that instead.
                if (selected_zip != null && !selected_zip.isEmpty()) {
                    
                    editZip.setText(selected_zip);
                    setRadiusOfPostalCode(view,selected_zip);
                    // key_radius_values here can only hold a list from an earlier radius load; the
                    // radius callback also restores the saved key itself once its own list
                    // arrives.
                    if (key_radius_values != null && key_radius_values.size()>0) {
                    int key_index_range = key_radius_values.indexOf(selected_range_key);
                    radiusSpin.setSelection(key_index_range); }
                    
                } else{
                   
                    // With no saved code, the radius spinner stays disabled until a radius list
                    // loads for a typed code.
                    editZip.setText("");
                    radiusSpin.setEnabled(false);
                    radiusSpin.setClickable(false);
                    
                }
                
                ((EditText)view.findViewById(R.id.edit_postal)).addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every change starts a new radius request for the whole current text;
                        // typing "123" requests "1", then "12", then "123".
                        setRadiusOfPostalCode(view, s.toString());
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int arg1, int count, int arg2) {
						
					}
					
					@Override
					public void afterTextChanged(Editable arg0) {
						
					}
				});
                
                
                }catch(Throwable exp)
                {
                    // A parse or view error is printed and the screen stays as far as it got;
                    // setButtons is called outside this callback, so the buttons are wired either
                    // way.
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

            }).execute(AppController.buildEncodedURL(Requests.countries, activeTab, active_lang));

        
        // Buttons are wired at once, whether the country request has finished, failed or is still
        // pending.
        setButtons(view);
    }

    /**
     * Wires OK, Cancel and Clear; Cancel and Clear change no saved value.
     */
    private void setButtons(final View view) {
        /*
         * Handling event on apply button
         */

        Button okBtn = (Button) view.findViewById(R.id.okRangeBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Spinner countrySpin = (Spinner) view.findViewById(R.id.spin_location);
                int countrySpinPosition = countrySpin.getSelectedItemPosition();

                // Position 0 is the "Any" entry, so the saved country is removed rather than
                // stored with an empty key. With no country list loaded the saved one stays.
                if (countrySpinPosition == 0) {
                    remove("selected_country_key" + "_" + activeTab);
                    remove("selected_country_displayed" + "_" + activeTab);
                } else if (countrySpinPosition > 0) {
                    // Because the two country lists are parallel, the same position gives both the
                    // key and its label.
                    String selected_key_country = key_country_values.get(countrySpinPosition);
                    String selected_displayed_country = displayed_country_Values.get(countrySpinPosition);

                    set("selected_country_key" + "_" + activeTab, selected_key_country);
                    set("selected_country_displayed" + "_" + activeTab, selected_displayed_country);
                }
                
                /*
                 * handling effect of selecting radius from radius spinner
                 */
                Spinner radiusSpin = (Spinner)view.findViewById(R.id.spin_radius);
                // A missing or empty radius adapter, as left by Clear or a failed radius request,
                // drops the saved radius and the postal code together, so a code is saved only
                // along with a radius.
                if((radiusSpin.getAdapter() == null) || (radiusSpin.getCount() == 0)) {
                    remove("selected_radius_key" + "_" + activeTab);
                    remove("selected_radius_displayed" + "_" + activeTab);
                    remove("selected_zip" + "_" + activeTab);
                }
				else {
	                // The spinner position indexes the radius lists directly, since they have no
	                // "Any" entry in front.
	                String selected_key_radius = key_radius_values.get(radiusSpin.getSelectedItemPosition());
	                String selected_displayed_radius = displayed_radius_Values.get(radiusSpin.getSelectedItemPosition());
	
	                set("selected_radius_key" + "_" + activeTab, selected_key_radius);
	                set("selected_radius_displayed" + "_" + activeTab, selected_displayed_radius);
	                set("selected_zip" + "_" + activeTab, (((EditText)view.findViewById(R.id.edit_postal)).getText()).toString());
                }
           

                    // switch back to home layout
                    switchLayout(HomeFragment.class.getName());

            }
        });

        /*
         * Handling event on cancel button
         */

        Button canelBtn = (Button) view.findViewById(R.id.cancelRangeBtn);
        // Cancel returns to the home layout and leaves every saved value as it was.
        canelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                switchLayout(HomeFragment.class.getName());
            }
        });

        /*
         * Handling event on clear button
         */
        Button clearBtn = (Button) view.findViewById(R.id.clearRangeBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((Spinner) view.findViewById(R.id.spin_location)).setSelection(0);
                // Clear resets only what is on screen: country back to "Any", radius lists and
                // adapter dropped, code emptied. OK pressed afterwards removes the saved country,
                // radius and code, while Cancel keeps them. Emptying the text also fires the
                // postal-code watcher when one is attached, which requests radius choices for the
                // empty code.
                displayed_radius_Values = null;
                key_radius_values = null;
                ((Spinner) view.findViewById(R.id.spin_radius)).setAdapter(null);
                ((EditText)view.findViewById(R.id.edit_postal)).setText("");
            }
        });

    }

	/**
	 * Requests radius choices for the given postal code and fills the radius spinner; the consumer
	 * reads and writes the shared radius fields, and each response that arrives replaces them.
	 */
	private void setRadiusOfPostalCode(final View view, String zip)
	{
		
		
		/*
		 * Call after postal edit text
		 */

        new DataProvider(view.getContext(), DataProvider.CacheType.PERMANENT, new DataConsumer(){

        // Looked up once when the consumer is created, so setData and fail act on the same
        // spinner.
        final Spinner radiusSpin = (Spinner)view.findViewById(R.id.spin_radius);

        public void setData(List<JSONObject> result) {
        	if(result != null && !result.isEmpty())
            {
            try
            {
                JSONObject response = result.get(0);
                JSONArray fields = response.getJSONArray("fields");

                // The lists are rebuilt from scratch on each response, with no "Any" entry.
                key_radius_values = new LinkedList<String>();
                displayed_radius_Values = new LinkedList<String>();
                for(int i = 0; i < fields.length(); i++) {
                	key_radius_values.add(fields.getJSONObject(i).get("key").toString());
                	displayed_radius_Values.add(fields.getJSONObject(i).get("displayed").toString());
                }

                // set values in radius spinner control

                ArrayAdapter<String> radiusAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, displayed_radius_Values);
                radiusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				radiusSpin.setAdapter(radiusAdapter);
				
				
                // The saved radius key is looked up in each newly arrived list, whatever code that
                // list was requested for.
                String selected_range_key = get("selected_radius_key" + "_" + activeTab);
				if(selected_range_key != null && !selected_range_key.isEmpty()) {
                
                                    int key_index_range = key_radius_values.indexOf(selected_range_key);
                                    radiusSpin.setSelection(key_index_range); 
                }
				
				
				
				
				// The spinner is enabled only once a list is in place, undoing the disabling done
				// for an empty saved code or after a failed request.
				radiusSpin.setEnabled(true);
				radiusSpin.setClickable(true);		
				
            }catch(Throwable exp)
            {
                exp.printStackTrace();
                // On a parse error the spinner stops taking clicks but keeps whatever adapter it
                // already had.
                radiusSpin.setClickable(false);
                return;
            }
            }
        	else
            {
                message(getResources().getString(R.string.no_data_retrieved));
            }
        }

        public void fail(String message) {
					// State changes only while context is non-null; the radius lists and adapter
					// are cleared, so OK then removes the saved radius and postal code.
					if (!(context == null)) {
                    displayed_radius_Values = null;
                    key_radius_values = null;
                    radiusSpin.setEnabled(false);
                    radiusSpin.setClickable(false);
                    radiusSpin.setAdapter(null);
					}
        }

        }).execute(AppController.buildEncodedURL(Requests.radius, activeTab, active_lang,zip));
	}
    
}
