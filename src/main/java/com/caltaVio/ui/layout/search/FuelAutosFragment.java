/*
 * Shows fuel types fetched from the server as a multi-choice list. setData fills parallel key and
 * display arrays, binds them to a checkbox ListView, re-checks the positions saved for activeTab
 * and enables the buttons. OK joins the checked positions, keys and display texts into three
 * comma-separated strings, saves them per tab and returns home. Clear unchecks every row, and
 * cancel returns without saving.
 */
package com.caltaVio.ui.layout.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.ui.layout.AbstractLayoutFragment;
import com.caltaVio.ui.layout.HomeFragment;
import com.caltaVio.util.AppController;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FuelAutosFragment extends AbstractLayoutFragment{

	/**
	 * Parallel arrays: the same index is one fuel entry. They stay null until setData runs, and
	 * the OK and clear loops take their length as the row count.
	 */
	String[] fuel_key_values = null;
	String[] fuel_displayed_values = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View fuelView = inflater.inflate(R.layout.fuel_layout, container, false);		
		initLayout(fuelView); 		
        MainActivity.fragmentClassName = this.getClass().getName();
		return fuelView;
	}
	
	protected void initLayout(final View fuelView)
	{				
		DataProvider data_fuel = new DataProvider(fuelView.getContext(), DataProvider.CacheType.PERMANENT, new DataConsumer() {
			public void setData(List<JSONObject> result) 
			{			
					
					if(result !=null && !result.isEmpty()){	
						JSONObject Json_fuel = result.get(0);
						
						try{
							JSONArray arrays_fuel = Json_fuel.getJSONArray("fields");						
							
							// No "any" entry is added here, so list positions equal array indexes.
							fuel_key_values = new String[arrays_fuel.length()];
							fuel_displayed_values = new String[arrays_fuel.length()];
							
							for (int i = 0; i < arrays_fuel.length(); i++)
							{
								fuel_key_values[i] = arrays_fuel.getJSONObject(i).get("key").toString();
								fuel_displayed_values[i] = arrays_fuel.getJSONObject(i).get("displayed").toString();
							}	
							
							final ListView content_fuelList = (ListView)fuelView.findViewById(R.id.Listing_fuel);
							
							// Overrides getView only to apply R.style.FontStyle to each row's
							// text1.
							ArrayAdapter<String> content_fuelListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, fuel_displayed_values)
							{
								  @Override
								  public View getView(int position, View convertView,ViewGroup parent) 
								  {
									  View view = super.getView(position, convertView, parent);
									 TextView textView =(TextView) view.findViewById(android.R.id.text1);
									 textView.setTextAppearance(context, R.style.FontStyle);
									 return view;
								  }
							};
							
							content_fuelList.setAdapter(content_fuelListAdapter);
							// Multiple choice mode makes the ListView toggle a row's checked state
							// itself on each tap.
							content_fuelList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				              
							
							content_fuelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
								{
									if (content_fuelList.isItemChecked(position))
										content_fuelList.setItemChecked(position, true);										
									else
										content_fuelList.setItemChecked(position, false); 				
								}
							});
							
							// restore the previously checked positions, stored comma-separated
							String selected_ids_as_string = get("selected_search_fuel_ids_" + activeTab);
							
							if (selected_ids_as_string != null && !selected_ids_as_string.isEmpty())
							{
								
								// Example: a stored "0,2" checks rows 0 and 2.
								for (String id_item: selected_ids_as_string.split(","))
									{
										content_fuelList.setItemChecked(Integer.parseInt(id_item), true);
									}
								
							}							
							
							fuelView.findViewById(R.id.okRangeBtn).setEnabled(true);
						    fuelView.findViewById(R.id.cancelRangeBtn).setEnabled(true);
						    fuelView.findViewById(R.id.clearRangeBtn).setEnabled(true);
							
						}catch(Throwable t){t.printStackTrace();}	
								
					}else {message(getResources().getString(R.string.no_data_retrieved)); } 
				
			}	
			   public void fail(String error) {
				   showDisconnectInternetDialog();
			   }
		  });
					
		data_fuel.execute(AppController.buildEncodedURL(Requests.autos_fuel, activeTab, active_lang));	
		// Handlers are attached before data arrives; the buttons are enabled only after setData
		// has filled the arrays.
		setButtons(fuelView);
	}
	
    private void setButtons(final View view){
		
		
		final Button okBtn = (Button)view.findViewById(R.id.okRangeBtn);
		okBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				String selected_ids = "";
				String selected_keys = "";
				String selected_displayed = "";
				ListView content_fuelList = (ListView)view.findViewById(R.id.Listing_fuel);
				// Set after the first checked row so that commas go only between items. Example:
				// rows 0 and 2 checked give ids "0,2", keys "k0,k2" and display texts joined the
				// same way.
				boolean flag = false;
			    for (int i=0;i < fuel_key_values.length;i++) 
			    {
			      if (content_fuelList.isItemChecked(i)){			    	     
			    		if (flag == true)
			    		{
			    			selected_ids += ",";
			    			selected_keys += ",";
			    			selected_displayed += ",";
			    		}
			    		selected_ids += i;
			    		selected_keys += fuel_key_values[i];
			    		selected_displayed += fuel_displayed_values[i];			    		
				    	flag = true;		      			
			      }
			    }
							
				set("selected_search_fuel_key_" + activeTab, selected_keys);
				set("selected_search_fuel_displayed_" + activeTab, selected_displayed);			
				set("selected_search_fuel_ids_" + activeTab, selected_ids);
			    
			    switchLayout(HomeFragment.class.getName());
			}
		});
		
		final Button cancelBtn = (Button)view.findViewById(R.id.cancelRangeBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Leaves the saved selection as it was.
				switchLayout(HomeFragment.class.getName());
			}
		});
		
		final Button clearBtn = (Button)view.findViewById(R.id.clearRangeBtn);
		clearBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				ListView content_fuelList = (ListView)view.findViewById(R.id.Listing_fuel);
				
			    // Only unchecks rows; saved values change only when OK is pressed.
			    for (int i=0;i < fuel_key_values.length;i++) 
			    {
			      if (content_fuelList.isItemChecked(i))
			    	  content_fuelList.setItemChecked(i, false);
			    }				
			}
		});
	}
}
