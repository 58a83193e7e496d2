/*
 * Builds the price section of the details screen: it inserts the price and header layouts at the
 * top of their containers, shows an alternative message when the language is "nor", and hands the
 * rest to Normal. The message comes from DataProvider under the auto's id plus "_Alternative", and
 * resume repeats that lookup so the text can be filled in again.
 */
package no.ixvivel.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltaVio.data.DataProvider;
import com.caltaVio.viewBuilder.AbstractDetailsPrice;

import no.ixvivel.R;
import no.ixvivel.ui.component.tax.Normal;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailsPrice extends AbstractDetailsPrice {

	private static final long serialVersionUID = -1331114928063768532L;

	@Override
	public void buildPriceDetails(View v, JSONObject auto, String activeDetailsTab, String active_lang) {
		Context ctx = v.getContext().getApplicationContext();

		String id = null;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Index 0 in the addView calls below places the inflated layouts before any children the
		// containers already hold.
		final View view = vi.inflate(R.layout.price_details, null);
		((ViewGroup) v.findViewById(R.id.Details_Tax)).addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final View view1 = vi.inflate(R.layout.header_price_info, null);
		((ViewGroup) v.findViewById(R.id.Details_Price_info)).addView(view1, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		v.findViewById(R.id.Details_Tax).setVisibility(View.VISIBLE);

		/**
		 * show the message if the language is "nor"
		 */
		if ("nor".equals(active_lang)) {
			try {
				// A missing "id" throws JSONException, which is caught here so the normal tax
				// section below is still built.
				id = auto.getString("id");
				String melding = DataProvider.getMessage(id + "_Alternative");
				TextView alterntaive = null;

				// The message shows only if it is non-empty and the layout has an
				// alternative_message view.
				if (!bad(melding) && (alterntaive = (TextView) v.findViewById(R.id.alternative_message)) != null) {
					alterntaive.setText(melding);
					alterntaive.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Normal normalTax = new Normal();
		normalTax.buildNormalTax(v, auto, activeDetailsTab, active_lang);
	}

	@Override
	public void resume(View v, String id) {

		// Unlike buildPriceDetails, this lookup does not check the language.
		String melding = DataProvider.getMessage(id + "_Alternative");
		TextView alterntaive = null;

		if (!bad(melding) && (alterntaive = (TextView) v.findViewById(R.id.alternative_message)) != null) {
			alterntaive.setText(melding);
			alterntaive.setVisibility(View.VISIBLE);
		}
	}
}
