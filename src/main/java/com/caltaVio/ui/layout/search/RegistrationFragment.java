/*
 * Fetches the list of registration years from the server and fills two spinners with it, each with
 * a leading "Any" entry, then restores the bounds stored for the active tab. The buttons are
 * enabled only after the list has arrived. OK stores each bound per tab as a key plus displayed
 * text, or removes it for position 0, and returns to home. A selection listener keeps the from
 * bound at or below the to bound.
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

/**
 * Lets the user pick a from/to first-registration range; position 0 in both spinners means no
 * bound.
 */
public class RegistrationFragment extends AbstractLayoutFragment implements AdapterView.OnItemSelectedListener{
    /**
     * These three lists run parallel: index i in each refers to the same entry, and index 0 is the
     * no-bound entry. They stay null until setData has run.
     */
    LinkedList<String> keyRegvalues;
    LinkedList<String> fromDisplayedValues;
    LinkedList<String> toDisplayedValues;
    /**
     * The view is kept so the data callback, the buttons and the selection listener can find the
     * spinners after onCreateView has returned.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.range_layout, container, false);

        initLayout();
        MainActivity.fragmentClassName=getClass().getName();

        return view;
    }
    private void initLayout(){
        //Initialization of the UI
        final TextView rangeText =(TextView) view.findViewById(R.id.rangeText);
        rangeText.setText(R.string.reg_text);

        // The request path is Requests.registration filled with the active tab and language, each
        // URL-encoded. setData gets the parsed response, and only its first object is read.
        new DataProvider(view.getContext(), DataProvider.CacheType.PERMANENT,new DataConsumer(){
            @Override
            public void setData(List<JSONObject> data) {
                if(data != null && !data.isEmpty()){
                    JSONObject object = data.get(0);
                    try{
                        // The years come from the "fields" array of the "to" object. Each field
                        // gives a "key", which is what gets stored, and a "displayed" text; both
                        // spinners are built from the same fields.
                        JSONObject regArray = object.getJSONObject("to");
                        if(regArray != null){
                            JSONArray fields = regArray.getJSONArray("fields");
                            keyRegvalues = new LinkedList<String>();
                            fromDisplayedValues=new LinkedList<String>();
                            toDisplayedValues=new LinkedList<String>();
                            //Insert a new element in data list to display "Any"
                            keyRegvalues.add("");
                            // Unlike the power screen, whose lower "no bound" entry shows "0",
                            // both entries show "Any": a year 0 would mean nothing. Both map to
                            // the empty key.
                            fromDisplayedValues.add(getResources().getString(R.string.any));
                            toDisplayedValues.add(getResources().getString(R.string.any));
                            // With two fields, each list ends up with three entries, so spinner
                            // position 2 maps to keyRegvalues.get(2), the second field's key.
                            for(int i= 0;i<fields.length();i++){
                                keyRegvalues.add(fields.getJSONObject(i).get("key").toString());
                                // Years are shown exactly as received, without a unit.
                                fromDisplayedValues.add(fields.getJSONObject(i).get("displayed").toString());
                                toDisplayedValues.add(fields.getJSONObject(i).get("displayed").toString());
                            }

                            Spinner fromSpinner = (Spinner)  view.findViewById(R.id.spinFrom);
                            Spinner toSpinner = (Spinner)  view.findViewById(R.id.spinTo);

                            ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(context,
                                    android.R.layout.simple_spinner_item,fromDisplayedValues);
                            fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            fromSpinner.setAdapter(fromAdapter);

                            ArrayAdapter<String> toAdapter =new ArrayAdapter<String>(context,
                                    android.R.layout.simple_spinner_item,toDisplayedValues);
                            toAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            toSpinner.setAdapter(toAdapter);

                            //Control the spinner element selected
                            fromSpinner.setOnItemSelectedListener(RegistrationFragment.this);
                            toSpinner.setOnItemSelectedListener(RegistrationFragment.this);

                            //Position to previously selected elements
                            fromSpinner.setSelection(keyRegvalues.indexOf(get("selected_from_key_reg_"+activeTab)));
                            // indexOf returns -1 when the stored key is no longer in the list;
                            // the same -1 lands in the to spinner.
                            toSpinner.setSelection(keyRegvalues.indexOf(get("selected_to_key_reg_"+activeTab)));

                            //Enable the buttons
                            view.findViewById(R.id.okRangeBtn).setEnabled(true);
                            view.findViewById(R.id.cancelRangeBtn).setEnabled(true);
                            view.findViewById(R.id.clearRangeBtn).setEnabled(true);
                        }
                        else{
                            message(getResources().getString(R.string.no_data_retrieved));
                        }
                    }catch (Throwable t) {
                        t.printStackTrace();
                    }

                }
                else{
                    message(getResources().getString(R.string.no_data_retrieved));
                }
            }
            @Override
            public void fail(String data) {
                //Disconnect
                showDisconnectInternetDialog();

            }
        }).execute(AppController.buildEncodedURL(Requests.registration,activeTab,active_lang));


        // The button listeners are attached right away and do not wait for the request to finish.
        setButtons(view);
    }
    /**
     * Take care of the clicking on the buttons
     * @param view Current screen
     */
    private void setButtons(final View view){
        Button okBtn = (Button)view.findViewById(R.id.okRangeBtn);
        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                // Both positions index into the parallel lists built in setData, so the same
                // position picks matching key and text.
                int toSpinPosition = ((Spinner) view.findViewById(R.id.spinTo)).getSelectedItemPosition();
                int fromSpinPosition = ((Spinner) view.findViewById(R.id.spinFrom)).getSelectedItemPosition();

                // Position 0 clears the stored bound instead of storing the empty key, so home
                // sees no upper registration limit.
                if(toSpinPosition==0){
                    remove("selected_to_key_reg_"+activeTab);
                    remove("selected_to_displayed_reg_"+activeTab);
                }
                else{
                    final String selected_to_key_reg=keyRegvalues.get(toSpinPosition);
                    final String selected_to_displayed_reg=toDisplayedValues.get(toSpinPosition);
                    set("selected_to_key_reg_"+activeTab,selected_to_key_reg);
                    set("selected_to_displayed_reg_"+activeTab,selected_to_displayed_reg);
                }
                if(fromSpinPosition==0){
                    remove("selected_from_key_reg_"+activeTab);
                    remove("selected_from_displayed_reg_"+activeTab);
                }
                else{
                    final String selected_from_key_reg=keyRegvalues.get(fromSpinPosition);
                    final String selected_from_displayed_reg=fromDisplayedValues.get(fromSpinPosition);
                    set("selected_from_key_reg_"+activeTab,selected_from_key_reg);
                    set("selected_from_displayed_reg_"+activeTab,selected_from_displayed_reg);
                }

                // Both bounds are written or removed before the switch, so home reads the new
                // values.
                switchLayout(HomeFragment.class.getName());


            }
        });

        Button cancelBtn = (Button)view.findViewById(R.id.cancelRangeBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Cancel writes nothing, and any bounds stored earlier for this tab remain.
                switchLayout(HomeFragment.class.getName());

            }

        });

        Button clearBtn = (Button)view.findViewById(R.id.clearRangeBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            // Clear only moves both spinners back to "Any". The stored bounds change only when OK
            // is pressed afterwards.
            public void onClick(View arg0) {
                ((Spinner) view.findViewById(R.id.spinTo)).setSelection(0);
                ((Spinner) view.findViewById(R.id.spinFrom)).setSelection(0);

            }

        });
    }
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        Spinner fromSpin = (Spinner) view.findViewById(R.id.spinFrom);
        Spinner toSpin = (Spinner) view.findViewById(R.id.spinTo);
        //Check if from registration value is superior to to one, if so swap them.
        final int fromPosition=fromSpin.getSelectedItemPosition();
        final int toPosition=toSpin.getSelectedItemPosition();
        // A to position of 0 means no upper bound and never causes a swap. For example, with from
        // at 5 and to at 2, from becomes 2 and to becomes 5. The selection calls that follow then
        // see to at or above from, so they do not swap again.
        if(toPosition<fromPosition && toPosition>0){
            fromSpin.setSelection(toPosition);
            toSpin.setSelection(fromPosition);
        }

    }
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
}
