/*
 * Volley string request that puts the claim ID in the POST body as the form field "ClaimIDvalue".
 * WNSettings posts it to the primary server's GetDisplayID action and treats the response body as
 * the new display ID.
 */
package com.player.wavenet;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class ClaimIdValueRequest extends StringRequest {
    final WNSettings settings;
    final String claimId;
    ClaimIdValueRequest(WNSettings settings, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String claimId) {
        super(method, url, listener, errorListener);
        this.settings = settings;
        this.claimId = claimId;
    }

    @Override
    protected Map<String, String> getParams() {
        Map <String, String> params = new HashMap<>();
        params.put("ClaimIDvalue", claimId);
        return params;
    }
}
