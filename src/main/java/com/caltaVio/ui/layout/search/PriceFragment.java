/*
 * Lets the user pick a price range through two spinners, "from" and "to", filled from a price
 * request for the active tab and language. initLayout starts the request and then wires the
 * buttons. The data callback fills three index-aligned lists (keys, from labels and to labels),
 * where position 0 means "Any". It then restores earlier choices from the stored keys and enables
 * the buttons. onItemSelected keeps "from" at or below "to". OK stores or removes each bound under
 * names ending in the tab, and then returns to HomeFragment.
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

/**
 * Class providing price selection UI
 */
public class PriceFragment extends AbstractLayoutFragment implements AdapterView.OnItemSelectedListener{
    /**
     * Price keys aligned by index with both label lists. Index 0 is the empty key for "Any". The
     * list is null until data arrive.
     */
    LinkedList<String> key_price_values;
    /**
     * Labels for the "from" spinner: "0" at index 0, then each displayed price as given by the
     * server.
     */
    LinkedList<String> fromDisplayedValues;
    /**
     * Labels for the "to" spinner: the localized "Any" text at index 0, then the same prices as
     * the "from" list.
     */
    LinkedList<String> toDisplayedValues;
    /**
     * Root view shared by the data callback, the button handlers and onItemSelected to find the
     * spinners and buttons.
     */
    private View view;

	/**
	 * view must be set before initLayout, which reads the field rather than taking a parameter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.range_layout, container, false);
        initLayout();
        MainActivity.fragmentClassName=getClass().getName();

		return view;
	}

    /**
     * Build the price spinner
     */
    private void initLayout(){
        // The price steps are requested with a permanent cache type; the callback below receives
        // the parsed objects.
        new DataProvider(view.getContext(), DataProvider.CacheType.PERMANENT,new DataConsumer(){
            @Override
            public void setData(List<JSONObject> data) {
                if(data != null && !data.isEmpty()){
                    JSONObject object = data.get(0);
                    try{
                        // Both spinners are built from the "to" object's fields alone.
                        JSONObject priceArray = object.getJSONObject("to");
                        if(priceArray != null){
                            JSONArray fields = priceArray.getJSONArray("fields");
                            key_price_values = new LinkedList<String>();
                            fromDisplayedValues=new LinkedList<String>();
                            toDisplayedValues=new LinkedList<String>();
                            //Insert a new element in data list to display "Any"
                            key_price_values.add("");
                            fromDisplayedValues.add("0");
                            toDisplayedValues.add(getResources().getString(R.string.any));
                            // Example: fields [{key "k1", displayed "1000"}] give keys ["", "k1"],
                            // from labels ["0", "1000"] and to labels [Any, "1000"].
                            for(int i= 0;i<fields.length();i++){
                                key_price_values.add(fields.getJSONObject(i).get("key").toString());
                                fromDisplayedValues.add(fields.getJSONObject(i).get("displayed").toString());
                                toDisplayedValues.add(fields.getJSONObject(i).get("displayed").toString());
                            }

                            Spinner frompriceList = (Spinner)  view.findViewById(R.id.spinFrom);
                            Spinner topriceList = (Spinner)  view.findViewById(R.id.spinTo);

                            ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(context,
                                    android.R.layout.simple_spinner_item,fromDisplayedValues);
                            fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            frompriceList.setAdapter(fromAdapter);

                            ArrayAdapter<String> toAdapter =new ArrayAdapter<String>(context,
                                    android.R.layout.simple_spinner_item,toDisplayedValues);
                            toAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            topriceList.setAdapter(toAdapter);

                            //Control the spinner element selected
                            frompriceList.setOnItemSelectedListener(PriceFragment.this);
                            // Both spinners report to this fragment, so changing either one
                            // rechecks the range order.
                            topriceList.setOnItemSelectedListener(PriceFragment.this);

                            //Position to previously selected elements
                            frompriceList.setSelection(key_price_values.indexOf(get("selected_from_key_price_"+activeTab)));
                            // When the stored key is no longer offered,
                            // indexOf returns -1 and that value goes to setSelection.
                            topriceList.setSelection(key_price_values.indexOf(get("selected_to_key_price_"+activeTab)));

                            //Enable the buttons
                            view.findViewById(R.id.okRangeBtn).setEnabled(true);
                            // Enabling the buttons only after the lists exist keeps OK from
                            // reading null lists.
                            view.findViewById(R.id.cancelRangeBtn).setEnabled(true);
                            view.findViewById(R.id.clearRangeBtn).setEnabled(true);
                        }
                        else{
                            // Shows the same message as an empty response when the "to" object is
                            // null.
                            message(getResources().getString(R.string.no_data_retrieved));
                        }
                    }catch (Throwable t) {
                        // Parsing or view errors are only printed, and the buttons stay as they
                        // were.
                        t.printStackTrace();
                    }

                }
                else{
                    // A null or empty response leaves the spinners empty and shows a message.
                    message(getResources().getString(R.string.no_data_retrieved) );
                }
            }
            // A request failure shows the disconnection dialog.
            @Override
            public void fail(String data) {
                //Disconnect
                showDisconnectInternetDialog();

            }
        }).execute(AppController.buildEncodedURL(Requests.price,activeTab,active_lang));


        // Wired immediately, before the data arrive; the list fields are read only when OK is
        // clicked.
        setButtons(view);
    }

