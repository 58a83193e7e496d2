package com.caltaVio.ui.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltaVio.MainActivity;
import com.caltaVio.data.Requests;

import java.util.LinkedList;

/**
 * Lists the search result of the current criteria for the active tab.
 */
public class ListingFragment extends AbstractListingFragment {

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Records this fragment as the one on screen, after the base class has set up the view.
		MainActivity.fragmentClassName = this.getClass().getName();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected String getSearchRequest() {
		// The format whose slots getSearchRequestvalues fills, in that order.
		return Requests.SEARCH;
	}

	/**
	 * Values follow the format slots of Requests.SEARCH: the defaults (tab, language, vehicle type,
	 * sort field and order), then one value per search key; the page is added by the base class.
	 */
	@Override
	protected LinkedList<Object> getSearchRequestvalues() {
		return getAllSearchValues();
	}
}
