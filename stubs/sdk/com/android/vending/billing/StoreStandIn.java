package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service. Its catalogue is the run's input (addProduct).
 * It answers unpaid: the user owns nothing, and a purchase screen ends only through the activity's
 * result. Only a test's own call completes a purchase (completePurchase) or marks an item owned
 * (setOwned). Prints one "store: ..." line per request.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private int orders;

	public StoreStandIn(Context context) {
		this.context = context;
	}

	private static void print(String line) {
		System.out.println("store: " + line);
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	public synchronized void addProduct(String sku, long micros, String currency, String title) throws JSONException {
		String price = Currency.getInstance(currency).getSymbol(Locale.US) + String.format(Locale.US, "%.2f", micros / 1000000.0);
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("price", price).put("price_amount_micros", micros).put("price_currency_code", currency));
	}

	/** The user's payment for sku went through: it is owned, and this is the purchase screen's result data. */
	public synchronized Intent completePurchase(String sku) throws JSONException {
		JSONObject purchase = setOwned(sku);
		// The signature extra is an empty string, whereas the Play Store sends a signature of the
		// purchase data made with the app's key.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	public synchronized JSONObject setOwned(String sku) throws JSONException {
		orders++;
		JSONObject purchase = new JSONObject().put("orderId", "order." + orders).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", "token." + sku + "." + orders);
		owned.put(sku, purchase);
		return purchase;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" counts as supported, so "subs" gets 3 like any other type, although the
		// Play Store's version 3 service also supports subscriptions.
		int code = apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		print("isBillingSupported(" + apiVersion + ", " + type + ") = " + code);
		return code;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) details.add(catalogue.get(sku).toString());
		}
		print("getSkuDetails(" + skusBundle.getStringArrayList("ITEM_ID_LIST") + ") = " + details.size() + " known");
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		int code = !catalogue.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : 0;
		print("getBuyIntent(" + sku + ") = " + code);
		Bundle bundle = response(code);
		if (code == 0) {
			Intent screen = new Intent(ACTION_PURCHASE).putExtra("sku", sku);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, 0));
		}
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			skus.add(purchase.optString("productId"));
			data.add(purchase.toString());
			signatures.add("");
		}
		print("getPurchases() = " + skus);
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int code = 8;
		for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
			if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(entry.getKey());
				code = 0;
				break;
			}
		}
		print("consumePurchase(" + purchaseToken + ") = " + code);
		return code;
	}
}
