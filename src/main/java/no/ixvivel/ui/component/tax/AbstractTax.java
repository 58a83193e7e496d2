/*
 * Renders a vehicle's tax breakdown from two JSON objects: `auto` holds the vehicle, and `obj`
 * holds the computed taxes. `generateTax` first calls `buildAutoHeader` to fill the title, a
 * clickable ID and the price and message containers. It then clears the `tax_info` table and adds
 * one bold-label row for each tax field that has a value. Along the way it keeps the positive
 * price and weight figures in fields, and it wires the kW row to a `KWEditor` that receives this
 * instance. `bad` is the shared test for a missing value, and any exception ends rendering at the
 * catch, keeping whatever was already drawn.
 */
package no.ixvivel.ui.component.tax;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import no.ixvivel.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractTax {
	/**
	 * Only changed by code outside this class; `generateTax` never writes it.
	 */
	public int currentKw = 0;
	/**
	 * Both start at 0 and are only overwritten by a positive value from the tax JSON, so a later
	 * call without one keeps the earlier figure.
	 */
	protected int currentPrice = 0;
	protected int currentweight = 0;
	protected static final String KW_TAXES = "kw_taxes";
	protected static final String WEIGHT_TAXES = "weight_taxes";
	private static final String WEIGHT_TAXES_NUM = "weight_taxes_num";
	protected static final String ADDITIONAL_TAXES = "additional_taxes";
	protected static final String CO2_TAXES = "co2_taxes";
	protected static final String CCM_TAXES = "ccm_taxes";
	protected static final String NOX_TAXES_FORMAT = "nox_taxes_format";
	protected static final String PCS_TAXES = "pcs_taxes";
	protected static final String YEAR_DEDUCTION_RATE = "year_deduction_rate";
	protected static final String ERROR = "error";
	protected static final String TAXI_MSG = "taxi_msg";
	protected static final String RE_REGISTRATION_MSG = "re_registration_msg";
	protected static final String NO_FIRST_REG_DATE_MSG = "no_firstRegDate_msg";
	protected static final String PRICE_FROM_TO = "price_from_to";
	protected static final String PRICE_TAX = "priceTax";
	protected static final String PRICE_TAX_FORMAT = "priceTax_format";

	/**
	 * Fades from transparent to opaque over 50 ms after a 20 ms delay, then plays once more in
	 * reverse, so the view blinks in and back out.
	 */
	protected Animation getFlashAnimation() {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(50);
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(1);
		return anim; 
	} 

	/**
	 * Runs the blink together with a background tween from `count_text` to white; the tween uses
	 * `ValueAnimator`'s default duration, and the view is left with a white background.
	 */
	protected void animateView(final View view) { 
		view.startAnimation(getFlashAnimation());
		Integer colorFrom = view.getContext().getResources().getColor(R.color.count_text);
		Integer colorTo = view.getContext().getResources().getColor(android.R.color.white);
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				view.setBackgroundColor((Integer)animator.getAnimatedValue());
			}
		});
		colorAnimation.start(); 
	}	

	/**
	 * `auto` supplies the header fields and the kW used by the editor, while `obj` supplies every
	 * tax string. `activeDetailsTab` and `active_lang` are only passed through to the header and
	 * the editor.
	 */
	public void generateTax(View view, JSONObject auto, JSONObject obj, String activeDetailsTab, String active_lang) {
		try {
			Resources res = view.getContext().getResources();
			buildAutoHeader(view, auto, obj, false, activeDetailsTab, active_lang);
			TableLayout tableView = (TableLayout) view.findViewById(R.id.tax_info);
			// Cleared first so that re-rendering, for example after the kW editor calls back,
			// replaces the rows instead of appending duplicates.
			tableView.removeAllViews();
			// `getString` throws when a key is absent, and `getInt` also throws on non-numeric
			// text; either one jumps to the catch and skips all later rows.
			if(!bad(obj.getString(PRICE_TAX)) && obj.getInt(PRICE_TAX) > 0) {
				currentPrice = obj.getInt(PRICE_TAX);
			}
			if(!bad(obj.getString(WEIGHT_TAXES_NUM)) && obj.getInt(WEIGHT_TAXES_NUM) > 0) {
				currentweight = obj.getInt(WEIGHT_TAXES_NUM);
			}
			if(!bad(obj.getString(ADDITIONAL_TAXES))) {
				addRow(view, tableView, res.getString(R.string.tax_vat), obj.getString(ADDITIONAL_TAXES));
			}
			if(!bad(obj.getString(KW_TAXES))) {
				// `addRow` returns the row so that only the kW row becomes clickable.
				addRow(view, tableView, res.getString(R.string.tax_kw), obj.getString(KW_TAXES)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The editor starts from the first space-separated token of the vehicle's
						// `kw` text, so "110 kW" gives 110.
						new KWEditor().showKwEditor(Integer.valueOf(auto.optString("kw").split(" ")[0]), view, AbstractTax.this, auto, activeDetailsTab, active_lang);
					}
				});
			}
			if(!bad(obj.getString(CCM_TAXES))) {
				addRow(view, tableView, res.getString(R.string.tax_ccm), obj.getString(CCM_TAXES));
			}
			if(!bad(obj.getString(CO2_TAXES))) {
				addRow(view, tableView, res.getString(R.string.tax_co2), obj.getString(CO2_TAXES));
			}
			if(!bad(obj.getString(WEIGHT_TAXES))) {
				addRow(view, tableView, res.getString(R.string.tax_wight), obj.getString(WEIGHT_TAXES));
			}
			if(!bad(obj.getString(NOX_TAXES_FORMAT))) {
				addRow(view, tableView, res.getString(R.string.tax_nox), obj.getString(NOX_TAXES_FORMAT));
			}
			if(!bad(obj.getString(YEAR_DEDUCTION_RATE))) {
				addRow(view, tableView, res.getString(R.string.tax_use_allowance), obj.getString(YEAR_DEDUCTION_RATE));
			}
			// PCS is the only optional key here; it is checked with `has` first, and the value "0"
			// is hidden as well as an empty one.
			if (obj.has(PCS_TAXES)) {
				if (!bad(obj.getString(PCS_TAXES))) {
					if(!obj.getString(PCS_TAXES).equals("0")) {
						addRow(view, tableView, res.getString(R.string.tax_pcs), obj.getString(PCS_TAXES));
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}	

	/**
	 * With `cantCalculate` set, the header shows the "cannot calculate" text, the price range and
	 * VAT. Otherwise it shows the estimated price, the re-registration note, the price range and
	 * the first-registration message. Containers are only ever made visible here, never hidden
	 * again.
	 */
	protected void buildAutoHeader(final View view, final JSONObject auto, JSONObject obj, boolean cantCalculate, String activeDetailsTab, String active_lang) throws JSONException {
		final String autoId = auto.getString("id");
		TextView detailsTab_Title = (TextView) view.findViewById(R.id.DetailsTab_Title);
		detailsTab_Title.setText(auto.getString("makeDisplay")+" "+auto.getString("modelDisplay"));
		TextView detailsTab_ID = (TextView) view.findViewById(R.id.DetailsTab_ID);
		detailsTab_ID.setText(view.getContext().getResources().getString(R.string.mobile_id)+" "+auto.getString("id"));
		detailsTab_ID.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!AbstractTax.this.bad(autoId)) {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(view.getContext().getResources().getString(R.string.auto_link)+autoId)));
				}
			}
		});
		StringBuilder msg = new StringBuilder();
		if(cantCalculate) {
			TextView price = (TextView) view.findViewById(R.id.tax_estimate_price);
			price.setText(view.getResources().getString(R.string.cant_calc_price));
			view.findViewById(R.id.tax_estimate_price_Container).setVisibility(View.VISIBLE);
			// The range is decoded twice: the first `fromHtml` turns escaped entities such as
			// `&lt;b&gt;` into markup text, and the second renders that markup as styled text.
			if(!bad(obj.getString(PRICE_FROM_TO))) {
				((TextView) view.findViewById(R.id.tax_price)).setText(Html.fromHtml(Html.fromHtml(obj.getString(PRICE_FROM_TO)).toString()));
				view.findViewById(R.id.tax_price_Container).setVisibility(View.VISIBLE);
			}
			if(!bad(obj.getString(ADDITIONAL_TAXES))) {
				((TextView) view.findViewById(R.id.tax_vat)).setText(view.getResources().getString(R.string.tax_vat)+": "+obj.getString(ADDITIONAL_TAXES));
				view.findViewById(R.id.tax_vat_Container).setVisibility(View.VISIBLE);
			}
		} else {
			if(!bad(obj.getString(PRICE_TAX_FORMAT))) {
				TextView price = (TextView) view.findViewById(R.id.tax_estimate_price);
				// The taxi message is prefixed to the formatted price, so both keys must exist
				// even when the taxi message is empty.
				price.setText(obj.getString(TAXI_MSG)+obj.getString(PRICE_TAX_FORMAT));
				price.setTextAppearance(view.getContext(), R.style.orangeLargeStyle);
				view.findViewById(R.id.tax_estimate_price_Container).setVisibility(View.VISIBLE);
			}
			// Only this message feeds `msg`, and it adds a trailing newline; in the
			// `cantCalculate` branch `msg` stays empty and the message box stays hidden.
			if(!bad(obj.getString(NO_FIRST_REG_DATE_MSG))) {
				msg.append(obj.getString(NO_FIRST_REG_DATE_MSG)).append("\n");
			}
			if(!bad(obj.getString(RE_REGISTRATION_MSG))) {
				((TextView) view.findViewById(R.id.tax_re_registration)).setText(obj.getString(RE_REGISTRATION_MSG));
				view.findViewById(R.id.tax_re_registration_Container).setVisibility(View.VISIBLE);
			}
			if(!bad(obj.getString(PRICE_FROM_TO))) {
				((TextView) view.findViewById(R.id.tax_price)).setText(Html.fromHtml(Html.fromHtml(obj.getString(PRICE_FROM_TO)).toString()));
				view.findViewById(R.id.tax_price_Container).setVisibility(View.VISIBLE);
			}
		}
		if(!msg.toString().isEmpty()) {
			((TextView) view.findViewById(R.id.tax_msg)).setText(msg.toString());
			view.findViewById(R.id.tax_msg_Container).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a two-cell row, "label: " in bold followed by the value, and appends it to the table.
	 */
	private TableRow addRow(View view, TableLayout tableView, String label, String value) {
		TableRow row = new TableRow(view.getContext());
		TextView keyV = new TextView(view.getContext());
		keyV.setTypeface(keyV.getTypeface(), Typeface.BOLD);
		keyV.setText(label+": ");
		row.addView(keyV);
		TextView valueV = new TextView(view.getContext());
		valueV.setText(value);
		row.addView(valueV);
		tableView.addView(row);
		return row;
	}

	/**
	 * Only null and "" count as missing; a string of spaces counts as a value.
	 */
	protected boolean bad(String word) {
		if(word == null || word.isEmpty()) {
			return true;
		}
		return false;
	}
}
