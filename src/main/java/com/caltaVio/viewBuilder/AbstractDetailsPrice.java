/*
 * Base for builders that fill a details view from an auto JSON object; bad treats null and empty
 * strings alike, and resume is an empty hook to override.
 */
package com.caltaVio.viewBuilder;

import android.view.View;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class AbstractDetailsPrice implements Serializable {

	private static final long serialVersionUID = -1063418471310593541L;

	protected boolean bad(String word) {
		return (word == null || word.isEmpty());
	}

	public abstract void buildPriceDetails(View v, JSONObject auto, String activeDetailsTab, String active_lang);

	public void resume(View v, String autoId) {

	}
}