    /**
     * Take care of the clicking on the buttons
     * @param view Current screen
     */
    private void setButtons(final View view){
        // OK turns the current spinner positions into stored bounds and leaves the screen.
        Button okBtn = (Button)view.findViewById(R.id.okRangeBtn);
        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                // Positions are read at click time, so any swap already made by onItemSelected is
                // reflected here.
                int toSpinPosition = ((Spinner) view.findViewById(R.id.spinTo)).getSelectedItemPosition();
                int fromSpinPosition = ((Spinner) view.findViewById(R.id.spinFrom)).getSelectedItemPosition();

                // "Any" (position 0) removes the stored bound. Any other position, for example 3,
                // stores key_price_values[3] and toDisplayedValues[3].
                if(toSpinPosition==0){
                    remove("selected_to_key_price_"+activeTab);
                    remove("selected_to_displayed_price_"+activeTab);
                }
                else{
                    final String selected_to_key_price=key_price_values.get(toSpinPosition);
                    final String selected_to_displayed_price=toDisplayedValues.get(toSpinPosition);
                    set("selected_to_key_price_"+activeTab,selected_to_key_price);
                    set("selected_to_displayed_price_"+activeTab,selected_to_displayed_price);
                }
                // The "from" bound follows the same rule, storing the label taken from the "from"
                // list.
                if(fromSpinPosition==0){
                    remove("selected_from_key_price_"+activeTab);
                    remove("selected_from_displayed_price_"+activeTab);
                }
                else{
                    final String selected_from_key_price=key_price_values.get(fromSpinPosition);
                    final String selected_from_displayed_price=fromDisplayedValues.get(fromSpinPosition);
                    set("selected_from_key_price_"+activeTab,selected_from_key_price);
                    set("selected_from_displayed_price_"+activeTab,selected_from_displayed_price);
                }
                // Home is shown only after both bounds are updated.
                switchLayout(HomeFragment.class.getName());
            }
        });

        // Cancel returns home without changing any stored value.
        Button cancelBtn = (Button)view.findViewById(R.id.cancelRangeBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                switchLayout(HomeFragment.class.getName());

            }

        });

        // Clear only moves both spinners back to "Any"; the stored values change only if OK is
        // pressed afterwards.
        Button clearBtn = (Button)view.findViewById(R.id.clearRangeBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ((Spinner) view.findViewById(R.id.spinTo)).setSelection(0);
                ((Spinner) view.findViewById(R.id.spinFrom)).setSelection(0);
            }

        });
    }
    /**
     * Runs for a change in either spinner. A real "to" below "from" is swapped; for example from 5
     * and to 1 become from 1 and to 5. A "to" of 0 means no upper limit and is left alone. The
     * follow-up callbacks from the swap find the pair in order and make no further change.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        Spinner fromSpin = (Spinner) view.findViewById(R.id.spinFrom);
        Spinner toSpin = (Spinner) view.findViewById(R.id.spinTo);
        //Check if from price value is superior to to one, if so swap them.
        final int fromPosition=fromSpin.getSelectedItemPosition();
        final int toPosition=toSpin.getSelectedItemPosition();
        if(toPosition<fromPosition && toPosition>0){
            fromSpin.setSelection(toPosition);
            toSpin.setSelection(fromPosition);
        }

    }
    /**
     * No action when a spinner has no selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

}
