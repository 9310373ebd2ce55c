/*
 * Talks to the store's in-app billing service through a bound binder interface. startSetup binds
 * the service and checks for version 3 support; every other store call goes through the service
 * field that the connection fills, so setup must have finished first. Inventory queries and
 * consumption run on new threads and post their listener call to the main looper through
 * uiHandler. A purchase is split across two calls: launchPurchaseFlow stores the request code and
 * listener, and handleActivityResult, fed from the activity's result, takes them back exactly
 * once. Failures inside request code travel as BillingException carrying a BillingResult, and
 * responseOf reads the code of each reply.
 */
package com.allatia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.allatia.JNexusInterface;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the Play Store's in-app billing service, version 3. Store requests that may take long
 * run on a background thread; every listener is called on the UI thread.
 */
public class BillingHelper {
	/**
	 * The API version sent with every service call; setup reports the service's own code unless it
	 * answers OK for this version.
	 */
	static final int API_VERSION = 3;
	/**
	 * Item type used for the support check, the purchase listing, the sku details and consumption;
	 * launchPurchaseFlow takes its type from the caller instead.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Keys of the bundles and intent extras the service exchanges; RESPONSE_CODE holds the code
	 * that responseOf reads.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	static final String DETAILS_LIST = "DETAILS_LIST";
	/**
	 * Parallel lists in a getPurchases reply: entry i of the data list goes with entry i of the
	 * signature list. A present CONTINUATION_TOKEN means another page follows.
	 */
	static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Called once per startSetup, with OK only when the service supports version 3 in-app billing.
	 */
	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	/**
	 * Receives the inventory on success, or null together with the failed result; always called on
	 * the UI thread.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	/**
	 * Receives the parsed purchase on success, and the listed purchase when the item was already
	 * owned (null if the listing lacks it); otherwise null.
	 */
	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	/**
	 * Called on the UI thread with the same purchase that was passed in, whatever the outcome.
	 */
	public interface ConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	/** Carries a failed result out of a store request. */
	static class BillingException extends Exception {
		/**
		 * Handed to the listener by the catching code, for example BAD_RESPONSE when a reply lacks
		 * its list.
		 */
		final BillingResult result;

		BillingException(int response, String message) {
			super(message);
			result = new BillingResult(response, message);
		}
	}

	/**
	 * The application context from the constructor; it binds and unbinds the service and supplies
	 * the package name for each call.
	 */
	private final Context context;
	/**
	 * Carries listener calls from the worker threads onto the main thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	/**
	 * Set when the service connects and cleared on disconnect or dispose; every store call
	 * dereferences it.
	 */
	private IInAppBillingService service;
	/**
	 * Kept so dispose can unbind; null when binding failed at once or after dispose.
	 */
	private ServiceConnection connection;
	/**
	 * State of the one pending purchase: launchPurchaseFlow sets both just before starting the buy
	 * intent, and a second launch overwrites the first.
	 */
	private int purchaseRequestCode;
	private PurchaseFinishedListener purchaseListener;

