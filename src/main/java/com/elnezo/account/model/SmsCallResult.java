/*
 * Parses code and msg only, and has no catch, so malformed JSON reaches the caller as an
 * exception.
 */
package com.elnezo.account.model;

import org.json.JSONObject;

public class SmsCallResult extends AccountBaseCallResult {

	/* (non-Javadoc)
	 * @see com.elnezo.account.model.AccountBaseCallResult#fill(java.lang.String)
	 */
	@Override
	public void fill(String jsonString) throws Exception {

			// Unlike its siblings, this fill does not turn parse errors into code 404.
			JSONObject json = new JSONObject(jsonString);
			code = json.optInt("code");
			msg = json.optString("msg");
	}
}
