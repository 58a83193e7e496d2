/*
 * Lets the user pick a cubic-capacity range with two spinners fed by a list that DataProvider
 * fetches from the server with a permanent cache. When data arrives, setData builds parallel key
 * and display lists with an "any" entry first, binds both spinners to them, restores the range
 * saved for activeTab and enables the three buttons. OK saves or removes the chosen keys and
 * display texts under keys suffixed with activeTab, then returns to the home layout. Clear resets
 * both spinners to "any", and onItemSelected swaps the two when "to" falls below "from".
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

public class CubicCapacityFragment extends AbstractLayoutFragment implements AdapterView.OnItemSelectedListener {
		
	/**
	 * Parallel to displayedValues: index i in both lists is the same entry. Index 0 is the empty
	 * key paired with the R.string.any text, so server entries start at index 1.
	 */
	LinkedList<String> key_cubic_values;
	LinkedList<String> displayedValues;
	private View myView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Kept in a field because setData and onItemSelected look the spinners up from it later.
		myView = inflater.inflate(R.layout.range_layout, container, false);		
		initLayout(); 
        MainActivity.fragmentClassName = this.getClass().getName();
		return myView;
	}
	
	private void initLayout(){
				
		// The DataConsumer receives either setData with the parsed result or fail with an error.
		DataProvider data_cubic = new DataProvider(myView.getContext(), DataProvider.CacheType.PERMANENT, new DataConsumer() {

		public void setData(List<JSONObject> result) {		
				
				// Only the first object of the result is read; a null or empty result shows the
				// no-data message instead.
				if(result !=null && !result.isEmpty()){	
	
						JSONObject obj = result.get(0);
						
						try{
							JSONArray cubic_entity = obj.getJSONArray("fields");							
							key_cubic_values = new LinkedList<String>();
							displayedValues = new LinkedList<String>();
							
							// Example: fields [{key:"125",displayed:"125 cc"}] gives keys ["",
							// "125"] and displayed [any text, "125 cc"].
							key_cubic_values.add(""); displayedValues.add(getString(R.string.any));
							
							for (int i = 0; i < cubic_entity.length(); i++)
							{
								key_cubic_values.add(  cubic_entity.getJSONObject(i).get("key").toString() );
								displayedValues.add(  cubic_entity.getJSONObject(i).get("displayed").toString() );
							}							
							
							final Spinner fromcubicList = (Spinner) myView.findViewById(R.id.spinFrom);
							final Spinner tocubicList = (Spinner) myView.findViewById(R.id.spinTo);
							
							// Both adapters wrap the same displayedValues list, so a spinner
							// position is also an index into key_cubic_values.
							ArrayAdapter<String> fromcubicAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, displayedValues);
						    fromcubicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
						    fromcubicList.setAdapter(fromcubicAdapter);
						    
						    ArrayAdapter<String> tocubicAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, displayedValues);
						    tocubicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
						    tocubicList.setAdapter(tocubicAdapter);		
						    
						    // Listeners are set before the saved selections are restored, so the
						    // restored pair also goes through the ordering check in
						    // onItemSelected.
						    fromcubicList.setOnItemSelectedListener(CubicCapacityFragment.this);
						    tocubicList.setOnItemSelectedListener(CubicCapacityFragment.this);
						    
						    // indexOf returns -1 when the stored key is no longer
						    // offered by the server, and that value is passed straight to
						    // setSelection.
						    fromcubicList.setSelection( key_cubic_values.indexOf( get("selected_from_key_cubic_" + activeTab) ) );
						    tocubicList.setSelection( key_cubic_values.indexOf( get("selected_to_key_cubic_" + activeTab) )  );
						    
						    myView.findViewById(R.id.okRangeBtn).setEnabled(true);
						    myView.findViewById(R.id.cancelRangeBtn).setEnabled(true);
						    myView.findViewById(R.id.clearRangeBtn).setEnabled(true);
						}catch(Throwable t){t.printStackTrace();}	

							
				}else {message(getResources().getString(R.string.no_data_retrieved)); } 			
		}
	

		   public void fail(String error) {
			   showDisconnectInternetDialog();
		   }

		  });
		
		data_cubic.execute(AppController.buildEncodedURL(Requests.motorcycle_cubic , activeTab, active_lang));	
		
		// Handlers are attached right away, while the request is still running; the buttons are
		// enabled only once setData has filled the lists.
		setButtons(myView);
	}
	
	
	
    private void setButtons(final View view)
    {
		final Button okBtn = (Button) view.findViewById(R.id.okRangeBtn);
		okBtn.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View arg0) {	
				
				int toSpinPosition = ((Spinner)view.findViewById(R.id.spinTo)).getSelectedItemPosition();
				int fromSpinPosition = ((Spinner)view.findViewById(R.id.spinFrom)).getSelectedItemPosition();				
				String selected_to_key_cubic ;				
				String selected_to_displayed_cubic;
				String selected_from_key_cubic ;				
				String selected_from_displayed_cubic;
				
				
				// Position 0 is "any": both stored values for that side are removed, so no bound
				// is kept for it.
				if (toSpinPosition == 0 )
					{ remove("selected_to_key_cubic_" + activeTab); remove("selected_to_displayed_cubic_" + activeTab); }				
				else
					{ 
						
						selected_to_key_cubic =  key_cubic_values.get(toSpinPosition); 
						selected_to_displayed_cubic =  displayedValues.get(toSpinPosition); 
						
						set("selected_to_key_cubic_" + activeTab, selected_to_key_cubic);
						set("selected_to_displayed_cubic_" + activeTab, selected_to_displayed_cubic);
					}

				
				if (fromSpinPosition == 0 )
					{ remove("selected_from_key_cubic_" + activeTab); remove("selected_from_displayed_cubic_" + activeTab); }				
				else
					{ 
						// Example: from position 2 stores key_cubic_values.get(2) under
						// "selected_from_key_cubic_" plus activeTab, with its display text
						// alongside.
						selected_from_key_cubic =  key_cubic_values.get(fromSpinPosition); 
						selected_from_displayed_cubic =  displayedValues.get(fromSpinPosition); 
						
						set("selected_from_key_cubic_" + activeTab, selected_from_key_cubic);						
						set("selected_from_displayed_cubic_" + activeTab, selected_from_displayed_cubic);
					}	
							    		
				
				switchLayout(HomeFragment.class.getName());
			}
		});
		
		
		final Button cancelBtn = (Button) view.findViewById(R.id.cancelRangeBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v) {				
				switchLayout(HomeFragment.class.getName());
			}
		});
		
		// Clear only moves the spinners; nothing stored changes until OK is pressed.
		final Button clearBtn = (Button) view.findViewById(R.id.clearRangeBtn);
		clearBtn.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v) {
				((Spinner) view.findViewById(R.id.spinTo)).setSelection(0);
				((Spinner) view.findViewById(R.id.spinFrom)).setSelection(0);
			}
		});		
	}



	@Override
	public void onItemSelected(AdapterView<?> parent,final View view, int posision, long id) 
	{

	    Spinner fromSpin = (Spinner)myView.findViewById(R.id.spinFrom);
	    Spinner toSpin = (Spinner)myView.findViewById(R.id.spinTo);
	    
	    int fromPosition = fromSpin.getSelectedItemPosition();
	    int toPosition = toSpin.getSelectedItemPosition();
	    
	    // keep the range ordered: swap when "to" is below "from"
	    if(toPosition<fromPosition && toPosition>0){
	    	fromSpin.setSelection(toPosition);
	    	toSpin.setSelection(fromPosition);
	    }	    
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
}
