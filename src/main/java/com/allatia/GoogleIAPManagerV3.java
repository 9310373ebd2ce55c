/*
 * Connects the native game engine's in-app purchase requests to a Google Play billing helper and
 * reports the outcomes back through native callbacks. The engine calls CallExtension with agent
 * names such as IAP_PurchaseItem or IAP_RequestItemData. These map game item ids to store SKUs
 * through iap.xml and start asynchronous billing work on the UI thread. Results arrive in
 * onPurchaseFinished and onQueryInventoryFinished, which map SKUs back to game ids, consume items
 * typed CONSUMABLE in in-app-purchases.xml, and call NativeFunctions with an ownership status and
 * price bytes. Setup must succeed before most requests are accepted, only one purchase may be
 * pending at a time, and successful purchases are checked by a remote HTTP service on a background
 * thread.
 */
package com.allatia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.allatia.billing.BillingHelper;
import com.allatia.billing.BillingResult;
import com.allatia.billing.Inventory;
import com.allatia.billing.Purchase;
import com.allatia.billing.SkuDetails;

/**
 * Implements the billing helper callbacks itself, so each asynchronous request passes this object
 * as its listener. Of the lifecycle hooks, only onCreate and onDestroy do any work.
 */
public class GoogleIAPManagerV3 implements BillingHelper.PurchaseFinishedListener, //Called when a purchase is completed
               BillingHelper.QueryInventoryFinishedListener, //Called to display information about purchased items
		        BillingHelper.SetupFinishedListener, //Called once the helper has finished its initialization
                LifecycleListener	//Activity lifecycle methods
{

    /**
     * Codes that select the title and message in showSetupError; any other value gives an empty
     * title and message.
     */
    private static final int SETUP_ERROR_CONNECT = 1;
    private static final int SETUP_ERROR_PURCHASES = 2;
    private static final int SETUP_ERROR_SUBSCRIPTIONS = 3;

    /**
     * Host set in onCreate and used as the dialog context, for posting to the UI thread, for
     * config and package reads, and for sending LogEvent calls.
     */
    private JNexusInterface engine;
    /**
     * Parsed iap.xml asset, queried by XPath to map between game ids and store SKUs in both
     * directions.
     */
    XmlReader xmlConfig;
    private BillingHelper billingHelper;
    /**
     * Last successful inventory result; it is replaced on each successful query, and
     * non-consumable purchases are added to it.
     */
    private Inventory inventory;
    /**
     * SKU details from the last successful inventory query, searched by findSkuDetails for prices
     * and titles; null until the first successful query.
     */
    private List<SkuDetails> skuDetails;
    /**
     * Parsed lazily on the first isConsumable call and reused after that.
     */
    XmlReader itemTypesXml;
    
    /**
     * Set when IAP_PurchaseItem starts a flow; cleared once onPurchaseFinished has handled the
     * outcome, or when launching throws.
     */
    boolean purchasePending = false;
    /**
     * Set once billing setup succeeds; requests that check isInitialized return NO until then.
     */
    boolean initialized = false;
    /**
     * Game id of the most recent purchase request, used when a result cannot be mapped back to a
     * game id.
     */
    String pendingItemId = "";
    
    /**
     * Local acceptance check run before a purchase counts as successful: it only logs the receipt
     * and accepts. The remote check runs afterwards in verifyPurchase.
     */
    boolean acceptPurchase(Purchase purchase)
    {
    	purchase.logReceipt();
    	return true;
    }
    
    /**
     * Case used for ids returned by getNexusId, set by getGoogleId from the first character of the
     * last id it converted; converting "Coins" makes later reverse lookups return upper case, e.g.
     * "COINS".
     */
    boolean useUpperCaseIds = true;
    
    private enum ProductType { MANAGED, UNMANAGED, SUBSCRIPTION };
    
    
    private String logTag = "IAP3";
    /**
     * Returned by getPrice instead of a price when the SKU or its details are unknown.
     */
    private final String checkPriceText = "Check price";

    private void logDebug(String message)
    {
    	JNexusInterface.logDebug("IAP3: " + message);
    }
    
	void logError(String message) {
        Log.e(logTag, "**** Error: " + message);
	}
    
	/**
	 * Posts the dialog to the UI thread so it can be called from billing callbacks or worker
	 * threads; the OK button only dismisses it.
	 */
	void showAlert(final String message)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// show a dialog
				AlertDialog.Builder bld = new AlertDialog.Builder(engine);
		        bld.setMessage(message);
		        bld.setNeutralButton("OK", null);
		        Log.d(logTag, "Showing alert dialog: " + message);
		        bld.create().show();
			}
		};
		engine.runOnUiThread(runnable);
	}
    
    
    // Callback for when a purchase is finished
    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase)
    {
        Log.d(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

        // Handles the response the code logs as item already owned: the engine is told the item is
        // owned and is given its current price, and this is not reported as a new purchase. The
        // price is sent as ISO-8859-15 bytes, and an empty array is passed if encoding fails.
        if (result.getResponse() == 7)
        {
            logError("Item already owned: " + result);
            showAlert("Item already owned, attempting to restore purchase.");
            engine.CallExtension(null, "LogEvent", "IAP," + pendingItemId + ",ItemAlreadyOwned");		        
            String price = getPrice(purchase.getSku());
	  		byte[] priceBytes = new byte[0];
	  		try
	  		{
	  			priceBytes = price.getBytes("ISO-8859-15");
	  		}
	  		catch(Exception e)
	  		{
	  			logDebug("Error in Price: " + pendingItemId + " " + price);
	  		}
            NativeFunctions.iap_updateitemstatus(pendingItemId,  true, priceBytes);
            purchasePending = false;
        } else if (purchase == null)
        {
            logError("Error purchasing: " + result);
            purchasePending = false;
            NativeFunctions.iap_usercancel(pendingItemId);
        } else
        {
        	// Maps the returned SKU back to a game id, falling back to the requested id if the
        	// mapping comes back empty.
        	String nexusID = getNexusId(purchase.getSku());
        	if (nexusID == null || nexusID.isEmpty())
        	{
        		nexusID = pendingItemId;
        	}
        	
	    	    // Response 1 is the case logged as a user cancel; the engine hears of it as a
	    	    // cancel, not as a failed purchase.
	    	    if (result.getResponse() == 1) 
	    	    {
	            logError("User cancelled: " + result);
	            purchasePending = false;
	            engine.CallExtension(null, "LogEvent", "IAP," + nexusID + ",UserAbortedPurchase");
	            NativeFunctions.iap_usercancel(nexusID);
            } else if (result.isFailure()) 
            {
                logError("Error purchasing: " + result);
                purchasePending = false;
                NativeFunctions.iap_purchaseitem(nexusID,  false);
                // After a failed purchase, the last requested SKUs are queried again so the
                // engine's ownership and price state is refreshed through
                // onQueryInventoryFinished.
                try
                {
                	billingHelper.queryInventoryAsync(true, pendingSkus, this);
                }
                catch(Exception e)
                {
                	logDebug(e.getMessage());
                }
            } else if (!acceptPurchase(purchase))
            {
                logError("Error purchasing. Authenticity verification failed.");
                purchasePending = false;
                NativeFunctions.iap_purchaseitem(nexusID, false);
            } else // successful purchase
            {
		    // Consumable items are consumed before success is reported. The engine hears of the
		    // purchase only in the consume callback, and purchasePending stays set until then; the
		    // callback does not inspect the consume result.
		    if (isConsumable(nexusID)) // consume the purchase
		    {
			logDebug(nexusID + " is consumable, consuming...");
			billingHelper.consumeAsync(purchase, new BillingHelper.ConsumeFinishedListener()
			{
                    @Override
                    public void onConsumeFinished(Purchase consumed, BillingResult result)
                    {
                        Log.d(logTag, "Purchase successful, item consumed.");
                        Runnable runnable = new Runnable()
						{
							@Override
							public void run()
							{
								verifyPurchase(purchase);
							}
						};
			        // Verification makes a blocking HTTP request, so it runs on its own thread and
			        // the engine is notified without waiting for it.
			        new Thread(runnable).start();		        
                        // The id here is mapped from the consumed purchase's SKU rather than taken
                        // from nexusID.
                        engine.CallExtension(null, "LogEvent", "IAP," + getNexusId(consumed.getSku()) + ",Purchased");		        
                        NativeFunctions.iap_purchaseitem(getNexusId(consumed.getSku()),  true);
                        purchasePending = false;
                    }
                });
			} else
			{
				logDebug(nexusID + " is not consumable");
				Log.d(logTag, "Purchase successful.");
				// mark the item as purchased.
		        Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						verifyPurchase(purchase);
					}
				};
	        new Thread(runnable).start();
		        engine.CallExtension(null, "LogEvent", "IAP," + nexusID + ",Purchased");
                NativeFunctions.iap_purchaseitem(nexusID,  true);
                // Non-consumables are kept in the cached inventory so they remain recorded as
                // owned.
                inventory.addPurchase(purchase);
                purchasePending = false;
			}
            }
        }
    }

    // We're being asked to pass along the inventory data, so pass it along
    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inv)
    {
        Log.d(logTag, "Query inventory finished.");
        // On failure or a null inventory, the cached inventory and SKU details keep their previous
        // values.
        if (result.isFailure()) 
        {
            logError("Failed to query inventory: " + result);
        } else if(inv == null)
        {
            logError("Failed to query inventory, inventory is null.");
        } else
        {
            // Replaces both caches; getPrice and findSkuDetails read the new details list from
            // here on.
            inventory = inv;
            skuDetails = inv.getSkuDetailsList();
            logDebug("Query inventory was successful.");
            for (SkuDetails i : skuDetails)
    		{
            	logDebug(i.getSku());
    		}
            // Every SKU that has details gets an ownership flag and a price sent to the engine.
            // Owned consumables are consumed first, reported from the consume callback, and then
            // removed from the cached inventory.
            for (SkuDetails i : inventory.getSkuDetailsList())
    		{
				String googleId = i.getSku();
				final String nexusId = getNexusId(googleId);
                final Purchase purchase = inv.getPurchase(googleId);
                if (isConsumable(nexusId) && purchase != null)
                {                	
                	logDebug("found consumable, consuming it..");    
					billingHelper.consumeAsync(purchase, new BillingHelper.ConsumeFinishedListener()
				    {
                        @Override
                        public void onConsumeFinished(Purchase dpurchase, BillingResult result)
                        {
                        	logDebug(String.format("iap_updateitemstatus(%s, %s, %s)", nexusId, purchase != null?"true":"false", getPrice(googleId)));
                        	String price = getPrice(googleId);
                      	  	byte[] priceBytes = new byte[0];
                      	  	try
                      	  	{
                      	  		priceBytes = price.getBytes("ISO-8859-15");
                      	  	}
                      	  	catch(Exception e)
                      	  	{
                      	  		logDebug("Error in Price: " + nexusId + " " + price);
                      	  	}
                            // Only owned consumables reach this callback, so purchase is non-null
                            // and owned is always reported as true.
                            NativeFunctions.iap_updateitemstatus(nexusId,  purchase == null?false:true, priceBytes);
                            if (inventory.hasPurchase(googleId)) inventory.erasePurchase(googleId);
                        }
                    });                	
                } else
                {
                	logDebug(String.format("iap_updateitemstatus(%s, %s, %s)", nexusId, purchase != null?"true":"false", getPrice(googleId)));
                	String price = getPrice(googleId);
              	  	byte[] priceBytes = new byte[0];
              	  	try
              	  	{
              	  		priceBytes = price.getBytes("ISO-8859-15");
              	  	}
              	  	catch(Exception e)
              	  	{
              	  		logDebug("Error in Price: " + nexusId + " " + price);
              	  	}
                    // Unowned items and owned non-consumables end up here; owned is whether the
                    // inventory holds a purchase for the SKU.
                    NativeFunctions.iap_updateitemstatus(nexusId,  purchase != null, priceBytes);
                }
    		}
        }
    }
    
	/**
	 * Reads the license key from the game config, loads iap.xml and starts billing setup, which
	 * completes asynchronously in onSetupFinished. An exception from startSetup is only logged, so
	 * initialized stays false and guarded requests return NO.
	 */
	@Override
	public void onCreate(JNexusInterface engine) 
	{
		this.engine = engine;
		String base64EncodedPublicKey = engine.readConfigString("game.licensekey");
    	xmlConfig = new XmlReader(engine);
    	xmlConfig.parseAssetFile("iap.xml");
    	billingHelper = new BillingHelper(engine, base64EncodedPublicKey);
        billingHelper.enableDebugLogging(JNexusInterface.debugMode);
        
        try
        {
        	billingHelper.startSetup(this);
        }
        catch(Exception e)
        {
        	logDebug(e.getMessage());
        }
	}

	@Override
	public void onStart(JNexusInterface engine) 
	{
		//nothing
	}

	@Override
	public void onResume(JNexusInterface engine) 
	{
		//nothing
	}

	@Override
	public void onPause(JNexusInterface engine) 
	{
		//nothing
	}

	@Override
	public void onStop(JNexusInterface engine) 
	{
		//nothing	
	}

	/**
	 * Releases the billing helper and clears the reference; later calls that use billingHelper
	 * need onCreate to have run again.
	 */
	@Override
	public void onDestroy(JNexusInterface engine) 
	{
        Log.d(logTag, "Destroying helper.");
        if (billingHelper != null) 
            billingHelper.dispose();
        billingHelper = null;
	}
	
    boolean isInitialized ()
    {
    	if (!initialized) 
    	{
    		logDebug("IAP not yet initialized. Cancelling request");
    		return false;
    	}
    	return true;
    }
    
    /**
     * Dispatches engine requests by agent name and returns YES, NO or NOTPROCESSED; names it does
     * not recognise return NOTPROCESSED.
     */
    @Override
    public String CallExtension(Object sender, String agentName, String data)
    {
        // data holds "requestCode,resultCode" and sender is the result Intent; for example
        // "101010,-1" gives requestCode 101010 and resultCode -1. Malformed data, a sender that is
        // not an Intent, or a result the helper does not claim all return NOTPROCESSED, and a
        // handled result also reaches the final NOTPROCESSED return.
        if(agentName.compareTo("onActivityResult") == 0)
        {
        	try
        	{
	            String[] splitStr = data.split(",");
	            int requestCode = Integer.parseInt(splitStr[0]);
	            int resultCode = Integer.parseInt(splitStr[1]);
	            if(!billingHelper.handleActivityResult(requestCode, resultCode, (Intent)sender)) 
	                     {
	            	return "NOTPROCESSED";
                }
        	}
        	catch(Exception e)
        	{
                return "NOTPROCESSED";
        	}
		}
		else if(agentName.compareTo("IAP_RequestItemData") == 0)
        {		
        	JNexusInterface.logDebug("GoogleIAP Manager: " + agentName + "(" + data + ")");
            // data is a comma-separated list of game ids. Each one is converted to a SKU and they
            // replace pendingSkus, which the failed-purchase and restore queries also reuse.
            String[] ids = data.split(",");
            if (!isInitialized()) return "NO";
            for (int i = 0; i < ids.length; i++ )
            {
            	ids[i] = getGoogleId(ids[i]);
            }
            pendingSkus.clear();
            pendingSkus.addAll(Arrays.asList(ids));
            // The query starts on the UI thread; YES only means it was queued, and results arrive
            // in onQueryInventoryFinished.
            Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
                    billingHelper.queryInventoryAsync(true, pendingSkus, GoogleIAPManagerV3.this);
				}
			};
			engine.runOnUiThread(runnable);
            return "YES";
        }
        else if(agentName.compareTo("IAP_IsAvailable") == 0)
        {
        	JNexusInterface.logDebug("GoogleIAP Manager: " + agentName + "(" + data + ")");
            return initialized?"YES":"NO";	
        }
        else if(agentName.compareTo("IAP_IsOffersSupported") == 0)
        {
        	JNexusInterface.logDebug("GoogleIAP Manager: " + agentName + "(" + data + ")");
        	return "NO";
        }        
        else if(agentName.compareTo("IAP_OpenOffers") == 0)
        {
        	JNexusInterface.logDebug("GoogleIAP Manager: " + agentName + "(" + data + ")");
        	return "NO";
        }
        else if(agentName.compareTo("IAP_RestorePurchases") == 0)
        {
        	// Queries the SKUs from the last IAP_RequestItemData call again, so owned items are
        	// reported through onQueryInventoryFinished; it returns YES without checking
        	// initialization.
        	JNexusInterface.logDebug("GoogleIAP Manager: " + agentName + "(" + data + ")");
        	try
        	{
	            Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
			            billingHelper.queryInventoryAsync(true, pendingSkus, GoogleIAPManagerV3.this);
					}
				};
				engine.runOnUiThread(runnable);
        	}
        	catch(Exception e)
        	{
        		logDebug("IAP_RestorePurchases at error " + e.getMessage());
        	}
			return "YES";
        }
        else if(agentName.compareTo("IAP_PurchaseItem") == 0)
        {
        	JNexusInterface.logDebug("GoogleIAP Manager: " + agentName + "(" + data + ")");
            if (!isInitialized()) return "NO";
            // Allows only one purchase flow at a time; a second request while one is pending
            // returns NO.
            if (purchasePending) 
	        {
                logDebug("Purchase still pending");
			    return "NO";
            }
            // The pending flag and id are set before launching, so the result callback can fall
            // back to pendingItemId.
            engine.CallExtension(null, "LogEvent", "IAP," + data + ",Initiated");        	
            purchasePending = true;
            pendingItemId = data;
            logDebug(billingHelper + ".launchPurchaseFlow(" + engine + ", "
            		+ data + ", inapp, 101010, " + this + ", )");
	        try
	        {
		        final String googleId = getGoogleId(data);
                Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
			            billingHelper.launchPurchaseFlow(engine, googleId, "inapp", 101010, GoogleIAPManagerV3.this, "");				
					}
				};
				// This try block only covers the id lookup and posting the runnable; exceptions
				// thrown inside the runnable happen later on the UI thread and are not caught
				// here.
				engine.runOnUiThread(runnable);
	        }
	        catch(Exception e)
	        {
	        	//flag purchase as false and log the error
	    		purchasePending = false;
	    		NativeFunctions.iap_usercancel(pendingItemId);
	    		logDebug("IAP_PurchaseItem at error " + e.getMessage());
	        }
         return "YES";
        }
        return "NOTPROCESSED";
    }
    
    
    /**
     * Notifies the engine only on the first successful setup; a failed setup is logged and leaves
     * initialized unchanged.
     */
    @Override
    public void onSetupFinished(BillingResult result) 
    {
        logDebug("Setup finished.");

        if (!result.isSuccess()) 
        {
            logError("Problem setting up in-app billing: " + result);
        } else
        {
        	if (!initialized)
        	{
        		NativeFunctions.iap_setinitialized();
        	}
        	initialized = true;
        }
   }
    
    /**
     * Shows a dialog for one of the SETUP_ERROR codes. The dialog is built and shown directly, so
     * this must be called on the UI thread.
     */
    protected void showSetupError( int errorCode)
    {
        String title, message;
        switch (errorCode) 
        {
        case SETUP_ERROR_CONNECT:
        	title = "Can't connect to Play Store";
        	message = "This app cannot connect to Play Store.\nYour version of Play Store may be out of date.\nYou can continue to use this app but you\nwon't be able to make purchases.";
	        break; 
	        case SETUP_ERROR_PURCHASES:
	        	title = "Can't make purchases";
	        	message = "The Play Store billing\nservice is not available at this time.  You can continue to use this app but you\nwon't be able to make purchases.";
	        	break;
	        case SETUP_ERROR_SUBSCRIPTIONS:
	        	title = "Can't purchase subscriptions";
	        	message = "The Play Store billing\nservice on this device does not support subscriptions at this time.";
	        	break;
	        default:
	        	title = "";
	        	message = "";
	        	break;
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(engine);
        bld.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface arg0, int arg1)
	        {
				//do nothing
            }
        });

        bld.setTitle(title);
        bld.setMessage(message);
        bld.create().show();
    }
    
    /**
     * Finds the iap.xml node whose id equals the game id and takes its google_iap attribute, or
     * keeps the game id if the attribute is missing or empty; the result is always lower-cased.
     * For "Coins" with no mapping, it returns "coins" and sets useUpperCaseIds to true. An empty
     * id makes codePointAt throw.
     */
    String getGoogleId(String nexusId)
    {
    	logDebug("GetGoogleID(" + nexusId + ")");
    	if (Character.isUpperCase(nexusId.codePointAt(0))) 
    	{
    		useUpperCaseIds = true;
    	}
    	else
    	{
    		useUpperCaseIds = false;
    	}
    	logDebug("Character.isUpperCase(" + nexusId.codePointAt(0) + ") = " + Character.isUpperCase(nexusId.codePointAt(0)));
    	String result = xmlConfig.queryString("/root/array[@id='ITEMS']/node[@id='" + nexusId + "']/@google_iap");
    	String googleID = nexusId;
    	if (result != null && !result.isEmpty())
    	{
    		googleID = result;
    	}
    	logDebug("returning " + googleID.toLowerCase());
    	return googleID.toLowerCase();
    }
    
    /**
     * Reverse lookup: finds the node whose google_iap equals the SKU and takes its id, or keeps
     * the SKU, and then applies the case from useUpperCaseIds. For example, SKU "coins" with no
     * mapping, after "Coins" was converted, returns "COINS".
     */
    String getNexusId(String googleId)
    {
    	logDebug("GetNexusID(" + googleId + ")");
    	String result = xmlConfig.queryString("/root/array[@id='ITEMS']/node[@google_iap='" + googleId + "']/@id");
    	String nexusId = googleId;
    	if (result != null && !result.isEmpty())
    	{
    		nexusId = result;
    	}
    	logDebug("returning " + nexusId);
    	String returnId;
    	if(useUpperCaseIds)
    	{
    		returnId = nexusId.toUpperCase();
    	}
    	else
    	{
        	returnId = nexusId.toLowerCase();
    	}
    	logDebug("returning " + returnId);
    	return returnId;
    }

    /**
     * Builds a display price by keeping only digits, commas and periods from the store price and
     * appending the SKU's price text. For example, "$4.99" becomes "4.99" followed by a space and
     * the price text. A null SKU, or one without details, returns checkPriceText.
     */
    String getPrice(String googleId)
    {

		if (googleId == null) 
		{
			logDebug("GetPrice returns null, no google_id");
			return checkPriceText;
		}

    	SkuDetails details = findSkuDetails(googleId);
        if (details != null) 
        {
            String price = details.getPrice();
            logDebug("Starting price is " + price);
            int start = 0;
            logDebug("Starting index " + start);
            String validChars = "0123456789,.";
            StringBuilder priceWithoutCurrency = new StringBuilder();
            for (int i = start; i < price.length(); i++) 
            {
            	char currentChar = price.charAt(i);
            	logDebug("Current char is " + currentChar);
				if (validChars.indexOf(currentChar) >= 0)
				{
					priceWithoutCurrency.append(currentChar);
				}
            }
            price = priceWithoutCurrency.toString();
            price += " " + details.getPriceText();
            logDebug("Returning price " + price);
            return price;
        }
		return checkPriceText;
    }
    
    /**
     * Reads the type attribute for the game id from in-app-purchases.xml in the game pak, which is
     * parsed once and cached; only the exact value CONSUMABLE counts.
     */
    boolean isConsumable(String itemId)
    {
    	if (itemTypesXml == null)
    	{
    		itemTypesXml = new XmlReader(engine);
    		itemTypesXml.parsePakFile("in-app-purchases/in-app-purchases.xml");
    	}
    	String type = itemTypesXml.queryFirstNodeValue("/root/array[@id='ITEMS']/node[@id='" + itemId + "']/@type");
		if ("CONSUMABLE".compareTo(type) == 0)
    	{	
    		return true;
    	}
    	return false;
    }
    
    /**
     * Linear search for an exact SKU match over the details from the last inventory query; returns
     * null when nothing matches.
     */
    SkuDetails findSkuDetails(String sku)
    {
        Iterator<SkuDetails> it = skuDetails.iterator();
        SkuDetails details;
        while (it.hasNext())
        {
            details = it.next();
            if (details.getSku().compareTo(sku) == 0) return details;
        }
        return null;
    }

    /**
     * Sends the package name, SKU and purchase token to a remote verification service by HTTP GET
     * and logs IAP_VERIFY events with the outcome. It returns true only when the reply parses and
     * has no error_status, and in that case notifyApsalar runs first. It is run on worker threads
     * because the request blocks.
     */
    boolean verifyPurchase(Purchase purchase)
    {
        boolean result = false;
        if(purchase != null)
        {
        	boolean success = true;
        	String errorString = "";
            logDebug("VerifyAndLog(" + purchase + ")");
            String packagename = engine.getPackageName();
            String item_id = purchase.getSku();
            String purchase_token = purchase.getToken();
            String url_string = String.format("http://purchase-verify.example/?packageName=%s&productId=%s&purchaseToken=%s", packagename, item_id, purchase_token);
	        logDebug(" url_string = " + url_string);
	        String rString = null;
	        try
	        {
				HttpClient client = new DefaultHttpClient();
		        HttpGet request = new HttpGet(url_string);
		        HttpResponse response = client.execute(request);
		        HttpEntity entity = response.getEntity();
		        if(entity != null)
		        {
		        	rString = EntityUtils.toString(entity);
		        	logDebug(" rString = " + rString);
		        }
			} catch (Exception e1)
			{
				try
				{
					e1.printStackTrace();
					success = false;
					errorString = e1.getMessage();
				}
				catch(Exception e2)
				{
                    logDebug("Exception1 " + e2.getMessage());
                    success = false;
                    errorString = e2.getMessage();
				}
			}

            if(rString != null)
            {
                try {
                    logDebug("VerifyAndLog " + rString);
                    // The reply is parsed as a brace-wrapped list of key:value pairs split on
                    // commas and colons, not as JSON. For example, "{u'purchaseState': 0,
                    // u'purchaseTime': u'123'}" gives the keys "u'purchaseState'" and
                    // "u'purchaseTime'" with the values "0" and "u'123'". A pair without a colon
                    // throws and is logged as an exception event.
                    if (rString.startsWith("{") && rString.endsWith("}")) {
//                          remove leading and trailing brackets
                        rString = rString.substring(1);
                        rString = rString.substring(0, rString.length() - 1);

//                          split the received string into key value pairs
                        String[] kvps = rString.split(",");

//                          split the kvps into a dictionary
                        HashMap<String, String> kv = new HashMap<String, String>();
                        for (String kvp : kvps) {
                            String[] items = kvp.split(":");
                            kv.put(items[0].trim(), items[1].trim());
                        }

                        // An error_status key marks a rejected verification: it is logged as
                        // FAILED, no EXCEPTION event follows, and result stays false.
                        if (kv.containsKey("error_status")) {
                            logDebug("verifying failed, not logging");
                            logDebug("  error_status " + kv.get("error_status"));
                            logDebug("  error_type " + kv.get("error_type"));
                            logDebug("  error_reason " + kv.get("error_reason"));
                            engine.CallExtension(null, "LogEvent", "IAP_VERIFY," + item_id + ",FAILED" + ",error_status," + kv.get("error_status") + ",error_type," + kv.get("error_type") + ",error_reason," + kv.get("error_reason"));

                        } else {
                            // The consumption and purchase-state flags are only logged and do not
                            // affect the result; each is true only for the value "1", and
                            // purchase_state defaults to true when its key is absent.
                            boolean consumption_state = false;
                            if (kv.containsKey("u'consumptionState'"))
                            {
                                consumption_state = kv.get("u'consumptionState'").compareTo("1") == 0;
                            }

                            boolean purchase_state = true;
                            if (kv.containsKey("u'purchaseState'")) {
                                purchase_state = kv.get("u'purchaseState'").compareTo("1") == 0;
                            }

                            String kindStr = kv.containsKey("u'kind'") ? kv.get("u'kind'") : "";

                            String purchaseTimeStr = kv.containsKey("u'purchaseTime'") ? kv.get("u'purchaseTime'") : "";

                            // Strips u' and ' so that "u'123'" becomes "123"; a missing or
                            // non-numeric time throws, and the whole verification is then reported
                            // as an exception.
                            purchaseTimeStr = purchaseTimeStr.replace("u'", "");
                            purchaseTimeStr = purchaseTimeStr.replace("'", "");

                            long pur_time = Long.parseLong(purchaseTimeStr);

                            logDebug("Verification successful");
                            logDebug("  consumption " + (consumption_state ? "true" : "false"));
                            logDebug("  purchaseState " + (purchase_state ? "true" : "false"));
                            logDebug("  kind " + kindStr);
                            logDebug("  pur_time " + pur_time);

                            engine.CallExtension(null, "LogEvent", "IAP_VERIFY," + item_id + ",SUCCESS");

                            notifyApsalar(purchase);
                            result = true;
                        }
                    } else {
                        // A reply not wrapped in braces counts as an exception with an empty error
                        // message.
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                    logDebug(e.getMessage());
                    errorString = e.getMessage();
                }
            }
            else
			{
				success = false;
			}
            // Any failure of the request or the parse, apart from an error_status reply, logs
            // exactly one EXCEPTION event.
            if(!success)
            {
                engine.CallExtension(null, "LogEvent", "IAP_VERIFY," + item_id + ",EXCEPTION" +",error_message," + errorString);
            }
        }
        return result;
    }
    
    /**
     * Forwards the purchase to the engine as an INTERNAL_IAP_PURCHASED call whose data holds seven
     * comma-separated fields in the order listed below. Any exception while reading the SKU
     * details is reported as a LogEvent instead.
     */
    void notifyApsalar(Purchase purchase)
    {
    	if(purchase == null)
		{
    		logDebug("NotifyApsalar: no purchase found");
    		engine.CallExtension(null, "LogEvent","NotifyApsalar,EXCEPTION," + "no purchase found");
		}
		else
		{
	    	try
	    	{		  		

	    		SkuDetails skuDetails = findSkuDetails(purchase.getSku());
	    		if(skuDetails == null)
	    		{
	    			logDebug("error: no SkuDetails found");
	    		}

		 		//	0 productId,
		 		//	1 title,
		 		//	2 currencySymbol,
		 		//	3 priceText,
		 		//	4 quantity,
		 		//	5 localizedPrice,
		 		//	6 deviceLocalizedPrice
		 		String productId = skuDetails.getSku();
		 		String title = skuDetails.getTitle();
		 		String currencySymbol = skuDetails.getCurrencySymbol();
		 		String priceText = skuDetails.getPriceText();
		 		int quantity = 1;
		 		// priceMicros is divided by one million. For example, "990000" gives a
		 		// localizedPrice of 0.99 and a deviceLocalizedPrice of 0.99 × 0.70 = 0.693. A
		 		// value that does not fit an int throws and is logged.
		 		int priceMicros = Integer.parseInt(skuDetails.getPriceMicros());
		 		float localizedPrice = priceMicros / (float)1000000;
		 		float deviceLocalizedPrice = localizedPrice * (float)0.70;

        		engine.CallExtension(this, "INTERNAL_IAP_PURCHASED", 
        				productId + "," +
        	        	title + "," +
        	        	currencySymbol +	"," +
        	        	priceText + "," +
        	        	quantity + "," +
        	        	localizedPrice + "," +
        	        	deviceLocalizedPrice);
        		}        	
            	catch(Exception e)
        		{
            		logDebug("Error:" + e.getMessage());
        			engine.CallExtension(null, "LogEvent", "NotifyApsalar,EXCEPTION," + e.getMessage());
        		}
    	}
    }

	private final String purchasedEventName = "INTERNAL_IAP_PURCHASED";
	/**
	 * SKUs from the last IAP_RequestItemData call; the list object is never replaced, only its
	 * contents.
	 */
	private final ArrayList<String> pendingSkus = new ArrayList<String>();
}
