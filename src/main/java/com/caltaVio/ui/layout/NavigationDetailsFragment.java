/*
 * Supplies the request template and its ordered values for a details screen reached from a
 * listing. When the list type is the seller list, it uses the seller request with the tab,
 * language, customer id and company for the active tab; any other type uses the search values.
 * Both paths end with the selected page and the offset.
 */
package com.caltaVio.ui.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltaVio.data.Requests;

import java.util.LinkedList;

public class NavigationDetailsFragment extends DetailsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	protected Object[] getDetailsRequestValues() {

		LinkedList<Object> values = new LinkedList<Object>();
		// The list type is compared by the fully qualified class name of SellerListFragment, and
		// the same test picks the request in getDetailsRequest.
		if (getListType().equals(SellerListFragment.class.getName())) {
			Object[] defaultKeys = { activeTab, active_lang, get("selected_customerId_" + activeTab),
					get("selected_company_" + activeTab) };
			for (Object defaulKey : defaultKeys) {
				values.add(defaulKey);
			}
		} else {
			values.addAll(getAllSearchValues());
		}
		// The values fill the template placeholders by position, so page and offset must stay
		// last. For example, an offset of 20 is appended as the string "20".
		values.add(get("selected_page"));
		values.add(String.valueOf(getOffset()));
		return values.toArray();
	}

	@Override
	protected String getDetailsRequest() {
		return getListType().equals(SellerListFragment.class.getName()) ? Requests.AUTO_SELECT_SELLER
				: Requests.AUTO_SELECT;
	}
}
