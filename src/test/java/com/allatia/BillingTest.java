package com.allatia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BillingTest extends AppTestBase {
	/**
	 * Set by startWithItems; it receives the LogEvent and onActivityResult calls that no other
	 * component took.
	 */
	private Recorder recorder;

	/** The store sells two products; the game asks for their data. */
	private void startWithItems() throws Exception {
		bindStore();
		// The price 990000 reaches the game as "0.99 USD", and 2990000 as "2.99 EUR".
		store.addProduct("coins_pack", 990000, "USD", "100 Coins");
		store.addProduct("full_game", 2990000, "EUR", "Full Game");
		launch();
		recorder = addRecorder();
		assertEquals("YES", call("IAP_RequestItemData", "COINS,FULL_GAME"));
		// Item data arrives later, so the test waits for FULL_GAME's status; the COINS status is
		// checked by the tests themselves.
		assertTrue(waitForCall("iap_updateitemstatus(FULL_GAME, false, 2.99 EUR)"));
	}

	/** IAP_PurchaseItem up to the store's purchase screen. */
	private ShadowActivity.IntentForResult purchase(String item) throws Exception {
		assertEquals("YES", call("IAP_PurchaseItem", item));
		idle();
		// Null when no store screen was started, as when the item is already owned.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The user pays on the store's purchase screen (a test's own call on the store). */
	private void paid(String item, String sku) throws Exception {
		// The bundle from the store's completePurchase goes back to the activity as the result
		// data, with RESULT_OK.
		shadowOf(activity).receiveResult(purchase(item).intent, Activity.RESULT_OK, store.completePurchase(sku));
	}

	@Test
	public void availableOnceTheStoreAnswers() throws Exception {
		bindStore();
		launch();
		assertEquals("YES", call("IAP_IsAvailable", ""));
		// Initialization is reported to the engine exactly once.
		assertEquals(1, count("iap_setinitialized()"));
		assertEquals("NO", call("IAP_IsOffersSupported", ""));
		assertEquals("NO", call("IAP_OpenOffers", ""));
	}

	@Test
	public void noStoreNoPurchases() {
		launch();
		assertEquals("NO", call("IAP_IsAvailable", ""));
		assertEquals("NO", call("IAP_RequestItemData", "COINS"));
		assertEquals("NO", call("IAP_PurchaseItem", "COINS"));
		assertFalse(called("iap_setinitialized()"));
	}

	@Test
	public void itemDataAndRestore() throws Exception {
		startWithItems();
		assertTrue(called("iap_updateitemstatus(COINS, false, 0.99 USD)"));

		store.setOwned("coins_pack");
		store.setOwned("full_game");
		assertEquals("YES", call("IAP_RestorePurchases", ""));
		assertTrue(waitForCall("iap_updateitemstatus(COINS, true, 0.99 USD)")); // after it was consumed
		assertTrue(called("iap_updateitemstatus(FULL_GAME, true, 2.99 EUR)"));
		// Restoring consumed coins_pack, so only full_game is still owned in the store.
		assertEquals("[full_game]", store.getPurchases(3, "com.allatia", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());
	}

	@Test
	public void purchaseCancelledAndPending() throws Exception {
		startWithItems();
		ShadowActivity.IntentForResult screen = purchase("COINS");
		assertTrue(recorder.seen.contains("LogEvent(IAP,COINS,Initiated)"));
		assertEquals("coins_pack", screen.intent.getStringExtra("sku"));
		// A second purchase is refused while the first one still waits for its result.
		assertEquals("NO", call("IAP_PurchaseItem", "FULL_GAME"));

		// A cancelled result reports iap_usercancel and clears the pending purchase.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertTrue(called("iap_usercancel(COINS)"));
		assertNotNull(purchase("FULL_GAME")); // no longer pending
	}

	@Test
	public void paidConsumableIsConsumed() throws Exception {
		startWithItems();
		paid("COINS", "coins_pack");
		// Waited for, because the success is reported only after the consume has finished.
		assertTrue(waitForCall("iap_purchaseitem(COINS, true)"));
		assertTrue(recorder.seen.contains("LogEvent(IAP,COINS,Purchased)"));
		assertTrue(store.getPurchases(3, "com.allatia", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		// The verification outcome comes as a LogEvent and arrives later; in this setup it reads
		// EXCEPTION.
		assertTrue(waitFor(() -> recorder.seen.toString().contains("LogEvent(IAP_VERIFY,coins_pack,EXCEPTION")));
	}

	@Test
	public void paidNonConsumableIsKept() throws Exception {
		startWithItems();
		paid("FULL_GAME", "full_game");
		// No wait is needed: the item is not consumed, so success is reported as soon as the
		// result is received.
		assertTrue(called("iap_purchaseitem(FULL_GAME, true)"));
		assertTrue(recorder.seen.contains("LogEvent(IAP,FULL_GAME,Purchased)"));
		assertFalse(store.getPurchases(3, "com.allatia", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void alreadyOwnedIsRestored() throws Exception {
		startWithItems();
		store.setOwned("full_game");
		// Clearing the calls shows that the status update below comes from this purchase attempt.
		engine.ShadowJNexusInterface.calls.clear();
		// No store screen opens, because the store reports the item as owned.
		assertNull(purchase("FULL_GAME"));
		assertTrue(called("iap_updateitemstatus(FULL_GAME, true, 2.99 EUR)"));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Item already owned, attempting to restore purchase.",
				((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(alert)).getMessage());
	}

	@Test
	public void otherActivityResultsPassOn() throws Exception {
		startWithItems();
		Intent asked = new Intent("other");
		activity.startActivityForResult(asked, 7);
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent());
		// The request code 7 and RESULT_OK (-1) reach the components unchanged.
		assertTrue(recorder.seen.contains("onActivityResult(7,-1)"));
	}
}
