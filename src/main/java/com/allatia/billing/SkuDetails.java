package com.allatia.billing;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store reports them in JSON.
 */
public class SkuDetails {
	private final String sku;
	private final String title;
	private final String price;
	private final String currencyCode;
	/**
	 * Kept as text; micros are millionths of a unit, so "990000" means 0.99.
	 */
	private final String priceMicros;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// Fields absent from the JSON become empty strings.
		sku = o.optString("productId");
		title = o.optString("title");
		price = o.optString("price");
		currencyCode = o.optString("price_currency_code");
		priceMicros = o.optString("price_amount_micros");
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	/** The price as the store formats it, with its currency. */
	public String getPrice() {
		return price;
	}

	/** The ISO 4217 code of the price's currency. */
	public String getPriceText() {
		return currencyCode;
	}

	public String getCurrencySymbol() {
		// Currency.getInstance throws IllegalArgumentException for a code it does not know,
		// including an empty one.
		return Currency.getInstance(currencyCode).getSymbol();
	}

	public String getPriceMicros() {
		return priceMicros;
	}
}
