/*
 * Requests the info record for the active language and fills two title/content paragraph pairs in
 * the company info layout. INFO, CUSTOMER_SUPPORT and IMPRINT are int codes, and the static
 * active_info holds one chosen code shared across instances.
 */
package com.caltaVio.ui.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.util.AppController;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoFragment extends AbstractLayoutFragment {

	public static final int INFO = 0;
	public static final int CUSTOMER_SUPPORT = 1;
	public static final int IMPRINT = 2;

	public static int active_info;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.info_layout, container, false);

		// Loading starts in onCreateView, so setData writes into the inflated view directly by id.
		loadInfoData(view);
		MainActivity.fragmentClassName = this.getClass().getName();
		return view;
	}

	private void loadInfoData(final View view) {
		// All info layouts are hidden first, so after a successful answer only the company layout
		// is shown.
		hideAllInfoLayouts(view);
		new DataProvider(context, DataProvider.CacheType.TEMPORARY, new DataConsumer() {
			@Override
			public void setData(final List<JSONObject> list) {
				if (list != null && !list.isEmpty()) {
					try {
						view.findViewById(R.id.infoCompany_layout).setVisibility(View.VISIBLE);

						// The record must hold a "paragraphs" array with at least two entries.
						// With only one, the first pair is filled, then getJSONObject(1) throws
						// and the catch leaves the second pair unset.
						JSONArray infoArray = list.get(0).getJSONArray("paragraphs");

						JSONObject first_info = infoArray.getJSONObject(0);
						((TextView) view.findViewById(R.id.info_title1)).setText(first_info.getString("title"));
						((TextView) view.findViewById(R.id.info_content1)).setText(first_info.getString("content"));

						JSONObject second_info = infoArray.getJSONObject(1);
						((TextView) view.findViewById(R.id.info_title2)).setText(second_info.getString("title"));
						((TextView) view.findViewById(R.id.info_content2)).setText(second_info.getString("content"));
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} else {
					message(getResources().getString(R.string.no_data_retrieved));
				}
			}

			@Override
			public void fail(final String message) {
				showDisconnectInternetDialog();
			}
		}).execute(AppController.buildEncodedURL(Requests.info, active_lang));

	}
}