	public BillingHelper(Context context, String publicKey) {
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	private void log(String message) {
		// Messages go out only after enableDebugLogging(true).
		if (debugLogging) JNexusInterface.logDebug("BillingHelper: " + message);
	}

	/**
	 * Binds the billing service and checks that it supports in-app billing version 3.
	 */
	public void startSetup(final SetupFinishedListener listener) {
		// The listener is called later from this connection once the binding is up, not from
		// startSetup itself, unless bindService fails at once.
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface gives null for a null binder; that case is reported as
				// BILLING_UNAVAILABLE.
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onSetupFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// A non-OK code is passed on unchanged as the result's response, so the caller
					// sees the service's own reason.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					log("isBillingSupported: " + response);
					listener.onSetupFinished(new BillingResult(response, response == BillingResult.OK
							? "Setup successful." : "In-app billing v3 is not supported."));
				} catch (RemoteException e) {
					listener.onSetupFinished(new BillingResult(BillingResult.REMOTE_EXCEPTION, "Remote exception during setup."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the binder is dropped; the setup listener is not called again, and service
				// stays null until onServiceConnected runs again.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the bind intent explicit; when bindService returns false the
		// connection is dropped and the listener hears BILLING_UNAVAILABLE at once.
		intent.setPackage("com.android.vending");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onSetupFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * A second call finds connection null and only clears the fields. Clearing purchaseListener
	 * makes a later handleActivityResult return false.
	 */
	public void dispose() {
		if (connection != null) context.unbindService(connection);
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/**
	 * A null bundle or a missing code counts as OK, so a reply without RESPONSE_CODE yields 0. The
	 * code is read through Number, so an Integer or a Long both work.
	 */
	private static int responseOf(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		if (code == null) return BillingResult.OK;
		return ((Number) code).intValue();
	}

	/**
	 * Fetches the owned purchases and, when asked, the details of those and of moreSkus, on a
	 * background thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Copied before the thread starts, so later changes to the caller's list don't reach the
		// query; null becomes an empty list.
		final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
		new Thread(new Runnable() {
			public void run() {
				// Starts as success and is replaced by the exception's result; inventory stays
				// null on failure.
				BillingResult result = new BillingResult(BillingResult.OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryInventory(querySkuDetails, skus);
				} catch (BillingException e) {
					result = e.result;
				}
				final BillingResult finalResult = result;
				final Inventory finalInventory = inventory;
				uiHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Makes blocking store calls on the calling thread; queryInventoryAsync calls it from its
	 * worker. Details are asked for the owned skus plus moreSkus without duplicates: owned [a] and
	 * more [a, b] ask for [a, b]. Remote and JSON errors become BillingException.
	 */
	Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
		Inventory inventory = new Inventory();
		try {
			queryPurchases(inventory);
			if (querySkuDetails) {
				ArrayList<String> skus = new ArrayList<String>(inventory.getOwnedSkus());
				for (String sku : moreSkus) {
					if (!skus.contains(sku)) skus.add(sku);
				}
				// With no skus at all the service is not asked, and the details map stays empty.
				if (!skus.isEmpty()) {
					Bundle query = new Bundle();
					query.putStringArrayList(ITEM_ID_LIST, skus);
					Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
					int response = responseOf(details);
					if (response != BillingResult.OK) throw new BillingException(response, "Error fetching sku details.");
					if (!details.containsKey(DETAILS_LIST)) throw new BillingException(BillingResult.BAD_RESPONSE, "No sku details in the response.");
					// Each JSON entry becomes one SkuDetails keyed by its productId; one
					// unparsable entry aborts the whole query with BAD_RESPONSE.
					for (String json : details.getStringArrayList(DETAILS_LIST)) {
						inventory.addSkuDetails(new SkuDetails(json));
					}
				}
			}
		} catch (RemoteException e) {
			throw new BillingException(BillingResult.REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new BillingException(BillingResult.BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return inventory;
	}

	/**
	 * Pages through the owned purchases until a reply has no continuation token; a purchase whose
	 * sku is already in the inventory replaces the earlier one.
	 */
	private void queryPurchases(Inventory inventory) throws RemoteException, JSONException, BillingException {
		String continuationToken = null;
		do {
			// The first call passes a null token, asking for the first page.
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = responseOf(owned);
			if (response != BillingResult.OK) throw new BillingException(response, "Error fetching owned items.");
			ArrayList<String> data = owned.getStringArrayList(PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(SIGNATURE_LIST);
			// Both lists are required; signatures is then read at each position of data.
			if (data == null || signatures == null) throw new BillingException(BillingResult.BAD_RESPONSE, "No purchases in the response.");
			for (int i = 0; i < data.size(); i++) {
				inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			}
			continuationToken = owned.getString(CONTINUATION_TOKEN);
		} while (continuationToken != null);
	}

	/**
	 * Asks the store for the buy intent of sku and starts it for result; handleActivityResult
	 * completes the purchase.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			PurchaseFinishedListener listener, String extraData) {
		// Runs on the caller's thread. Every failure reaches the listener before this method
		// returns and leaves the pending purchase state as it was.
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
			int response = responseOf(buy);
			// An owned item is looked up in a fresh purchase listing and reported with
			// ITEM_ALREADY_OWNED, so the caller still gets the purchase.
			if (response == BillingResult.ITEM_ALREADY_OWNED) {
				Inventory inventory = new Inventory();
				queryPurchases(inventory);
				listener.onPurchaseFinished(new BillingResult(response, "Item already owned."), inventory.getPurchase(sku));
				return;
			}
			if (response != BillingResult.OK) {
				listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
			// Stored only after an OK reply, so a failed attempt never leaves a listener for
			// handleActivityResult.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			log("Launching buy intent for " + sku);
			// The store's screen answers through the activity's onActivityResult with this
			// requestCode, which must be passed on to handleActivityResult.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		} catch (JSONException e) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.BAD_RESPONSE, "Failed to parse purchase data."), null);
		} catch (BillingException e) {
			// Raised by queryPurchases on the already-owned path.
			listener.onPurchaseFinished(e.result, null);
		}
	}

	/**
	 * Completes a purchase started by launchPurchaseFlow. Returns false for another request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Before any launch the stored code is 0, but the null listener still makes this return
		// false.
		if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
		PurchaseFinishedListener listener = purchaseListener;
		// Cleared before the call, so each launched purchase finishes once, even if the listener
		// starts another purchase.
		purchaseListener = null;
		// Cancellation wins over any code in the extras.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.BAD_RESPONSE, "Null data in purchase result."), null);
			return true;
		}
		// A missing code in the extras counts as OK, so a RESULT_OK result without one goes on to
		// parsing.
		int response = responseOf(data.getExtras());
		if (resultCode != Activity.RESULT_OK || response != BillingResult.OK) {
			listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
			return true;
		}
		try {
			// Any exception while building the Purchase, including missing extras, is reported as
			// BAD_RESPONSE below.
			Purchase purchase = new Purchase(data.getStringExtra(PURCHASE_DATA), data.getStringExtra(DATA_SIGNATURE));
			listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Success."), purchase);
		} catch (Exception e) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * Consumes an owned purchase on a background thread.
	 */
	public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				BillingResult result;
				String token = purchase.getToken();
				// Purchase reads the token with optString, so JSON without purchaseToken gives an
				// empty token, answered here with MISSING_TOKEN without asking the service.
				if (token == null || token.isEmpty()) {
					result = new BillingResult(BillingResult.MISSING_TOKEN, "Purchase has no token.");
				} else {
					try {
						// The service's code is passed on as is; only OK counts as consumed.
						int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
						result = new BillingResult(response, response == BillingResult.OK ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
					} catch (RemoteException e) {
						result = new BillingResult(BillingResult.REMOTE_EXCEPTION, "Remote exception while consuming.");
					}
				}
				final BillingResult finalResult = result;
				uiHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
}
