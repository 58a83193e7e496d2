/*
 * Turns the server's step data into a wizard page tree. Each entry of `step1`'s `models` becomes a
 * branch of a `BranchPage`. A branch holds a multiple-choice equipment page built from the
 * matching `equipment_record` entry, when there is one, followed by a single-choice page listing
 * the step-3 array, which every branch shares. Lists kept parallel to the branch order (km,
 * historic price, equipment prices and pages) or to the step-3 order (new price) let the getters
 * map a selection back to a value. They do this by parsing the index string stored under the key
 * "_" in the page data.
 */
package no.ixvivel.ui.component.tax;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import no.ixvivel.R;
import no.ixvivel.ui.component.wizard.model.AbstractWizardModel;
import no.ixvivel.ui.component.wizard.model.BranchPage;
import no.ixvivel.ui.component.wizard.model.MultipleFixedChoicePage;
import no.ixvivel.ui.component.wizard.model.Page;
import no.ixvivel.ui.component.wizard.model.PageList;
import no.ixvivel.ui.component.wizard.model.SingleFixedChoicePage;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlternativeWizardModel extends AbstractWizardModel {

	private final Resources res;
	/**
	 * Keys copied, in this order, into each model choice; each key must exist in every model or
	 * the tree is not built.
	 */
	public final static String[] STEP1 = new String[] {"type", "notes", "doors", "hk", "volum"};
	/**
	 * Keys copied, in this order, into each step-3 choice, which are kept in insertion order
	 * through `LinkedHashMap`.
	 */
	public final static String[] STEP3 = new String[] {"model", "version", "doors", "kW_HK", "fuel", "gearbox", "construction", "wD"};
	private final static String KM = "km";
	private final static String HISTORICAL_PRICE = "secHPrice";
	private final static String HISTORICAL_PRICE_PLUS = "secHPricePlus";
	private final static String NEW_PRICE = "newprice";
	private final static String MODELS = "models";
	private final static String EQUIPMENT_RECORD = "equipment_record";
	private final static String U1 = "u1";
	/**
	 * Each list holds exactly one entry per model branch, with "" or null as filler, so a branch
	 * index selects the same model in all of them.
	 */
	private LinkedList<String> averageKm = new LinkedList<String>();
	private LinkedList<String> histPrice = new LinkedList<String>();
	private LinkedList<Map<String, String>> histPricePlus = new LinkedList<Map<String,String>>();
	private LinkedList<Page> histPricePlusPage = new LinkedList<Page>();
	private LinkedList<String> priceTax= new LinkedList<String>();
	private BranchPage step1Page;
	private MultipleFixedChoicePage step2Page;
	private SingleFixedChoicePage step3Page;
	private JSONObject step1;
	private JSONArray step3;
	
	/**
	 * The `step2` argument is stored as `step3`. The root page list is built only after both
	 * fields are set, because `onNewRootPageList` reads them.
	 */
	public AlternativeWizardModel(Context context, JSONObject step1, JSONArray step2) {
		super(context);
		this.res = context.getResources();
		this.step1 = step1;
		this.step3 = step2;
		this.mRootPageList = onNewRootPageList();
	}
	
	/**
	 * Branches are registered under the values "0", "1", …, so a selected third model gives "2"
	 * and returns `averageKm.get(2)`.
	 */
	public String getAverageKm() {
		if(step1Page != null) {
			return averageKm.get(Integer.parseInt(step1Page.getData().getString("_")));
		}
		return null;
	}
	
	public String getHistPrice() {
		if(step1Page != null) {
			return histPrice.get(Integer.parseInt(step1Page.getData().getString("_")));
		}
		return null;
	}
	
	/**
	 * `step2Page` is non-null once any model had equipment. The actual page is looked up per
	 * model, and each checked label is mapped to its `secHPricePlus` text with brackets removed,
	 * so "[1200]" becomes "1200".
	 */
	public String[] getHistPricePlus() {
		if(step2Page != null) {
			// the selected model may have no equipment page
			Page equipmentPage = histPricePlusPage.get(Integer.parseInt(step1Page.getData().getString("_")));
			if(equipmentPage == null) {
				return null;
			}
			List<String> result = equipmentPage.getData().getStringArrayList("_");
			if(result != null && result.size() > 0) {
				String[] strResults = new String[result.size()];
				for (int i = 0; i < result.size(); i++) {
					strResults[i] = histPricePlus.get(Integer.parseInt(step1Page.getData().getString("_"))).get(result.get(i)).replace("[", "").replace("]", "");
				}
				return strResults;
			}
		}
		return null;
	}
	
	/**
	 * The step-3 selection indexes `priceTax`, which was filled in the same order as the step-3
	 * choices.
	 */
	public String getPriceTax() {
		if(step3Page != null) {
			return priceTax.get(Integer.parseInt(step3Page.getData().getString("_")));
		}
		return null;
	}

	/**
	 * Returns null when either step is missing, or when a required key or array entry is absent;
	 * in that case the exception is printed and the tree is abandoned.
	 */
	@Override
	protected PageList onNewRootPageList() {
		if(step1 != null) {
			if(step3 != null) {
				try {
					MultipleFixedChoicePage crtStep2Page;
					List<Page> pages;
					step1Page = new BranchPage(this, res.getString(R.string.Alternative_Step_1));
					JSONArray step1Models = step1.getJSONArray(MODELS);
					JSONArray step1Equipments = step1.getJSONArray(EQUIPMENT_RECORD);
					step3Page = new SingleFixedChoicePage(this, res.getString(R.string.Alternative_Step_3));
					LinkedList<LinkedHashMap<String, String>> step3List = new LinkedList<LinkedHashMap<String,String>>();
					for(int i=0; i<step3.length(); i++) {
						JSONObject item = step3.getJSONObject(i);
						LinkedHashMap<String, String> step3Map = new LinkedHashMap<String, String>();
						for(int k=0; k<STEP3.length; k++) {
							step3Map.put(STEP3[k], item.getString(STEP3[k]));
						}
						step3List.add(step3Map);
						// The new price is trimmed and stored at the same index as its choice.
						priceTax.add(item.getString(NEW_PRICE).trim());
					}
					step3Page.setChoices(step3List);
					step3Page.setRequired(true);
					for(int i=0; i<step1Models.length(); i++) {
						JSONObject option = step1Models.getJSONObject(i);
						LinkedHashMap<String, String> step1Map = new LinkedHashMap<String, String>();
						for(int k=0; k<STEP1.length; k++) {
							step1Map.put(STEP1[k], option.getString(STEP1[k]));
						}
						// A missing `km` or `secHPrice` is stored as "" so that later models keep
						// their index.
						averageKm.add(option.has(KM) ? option.getString(KM) : "");
						histPrice.add(option.has(HISTORICAL_PRICE)? option.getString(HISTORICAL_PRICE) : "");
						crtStep2Page = null;
						pages = new LinkedList<Page>();
						Map<String, String> step2Options = new HashMap<String, String>();
						// An empty `equipment_record` gives no model an equipment page. Otherwise
						// the record must have an entry for each model index, or `getJSONArray`
						// throws.
						if(step1Equipments.length() > 0) {
							JSONArray step2 = step1Equipments.getJSONArray(i);
							if(step2.length() > 0) {
								step2Page = new MultipleFixedChoicePage(this, res.getString(R.string.Alternative_Step_2));
								crtStep2Page = step2Page;
								String[] step2Choises = new String[step2.length()];
								for (int j = 0; j < step2.length(); j++) {
									JSONObject equepment = step2.getJSONObject(j);
									step2Choises[j] = equepment.getString(U1).trim();
									// Labels are trimmed before becoming map keys, and a repeated
									// label keeps only the last price.
									step2Options.put(step2Choises[j], equepment.getString(HISTORICAL_PRICE_PLUS));
								}
								step2Page.setChoices(step2Choises);
								pages.add(step2Page);
							} else {
								// `step3Page` is one shared object, so this rename applies to
								// every branch, including models that do have equipment.
								step3Page.setTitle(res.getString(R.string.Alternative_Step_2));
							}
						} else {
							step3Page.setTitle(res.getString(R.string.Alternative_Step_2));
						}
						// A null page is added for models without equipment, keeping the list
						// aligned with the branch indexes.
						histPricePlusPage.add(crtStep2Page);
						histPricePlus.add(step2Options);
						pages.add(step3Page);
						// The branch value is the model's index as a string, which the getters
						// parse back.
						step1Page.addBranch(step1Map, String.valueOf(i), pages.toArray(new Page[pages.size()]));
					}
					step1Page.setRequired(true);
					return new PageList(step1Page);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Treats null and "" as missing; whitespace counts as a value.
	 */
	private boolean bad(String word) {
		if(word == null || word.isEmpty()) {
			return true;
		}
		return false;
	}
}
