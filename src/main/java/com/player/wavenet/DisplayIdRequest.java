/*
 * Volley string request that posts a display ID under the lowercase form field "displayid".
 * WNSettings uses it for the backup server's get_claim_id action, with the same field the primary
 * request sends from its own getParams.
 */
package com.player.wavenet;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class DisplayIdRequest extends StringRequest {
    final WNSettings settings;
    final String displayId;
    DisplayIdRequest(WNSettings settings, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String displayId) {
        super(method, url, listener, errorListener);
        this.settings = settings;
        this.displayId = displayId;
    }

    @Override
    protected Map<String, String> getParams() {
        Map <String, String> params = new HashMap<>();
        params.put("displayid", displayId);
        return params;
    }
}
