/*
 * Receives the outcome of a DataProvider run: either the list of parsed objects or a failure
 * reason.
 */
package com.caltaVio.data;

import java.util.List;

import org.json.JSONObject;

public interface DataConsumer {
	void setData(List<JSONObject> data);

	void fail(String reason);
}
