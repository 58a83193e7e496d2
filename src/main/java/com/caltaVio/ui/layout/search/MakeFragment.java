/*
 * Shows the list of vehicle makes for the active tab and saves the tapped make. initLayout
 * requests the makes, puts an "Any" row in front of the server entries, and finds where their
 * alphabetical order first breaks. It passes that index to MasterList along with the saved make
 * key. Tapping a row saves or removes the make index, key and label, clears any saved model when a
 * different make is chosen, and moves on to the model list or back home.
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

public class MakeFragment extends AbstractLayoutFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_layout, container,
                false);
        initLayout(view);
        MainActivity.fragmentClassName = this.getClass().getName();
        return view;
    }

    /**
     * Makes are fetched with a permanent cache type; fail shows the disconnect dialog and an empty
     * result shows the no-data message.
     */
    protected void initLayout(View view) {
        new DataProvider(view.getContext(), DataProvider.CacheType.PERMANENT, new DataConsumer() {

            public void setData(List<JSONObject> result) {
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject response = result.get(0);
                        JSONArray fields = response.getJSONArray("fields");
                        // Row 0 is always the "Any" object with an empty key and rows 1 to n are
                        // the server objects in server order, so a list position indexes this list
                        // directly.
                        List<JSONObject> make_values = new LinkedList<JSONObject>();
                        // set Any option at first
                        JSONObject firstJSON = new JSONObject();
                        firstJSON.put("key", "");
                        firstJSON.put("displayed", getResources().getString(R.string.any));
                        make_values.add(firstJSON);
                        // Only the first break is recorded: once isItemGroup is set, later entries
                        // are still added but no longer compared.
                        boolean isItemGroup = false;
                        int sepreatedPos = 0;

                        // the separator goes where the alphabetical order first breaks
                        for (int i = 0; i < fields.length(); i++) {
                            make_values.add(fields.getJSONObject(i));
                            if (!isItemGroup) {
                                // Each make is compared with the one before it. The index i
                                // counts server fields, so in make_values the row that breaks the
                                // order sits at i + 1, because "Any" was added in front.
                                if (i > 0) {
                                    // String.compareTo orders by character codes, so case matters.
                                    // For displayed values "Audi", "BMW", "Opel", "Audi" the order
                                    // breaks at i = 3, because "Audi" sorts before "Opel", giving
                                    // sepreatedPos 3 while that second "Audi" is row 4 of
                                    // make_values. If the order never breaks, sepreatedPos stays
                                    // 0.
                                    if (fields.getJSONObject(i).getString("displayed").compareTo(fields
                                                                                                         .getJSONObject(i - 1)
                                                                                                         .getString("displayed")) < 0)
                                    {
                                        sepreatedPos = i;
                                        isItemGroup = true;
                                    }
                                }
                            }
                        }

                        ListView content_MakeList = (ListView) view.findViewById(R.id.Listing_Content);
                        // The saved make key and the break index are handed to MasterList; the
                        // same index is passed again through setSepreatorPosition once the list is
                        // set up.
                        MasterList adapter = new MasterList(context, make_values, get("selected_make_key" + "_" + activeTab), sepreatedPos);
                        content_MakeList.setAdapter(adapter);
                        // handling event on selecting any row of list view
                        content_MakeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The saved index is a list position that counts the "Any" row.
                                // Tapping any other position, "Any" included, drops the saved
                                // model, since that model was chosen under the old make; tapping
                                // the saved make again keeps it.
                                String selectedPos = get("selected_make_index" + "_" + activeTab);
                                if (selectedPos != null && !selectedPos.isEmpty()) {
                                    if (position != Integer.parseInt(selectedPos)) {// selecting another Make item
                                        remove("selected_model_index" + "_" + activeTab);
                                        remove("selected_model_key" + "_" + activeTab);
                                        remove("selected_model_displayed" + "_" + activeTab);
                                    }
                                }

								// If selected any then remove values from cache
                                if (position == 0) {
                                    // "Any" is stored as the absence of the make keys, not as an
                                    // empty key.
                                    remove("selected_make_index" + "_" + activeTab);
                                    remove("selected_make_key" + "_" + activeTab);
                                    remove("selected_make_displayed" + "_" + activeTab);

                                    switchLayout(HomeFragment.class.getName());
                                } else {
                                    String selected_make_key = "";
                                    String selected_make_displayed = "";
                                    // If reading the row fails, the empty strings are still saved
                                    // together with the index.
                                    try {
                                        selected_make_key = make_values.get(position).getString("key");
                                        selected_make_displayed = make_values.get(position).getString("displayed");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    set("selected_make_index" + "_" + activeTab, position + "");
                                    set("selected_make_key" + "_" + activeTab, selected_make_key);
                                    set("selected_make_displayed" + "_" + activeTab, selected_make_displayed);

                                    // On the motorcycle tab the model screen is skipped and the
                                    // flow returns home; every other tab goes on to ModelFragment.
                                    if("motorcycle".equals(activeTab))
                                    	switchLayout(HomeFragment.class.getName());
                                    else
                                    	switchLayout(ModelFragment.class.getName());
                                }
                            }
                        });

                        // Scrolls the list to the saved row, which is the same position the click
                        // handler stored.
                        String selectedPos = get("selected_make_index" + "_" + activeTab);
                        if (selectedPos != null && !selectedPos.isEmpty())
                            content_MakeList.setSelection(Integer.parseInt(selectedPos));

                        adapter.setSepreatorPosition(sepreatedPos);

                    } catch (Throwable exp) {
                        exp.printStackTrace();
                    }
                } else {
                    message(getResources().getString(R.string.no_data_retrieved));
                }
            }

            @Override
            public void fail(String message) {
                showDisconnectInternetDialog();

            }
        }).execute(AppController.buildEncodedURL(Requests.MAKES, activeTab, active_lang));
    }
}
