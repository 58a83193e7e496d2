/*
 * Lists the autos of the seller chosen on the active tab, using the SELLER_LIST request. Its
 * values are the active tab, the language, and the customer id and company stored per tab.
 */
package com.caltaVio.ui.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltaVio.MainActivity;
import com.caltaVio.data.Requests;

import java.util.LinkedList;

public class SellerListFragment extends AbstractListingFragment {

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MainActivity.fragmentClassName = this.getClass().getName();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected String getSearchRequest() {
		return Requests.SELLER_LIST;
	}

	@Override
	protected LinkedList<Object> getSearchRequestvalues() {

		LinkedList<Object> allKeys = new LinkedList<Object>();
		// Keys are built per tab: on tab 1 the customer id is read from "selected_customerId_1".
		// The values match the seller branch of NavigationDetailsFragment, apart from the page and
		// offset that branch appends.
		Object[] defaultKeys = {

		activeTab, active_lang, get("selected_customerId_" + activeTab), get("selected_company_" + activeTab) };
		for (Object defaulKey : defaultKeys) {
			allKeys.add(defaulKey);
		}
		return allKeys;
	}
}
