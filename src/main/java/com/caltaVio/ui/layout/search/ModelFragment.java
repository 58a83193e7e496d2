/*
 * Shows the list of models for the make already chosen on the active tab, and stores the user's
 * pick. initLayout builds a models request from activeTab, active_lang and the stored make key,
 * then hands it to a DataProvider with a permanent cache. The DataConsumer callback flattens the
 * response's "fields" array, placing nested "subgroups" after their parent as tab-indented rows,
 * and feeds the rows to a MasterList adapter. A tap saves the row's index, key and label under
 * keys ending in the tab name, then switches back to HomeFragment.
 */
package com.caltaVio.ui.layout.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.ui.component.MasterList;
import com.caltaVio.ui.layout.AbstractLayoutFragment;
import com.caltaVio.ui.layout.HomeFragment;
import com.caltaVio.util.AppController;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class providing models list UI
 */
public class ModelFragment extends AbstractLayoutFragment {

	/**
	 * Inflates list_layout and passes the inflated root to initLayout, because the asynchronous
	 * callback looks up the list inside that view. It also records this fragment's class name in
	 * the static MainActivity.fragmentClassName.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.list_layout, container, false);
        initLayout(view);
        MainActivity.fragmentClassName = getClass().getName();

        return view;
	}

    /**
     * Build the models list
     * @param view Current screen
     */
    protected void initLayout(final View view){
        //Build url
        Object[] modelsValues = {activeTab,active_lang,get("selected_make_key_"+activeTab)};

        //Fill the list
        new DataProvider(view.getContext(), DataProvider.CacheType.PERMANENT,new DataConsumer(){
            // Only the first JSON object of the response is read; any further elements are
            // ignored.
            @Override
            public void setData(List<JSONObject> data) {
                if(data != null && !data.isEmpty()){
                    JSONObject models = data.get(0);
                    try{
                        // A missing "fields" array throws here and ends in the Throwable catch
                        // below, so no list is built.
                        final JSONArray fields= models.getJSONArray("fields");

                        // With no fields there is nothing to choose, so the else branch returns
                        // straight to the home screen.
                        if(fields.length()!=0){
                            final List<JSONObject> model_values=new LinkedList<JSONObject>();
                            // The "Any" row is added only when there are at least two fields; a
                            // single model is shown alone, without an "Any" choice.
                            if(fields.length() >1) {
                                //Insert a new element in data list to display "Any"
                                JSONObject firstJSON = new JSONObject();
                                firstJSON.put("key", "");
                                firstJSON.put("displayed", getResources().getString(R.string.any));
                                model_values.add(firstJSON);
                            }
                            for(int i=0;i<fields.length();i++){
                                JSONObject field_element=fields.getJSONObject(i);
                                // A plain field is added unchanged. A field with subgroups is
                                // copied down to key and displayed only, and each subgroup follows
                                // it with a leading tab so it shows indented. For example, fields
                                // [A, B with subgroups B1 and B2] give the rows Any, A, B, tab+B1,
                                // tab+B2.
                                if(!fields.getJSONObject(i).has("subgroups")){
                                    model_values.add(field_element);

                                }
                                else{
                                    JSONObject model_element=new JSONObject();
                                    model_element.put("displayed", field_element.getString("displayed"));
                                    model_element.put("key", field_element.getString("key"));
                                    model_values.add(model_element);

                                    JSONArray subgroups=field_element.getJSONArray("subgroups");
                                    for(int j=0;j<subgroups.length();j++){
                                        JSONObject subgroup_element=subgroups.getJSONObject(j);
                                        JSONObject new_subgroup_element=new JSONObject();
                                        new_subgroup_element.put("displayed", "\t"+subgroup_element.getString("displayed"));
                                        new_subgroup_element.put("key", subgroup_element.getString("key"));
                                        model_values.add(new_subgroup_element);
                                    }
                                }
                            }
                            // Here view is the root passed to initLayout, not a row view.
                            final ListView content_ModelList = (ListView) view.findViewById(R.id.Listing_Content);
                            // The adapter receives the flattened rows along with the model key
                            // stored for the active tab.
                            MasterList customAdapter= new MasterList(context, model_values,get("selected_model_key_"+activeTab));
                            content_ModelList.setAdapter(customAdapter);

                            content_ModelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id)  {
                                    // These stay empty for the "Any" row, so choosing it stores
                                    // empty key and label strings.
                                    String selected_model_key="";
                                    String selected_model_displayed="";
                                    try {
                                        // Position 0 is the "Any" row only when it was added (more
                                        // than one field), so it leaves key and displayed empty;
                                        // with a single field, position 0 is that model and the
                                        // rows after it are its subgroups. For example, with 3
                                        // fields position 0 stores empty strings and position 2
                                        // stores the second field's row.
                                        if(position>0 || fields.length()==1){
                                            selected_model_key = model_values.get(position).getString("key");
                                            // The tab is stripped so that a subgroup's label is
                                            // stored without its indent.
                                            selected_model_displayed= model_values.get(position).getString("displayed").replace("\t","");
                                        }
                                    } catch (JSONException e) {
                                        // On a JSON error the values read so far are kept and the
                                        // rest stay empty, and the selection is still stored.
                                        e.printStackTrace();
                                    }
                                    set("selected_model_index_"+activeTab, position+"");
                                    set("selected_model_key_"+activeTab, selected_model_key);
                                    set("selected_model_displayed_"+activeTab, selected_model_displayed);
                                    // Switching happens only after all three values are stored, so
                                    // the next screen sees the new choice.
                                    switchLayout(HomeFragment.class.getName());

                                }
                            });

                            //Move to the position of the element previously clicked
                            String selectedPos = get("selected_model_index_"+activeTab);
                            // The stored index is a row position in this flattened list. A value
                            // that is not a number throws in parseInt and ends in the outer catch.
                            if(selectedPos!=null && !selectedPos.isEmpty()){
                                content_ModelList.setSelection(Integer.parseInt(selectedPos));
                            }

                        }
                        else{
                            // An empty fields array leaves the stored selection unchanged and goes
                            // home.
                            switchLayout(HomeFragment.class.getName());
                        }

                    }catch (Throwable t) {
                        // Every failure inside the callback is only printed, and the screen stays
                        // as far as it got.
                        t.printStackTrace();
                    }
                }
                else{
                    // A null or empty response shows a message and leaves the screen in place.
                    message(getResources().getString(R.string.no_data_retrieved) );
                }
            }
            // A request failure shows the disconnection dialog instead of a list.
            @Override
            public void fail(String data) {
                //Disconnect
                showDisconnectInternetDialog();

            }
        }).execute(AppController.buildEncodedURL(Requests.MODELS,modelsValues));
    }
}
