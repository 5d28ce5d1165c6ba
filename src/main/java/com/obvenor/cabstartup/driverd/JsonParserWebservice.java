/*
 * Declares a one-method contract for anything that produces a JSONObject.
 */
package com.obvenor.cabstartup.driverd;

import org.json.JSONObject;

public interface JsonParserWebservice {
	public JSONObject returnJson();
}
