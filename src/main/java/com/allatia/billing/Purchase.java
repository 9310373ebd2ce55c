/*
 * Parses the purchase JSON once in the constructor and keeps the raw text, the signature, the sku
 * and the token; a missing productId or purchaseToken becomes an empty string through optString,
 * while text that is not JSON throws JSONException.
 */
package com.allatia.billing;

import com.allatia.JNexusInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and signature.
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.originalJson = json;
		this.signature = signature;
		this.sku = o.optString("productId");
		this.token = o.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public void logReceipt() {
		JNexusInterface.logDebug("Purchase receipt: " + originalJson + " signature: " + signature);
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
