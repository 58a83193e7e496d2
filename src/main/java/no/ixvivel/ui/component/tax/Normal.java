/*
 * Requests the normal tax for a car and lays out the result according to the response's "error"
 * code. The KW sent is the leading number of the car's "kw" value, which KWEditor may have
 * rewritten into a "KW (HK)" label. Codes 0, 1, 3 and 4 draw the tax and can add the alternative
 * wizard, and code 1 also adds the manual-choice button. Code -1 changes nothing, and any other
 * code draws only the car header.
 */
package no.ixvivel.ui.component.tax;

import android.view.View;

import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.ui.layout.AbstractLayoutFragment;
import com.caltaVio.util.AppController;

import java.util.List;

import no.ixvivel.R;
import no.ixvivel.data.Requests;

import org.json.JSONObject;

public class Normal extends AbstractTax {


	/**
	 * Requests the normal tax for the car and shows the result,
	 * along with the alternative and manual options where available.
	 */
	public void buildNormalTax(final View view,final JSONObject auto, final String activeDetailsTab, final String active_lang){
		try{
			String kw;
			// Accepts both a plain number and a label like "100 KW (136 HK)", taking the text
			// before the first space, here "100".
			if(auto.getString("kw").indexOf(" ") > -1) {
				kw = auto.getString("kw").substring(0, auto.getString("kw").indexOf(" "));
			}else {
				kw = auto.getString("kw");
			}
			Object[] urlParams = new Object[]{activeDetailsTab, active_lang , auto.getString("id"), kw};
			new DataProvider(view.getContext(), DataProvider.CacheType.TEMPORARY, new DataConsumer() {

				@Override
				public void setData(List<JSONObject> data) {
					try {
						JSONObject json = data.get(0);
						// Cars without "isAlterTaxi" default to allowing the alternative tax.
						boolean isAlternative = true;
						if(auto.has("isAlterTaxi")) {
							isAlternative = auto.getBoolean("isAlterTaxi");
						}
						// A non-numeric "error" throws here and is caught below, leaving the view
						// unchanged.
						switch (Integer.valueOf(json.getString("error"))) {
						case 0:
							generateTax(view, auto, json,  activeDetailsTab, active_lang);
							// The alternative wizard is added only when the active tab is "autos"
							// and the car allows it; it receives the currentPrice and
							// currentweight fields inherited from AbstractTax.
							if(AbstractLayoutFragment.activeTab.equals("autos") && isAlternative) {
								view.findViewById(R.id.alternative_tax_btn).setVisibility(View.VISIBLE);
								new Alternative().buildAlternativeWizard(currentPrice, currentweight, view, activeDetailsTab, active_lang, auto);
							}
							break;
						case 1:
							generateTax(view, auto, json,  activeDetailsTab, active_lang);
							if(AbstractLayoutFragment.activeTab.equals("autos") && isAlternative) {
								view.findViewById(R.id.alternative_tax_btn).setVisibility(View.VISIBLE);
								new Alternative().buildAlternativeWizard(currentPrice, currentweight, view, activeDetailsTab, active_lang, auto);
							}
							// Only code 1 adds the manual-choice button.
							new Manual().buildManualTax(view, activeDetailsTab, active_lang, auto);
							break;
						case 3:
							generateTax(view, auto, json,  activeDetailsTab, active_lang);
							if(AbstractLayoutFragment.activeTab.equals("autos") && isAlternative) {
								view.findViewById(R.id.alternative_tax_btn).setVisibility(View.VISIBLE);
								new Alternative().buildAlternativeWizard(currentPrice, currentweight, view, activeDetailsTab, active_lang, auto);
							}
							break;
						case 4:
							generateTax(view, auto, json,  activeDetailsTab, active_lang);
							if(AbstractLayoutFragment.activeTab.equals("autos") && isAlternative) {
								view.findViewById(R.id.alternative_tax_btn).setVisibility(View.VISIBLE);
								new Alternative().buildAlternativeWizard(currentPrice, currentweight, view, activeDetailsTab, active_lang, auto);
							}
							break;
						case -1:
							break;
						default:
							// Any code not handled above draws only the car header, with the flag
							// set to true.
							buildAutoHeader(view, auto, json, true, activeDetailsTab, active_lang);
							break;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				@Override
				public void fail(String message) {
				}
			}).execute(new String[] { AppController
					.buildEncodedURL(Requests.TAX_NORMAL, urlParams) });
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
}
