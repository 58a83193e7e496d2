/*
 * Adds a manual-choice path to the tax view by showing a button that fetches a list of models for
 * the car. The list request is sent with the tab, language and car id. The first JSON object of
 * the response carries the list under "manual_list", which fills a single-choice dialog. Picking
 * an entry records its position and sends a second request with that entry's "adacID" appended.
 * The first object of that reply is handed to generateTax to redraw the tax. A failed request
 * leaves the screen unchanged.
 */
package no.ixvivel.ui.component.tax;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.util.AppController;

import java.util.LinkedList;
import java.util.List;

import no.ixvivel.R;
import no.ixvivel.data.Requests;
import no.ixvivel.ui.component.ManualAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manual extends AbstractTax {

    private static final String MANUAL_ADAC_ID = "adacID";
    private static final String MANUAL_LIST = "manual_list";

    /**
     * Position of the last picked list entry, or -1 before any pick; the adapter uses it to mark
     * the previous choice. The value lives per Manual instance, and Normal creates a new one on
     * each build, so a rebuilt view starts again at -1.
     */
    private int crtPosition = -1;

    /**
     * Shows the manual tax button, which lets the user pick a model from a list
     * and recalculates the tax for the chosen one.
     * @param view
     * @param activeTab
     * @param active_lang
     * @param auto
     */
    public void buildManualTax(final View view, final String activeTab, final String active_lang, final JSONObject auto) {
        final String autoId;
        try {
            final Context context = view.getContext();
            // A car without "id" throws here, before the button is made visible; the catch below
            // then leaves the button hidden.
            autoId = auto.getString("id");
            view.findViewById(R.id.manual_tax_btn).setVisibility(View.VISIBLE);
            Button manual = (Button) view.findViewById(R.id.manual_tax_btn);
            manual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parameters are given in the order the manual-list URL expects: tab,
                    // language, car id.
                    Object[] urlParams = {activeTab, active_lang , autoId};
                    new DataProvider(context, DataProvider.CacheType.TEMPORARY, new DataConsumer() {

                        @Override
                        public void setData(List<JSONObject> data) {
                            try {
                                JSONObject json = data.get(0);
                                final JSONArray manualList = json.getJSONArray(MANUAL_LIST);
                                // An empty list shows no dialog at all.
                                if(manualList.length() > 0){
                                        List<JSONObject> items = new LinkedList<JSONObject>();
                                        for(int i = 0; i < manualList.length(); i++) {
                                            items.add(manualList.getJSONObject(i));
                                        }
                                        if (items != null && items.size() > 0) {
                                            ManualAdapter manualAdapter = new ManualAdapter(context, items);
                                            // Marks the remembered position in the adapter, while
                                            // setSingleChoiceItems below gets -1 so the dialog
                                            // itself preselects nothing.
                                            manualAdapter.checkedItem(crtPosition);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            View titleView = inflater.inflate(R.layout.manual_title, null);
                                            builder.setCustomTitle(titleView);
                                            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.setSingleChoiceItems(manualAdapter, -1, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int pos) {
                                                    // Closes the dialog first; the tax is redrawn later,
                                                    // when the calculation reply arrives.
                                                    dialog.dismiss();
                                                    try {
                                                        // Stored before the request, so reopening the list
                                                        // marks this entry even if the calculation fails.
                                                        crtPosition = pos;
                                                        JSONObject itemSelected = manualList.getJSONObject(pos);
                                                        // Same parameters as the list request plus the
                                                        // chosen model's "adacID", for the
                                                        // manual-calculation URL.
                                                        Object[] urlParams = {activeTab, active_lang, autoId, itemSelected.getString(MANUAL_ADAC_ID)};
                                                        new DataProvider(context, DataProvider.CacheType.TEMPORARY, new DataConsumer() {

                                                            @Override
                                                            public void setData(List<JSONObject> data) {
                                                                JSONObject json = data.get(0);
                                                                // Redraws the tax from the reply, using the same
                                                                // view and car JSON the button was built with.
                                                                generateTax(view, auto, json, activeTab, active_lang);
                                                            }

                                                            @Override
                                                            public void fail(String message) {
                                                            }
                                                        }).execute(new String[]{AppController.buildEncodedURL(Requests.TAX_MANUAL_CALCULATION, urlParams)});
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            Dialog dialog = builder.create();
                                            dialog.show();
                                        }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void fail(String message) {
                        }

                    }).execute(new String[]{AppController.buildEncodedURL(Requests.TAX_MANUAL_LIST, urlParams)});
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
