/*
 * Lists autos for the new ids of a saved search held in a SaveSearchComponent. It builds one id
 * placeholder per new id and passes the ids as request values. The component is written in
 * onSaveInstanceState and read back in onCreateView before the parent builds the view.
 */
package com.caltaVio.ui.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltaVio.MainActivity;
import com.caltaVio.data.Requests;
import com.caltaVio.ui.component.SaveSearchComponent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class SaveSearchListFragment extends AbstractListingFragment {

	private SaveSearchComponent saveSearchComponent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			// Restores the component before super.onCreateView, so the request methods see it once
			// the parent view is built.
			setSaveSearchComponent((SaveSearchComponent) savedInstanceState.getSerializable("saveSearchComponent"));
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MainActivity.fragmentClassName = this.getClass().getName();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The component goes into the bundle as a Serializable under the same key that
		// onCreateView reads.
		outState.putSerializable("saveSearchComponent", saveSearchComponent);
	}

	@Override
	protected String getSearchRequest() {
		String request = "";
		if (saveSearchComponent != null) {
			// With two new ids, the template is Requests.list + "&id=%s&id=%s&page=%s". With no
			// component it is just Requests.list, with no id or page placeholders.
			int diffIds = saveSearchComponent.getNewIds().size();
			for (int i = 0; i < diffIds; i++) {
				request += "&id=%s";
			}
			request += "&page=%s";
		}
		return Requests.list + request;
	}

	@Override
	protected LinkedList<Object> getSearchRequestvalues() {

		LinkedList<Object> allKeys = new LinkedList<Object>();
		Object[] defaultKeys = getDefaultValues();
		for (Object defaulKey : defaultKeys) {
			allKeys.add(defaulKey);
		}
		// This empty string fills the page_size slot after the defaults. The id values follow it,
		// and the page number comes last.
		allKeys.add("");
		// A null component adds no ids, so both branches return the defaults plus the empty slot.
		if (saveSearchComponent != null) {
			Set<String> ids = saveSearchComponent.getNewIds();
			Iterator<String> iterator = ids.iterator();
			// The ids are added in the set's iteration order, and their count matches the id
			// placeholders built in getSearchRequest.
			while (iterator.hasNext()) {
				allKeys.add(iterator.next());
			}
			return allKeys;
		} else {
			return allKeys;
		}
	}

	public SaveSearchComponent getSaveSearchComponent() {
		return saveSearchComponent;
	}

	public void setSaveSearchComponent(final SaveSearchComponent saveSearchComponent) {
		this.saveSearchComponent = saveSearchComponent;
	}
}
