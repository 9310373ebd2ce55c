/*
 * Keeps product details and owned purchases in two maps keyed by sku. A second entry for the same
 * sku replaces the first but keeps its position, since LinkedHashMap keeps insertion order.
 * BillingHelper fills both maps; the list getters return copies.
 */
package com.allatia.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' details and the user's owned purchases, by sku.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	public List<SkuDetails> getSkuDetailsList() {
		return new ArrayList<SkuDetails>(skuDetails.values());
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public void erasePurchase(String sku) {
		purchases.remove(sku);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}

	List<String> getOwnedSkus() {
		return new ArrayList<String>(purchases.keySet());
	}
}
