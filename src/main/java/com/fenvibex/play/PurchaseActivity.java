/*
 * Shows the coin shop screen, sells coin packs through Google Play in-app billing, and redeems
 * promo codes. onCreate picks one of two layouts from the player's UserType, then starts the
 * billing helper. Once setup succeeds, the helper enables the buy buttons and consumes any coin
 * pack still owned. Each buy button launches a purchase flow whose result, passed on by
 * onActivityResult, is consumed before anything is granted. The consume callback then reports the
 * purchase to the server, adds coins to the shared player object, sets UserType to 1 in memory and
 * in the local database, and switches to the paid layout; promo-code replies upgrade the player
 * the same way, and onDestroy disposes the billing helper.
 */
package com.fenvibex.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvibex.base.BaseActivity;
import com.fenvibex.billing.IabHelper;
import com.fenvibex.billing.IabResult;
import com.fenvibex.billing.Inventory;
import com.fenvibex.billing.Purchase;
import com.fenvibex.packets.IQ;
import com.fenvibex.packets.Query;
import com.fenvibex.packets.XmlUtil;
import com.fenvibex.singleton.AppManagerSingleton;
import com.fenvibex.util.SQLHandler;

import org.w3c.dom.Element;

/**
 * Keeps both the free-tier and the paid-tier views in fields, so the consume and promo callbacks
 * can flip the layout without re-creating the activity.
 */
public class PurchaseActivity extends BaseActivity {
    Context mContext;
    IabHelper mHelper;
    SQLHandler mDbHelper;
    /**
     * Gate for all five buy buttons. It is false until the billing setup callback reports success,
     * so taps made before then, or after a failed setup, show the suspended alert instead of
     * launching a flow.
     */
    Boolean purchaseEnabled;

    TextView lblCoinsCount, lblGamesPlayedCount, lblGamesPlayed;
    RelativeLayout pnlGetCoinsMsg;
    LinearLayout pnlMsg, pnlFirstTimeBonusMsg;
    LinearLayout pnlFirstBuy1, pnlFirstBuy2, pnlFirstBuy3, pnlFirstBuy4, pnlFirstBuy5;
    TextView lblOffer1, lblOffer2, lblOffer3, lblOffer4, lblOffer5;
    Button btnPromoCode;

    /**
     * Holds the flag intent extra. Any non-null value changes the onCreate alerts and makes both
     * Back and the back key return to StartActivity instead of only finishing.
     */
    String cameFromAnnouncementFlag;

    /**
     * Each pack has a plain SKU and a bonus SKU. The buy buttons choose the bonus SKU while
     * UserType is 0 and the plain one once it is 1. The consume callback maps either SKU to a
     * server product id and a coin amount.
     */
    static final String SKU_COINS_15 = "fenvibex15";
    static final String SKU_COINS_15_PLUS_BONUS = "fenvibex15bon";
    static final String SKU_COINS_35 = "fenvibex35";
    static final String SKU_COINS_35_PLUS_BONUS = "fenvibex35bon";
    static final String SKU_COINS_60 = "fenvibex60";
    static final String SKU_COINS_60_PLUS_BONUS = "fenvibex60bon";
    static final String SKU_COINS_90 = "fenvibex90";
    static final String SKU_COINS_90_PLUS_BONUS = "fenvibex90bon";
    static final String SKU_COINS_125 = "fenvibex125";
    static final String SKU_COINS_125_PLUS_BONUS = "fenvibex125bon";

    /**
     * Request code handed to launchPurchaseFlow; the helper matches it when onActivityResult
     * forwards the purchase result.
     */
    static final int RC_REQUEST = 10001;

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Walks the SKUs in a fixed order and consumes only the first one the inventory owns, so
        // at most one leftover pack is credited per query; after a failed query nothing is
        // consumed. Consuming goes through the same listener as a fresh purchase, so a leftover
        // pack gets the same server report and coin grant.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          
        	if (result.isFailure()) {
            } else {
            	if(inventory.hasPurchase(SKU_COINS_15)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_15), mConsumeFinishedListener);
            	}
            	else if(inventory.hasPurchase(SKU_COINS_15_PLUS_BONUS)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_15_PLUS_BONUS), mConsumeFinishedListener);
            	}
            	else if(inventory.hasPurchase(SKU_COINS_35)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_35), mConsumeFinishedListener);
            	}
            	else if(inventory.hasPurchase(SKU_COINS_35_PLUS_BONUS)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_35_PLUS_BONUS), mConsumeFinishedListener);
            	}
            	else if(inventory.hasPurchase(SKU_COINS_60)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_60), mConsumeFinishedListener);
            	}
            	else if(inventory.hasPurchase(SKU_COINS_60_PLUS_BONUS)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_60_PLUS_BONUS), mConsumeFinishedListener);
            	}
            	else if(inventory.hasPurchase(SKU_COINS_90)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_90), mConsumeFinishedListener);
            	}
            	else if(inventory.hasPurchase(SKU_COINS_90_PLUS_BONUS)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_90_PLUS_BONUS), mConsumeFinishedListener);
            	}
            	else if(inventory.hasPurchase(SKU_COINS_125)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_125), mConsumeFinishedListener);
            	}
            	else if(inventory.hasPurchase(SKU_COINS_125_PLUS_BONUS)) {
            		mHelper.consumeAsync(inventory.getPurchase(SKU_COINS_125_PLUS_BONUS), mConsumeFinishedListener);
            	}
            }
        }
    };
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after the Play purchase UI returns through handleActivityResult. A failed result
        // grants nothing. A successful one is consumed first, and coins are added only in the
        // consume callback, so a purchase that is never consumed is found again by the inventory
        // query in a later onCreate.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                return;
            }
            else {
            	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };
    
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Moves to the UI thread because the work below updates views and shared player state. All
        // grant steps run only when the consume succeeded.
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = "";
                    if (result.isSuccess()) {
                        
                        String productId = purchase.getSku();
                        // Maps the Play SKU to the product id sent to the server; for example,
                        // fenvibex35bon becomes nn35bon. A SKU outside the table leaves
                        // finalProduct as it was initialised.
                        String finalProduct = "";
                        
                        if(productId.equalsIgnoreCase(SKU_COINS_15))
                        	finalProduct = "nn15";
                        if(productId.equalsIgnoreCase(SKU_COINS_15_PLUS_BONUS)) 
                        	finalProduct = "nn15bon";
                        else if(productId.equalsIgnoreCase(SKU_COINS_35)) 
                        	finalProduct = "nn35";
                        else if(productId.equalsIgnoreCase(SKU_COINS_35_PLUS_BONUS)) 
                        	finalProduct = "nn35bon";
                        else if(productId.equalsIgnoreCase(SKU_COINS_60))
                        	finalProduct = "nn60";
                        else if(productId.equalsIgnoreCase(SKU_COINS_60_PLUS_BONUS)) 
                        	finalProduct = "nn60bon";
                        else if(productId.equalsIgnoreCase(SKU_COINS_90)) 
                        	finalProduct = "nn90";
                        else if(productId.equalsIgnoreCase(SKU_COINS_90_PLUS_BONUS)) 
                        	finalProduct = "nn90bon";
                        else if(productId.equalsIgnoreCase(SKU_COINS_125)) 
                        	finalProduct = "nn125";
                        else if(productId.equalsIgnoreCase(SKU_COINS_125_PLUS_BONUS)) 
                        	finalProduct = "nn125bon";
                        
                        // Reports the purchase as a set IQ wrapping a purchase element that
                        // carries the mapped product id and the player id. It is sent before the
                        // local coin balance changes.
                        IQ iq = new IQ(null, null, "set");
                        Query query = new Query(Query.NS_SET_PURCHASE);
                        
                        String xml = "<purchase ProductId=\"".concat(finalProduct).concat("\" ");
                        xml = xml.concat("PlayerId=\"").concat(String.valueOf(appManager.player.PlayerId)).concat("\">");
                        xml = xml.concat("</purchase>");

                        query.AddInnerText(xml);
                        iq.AddInnerPacket(query);
                        
                        appManager.conn.sendNetworkPacket(iq);
                        
                    	// Credits the pack and, for bonus SKUs, 15 extra coins; for example,
                    	// fenvibex60bon adds 60 + 15 = 75 and fenvibex125bon adds 125 + 15 = 140.
                    	// The message shows the base amount and names the bonus separately.
                    	if(purchase.getSku().equals(SKU_COINS_15)) {
                    		appManager.player.NumOfCoins += 15;
                    		msg = "You bought ".concat(String.valueOf(15)).concat(" coins successfully!");
                    	}
                    	else if(purchase.getSku().equals(SKU_COINS_15_PLUS_BONUS)) {
                    		appManager.player.NumOfCoins += 30;
                    		msg = "You bought ".concat(String.valueOf(15)).concat(" coins successfully and got 15 EXTRA coins as bonus!");
                    	}
                    	else if(purchase.getSku().equals(SKU_COINS_35)) {
                    		appManager.player.NumOfCoins += 35;
                    		msg = "You bought ".concat(String.valueOf(35)).concat(" coins successfully!");
                    	}
                    	else if(purchase.getSku().equals(SKU_COINS_35_PLUS_BONUS)) {
                    		appManager.player.NumOfCoins += 50;
                    		msg = "You bought ".concat(String.valueOf(35)).concat(" coins successfully and got 15 EXTRA coins as bonus!");
                    	}
                    	else if(purchase.getSku().equals(SKU_COINS_60)) {
                    		appManager.player.NumOfCoins += 60;
                    		msg = "You bought ".concat(String.valueOf(60)).concat(" coins successfully!");
                    	}
                    	else if(purchase.getSku().equals(SKU_COINS_60_PLUS_BONUS)) {
                    		appManager.player.NumOfCoins += 75;
                    		msg = "You bought ".concat(String.valueOf(60)).concat(" coins successfully and got 15 EXTRA coins as bonus!");
                    	}
                    	else if(purchase.getSku().equals(SKU_COINS_90)) {
                    		appManager.player.NumOfCoins += 90;
                    		msg = "You bought ".concat(String.valueOf(90)).concat(" coins successfully!");
                    	}
                    	else if(purchase.getSku().equals(SKU_COINS_90_PLUS_BONUS)) {
                    		appManager.player.NumOfCoins += 105;
                    		msg = "You bought ".concat(String.valueOf(90)).concat(" coins successfully and got 15 EXTRA coins as bonus!");
                    	}
                    	else if(purchase.getSku().equals(SKU_COINS_125)) {
                    		appManager.player.NumOfCoins += 125;
                    		msg = "You bought ".concat(String.valueOf(125)).concat(" coins successfully!");
                    	}
                    	else if(purchase.getSku().equals(SKU_COINS_125_PLUS_BONUS)) {
                    		appManager.player.NumOfCoins += 140;
                    		msg = "You bought ".concat(String.valueOf(125)).concat(" coins successfully and got 15 EXTRA coins as bonus!");
                    	}
                    	
                    	appManager.showDialogAlert("Purchase completed", msg);
                    	
                    	if(appManager.playSound == 1) {
                    		appManager.playSound(appManager.soundId_RoundBegin, mContext);
                    	}
                    	
                    	// Any successful purchase upgrades the player to UserType 1 both in memory
                    	// and in the local database. Later visits then open in the paid layout,
                    	// and the buy buttons switch to plain SKUs.
                    	appManager.player.UserType = 1;
                    	mDbHelper.updatePlayerType(1);

                    	// Refreshes the balance and swaps to the paid layout. Free-tier notices
                    	// and first-buy panels are hidden and the offer labels are shown, matching
                    	// the UserType 1 branch of onCreate.
                    	lblCoinsCount.setText(String.valueOf(appManager.player.NumOfCoins));

                    	pnlGetCoinsMsg.setVisibility(View.GONE);
                    	lblGamesPlayedCount.setVisibility(View.GONE);
                    	lblGamesPlayed.setVisibility(View.GONE);
                    	pnlMsg.setVisibility(View.GONE);
                    	pnlFirstTimeBonusMsg.setVisibility(View.GONE);
                    	
                    	lblOffer1.setVisibility(View.VISIBLE);
                    	lblOffer2.setVisibility(View.VISIBLE);
                    	lblOffer3.setVisibility(View.VISIBLE);
                    	lblOffer4.setVisibility(View.VISIBLE);
                    	lblOffer5.setVisibility(View.VISIBLE);
                    	
                    	pnlFirstBuy1.setVisibility(View.GONE);
                    	pnlFirstBuy2.setVisibility(View.GONE);
                    	pnlFirstBuy3.setVisibility(View.GONE);
                    	pnlFirstBuy4.setVisibility(View.GONE);
                    	pnlFirstBuy5.setVisibility(View.GONE);
                    }
                    else {
                        // On a failed consume, no coins are granted and no server report is sent,
                        // so the player state stays unchanged.
                        appManager.showDialogAlert("Error consuming", msg);
                    }
                }
            });
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_purchase);
        
        // Registers this activity as the shared app manager's active activity and delegate,
        // replacing whichever screen held those slots before.
        appManager = AppManagerSingleton.getAppManager();
        appManager.activeActivity = null;
        appManager.appManagerDelegate = null;

        appManager.appManagerDelegate = this;
        appManager.activeActivity = this;
        
        mContext = this;
        
        // Local database helper, used here only to persist UserType after an upgrade.
        mDbHelper = new SQLHandler(this);
        
        // Sounds play only while the shared playSound setting is 1; every handler below checks it
        // the same way.
        if(appManager.playSound == 1) {
    		playSound(appManager.soundId_NewScreen, this);
    	}
        
        pnlMsg = (LinearLayout) findViewById(R.id.pnlMsg);
        pnlFirstTimeBonusMsg = (LinearLayout) findViewById(R.id.pnlFirstTimeBonus);
        btnPromoCode = (Button) findViewById(R.id.btnPromoCode);

        pnlFirstBuy1 = (LinearLayout) findViewById(R.id.pnlFirstTime1);
        pnlFirstBuy2 = (LinearLayout) findViewById(R.id.pnlFirstTime2);
        pnlFirstBuy3 = (LinearLayout) findViewById(R.id.pnlFirstTime3);
        pnlFirstBuy4 = (LinearLayout) findViewById(R.id.pnlFirstTime4);
        pnlFirstBuy5 = (LinearLayout) findViewById(R.id.pnlFirstTime5);
        
        lblOffer1 =  (TextView) findViewById(R.id.lblOffer1); 
        lblOffer2 =  (TextView) findViewById(R.id.lblOffer2); 
        lblOffer3 =  (TextView) findViewById(R.id.lblOffer3); 
        lblOffer4 =  (TextView) findViewById(R.id.lblOffer4); 
        lblOffer5 =  (TextView) findViewById(R.id.lblOffer5); 
        
        Intent iIntent = getIntent();
        // Null when the screen was opened without the flag extra.
        cameFromAnnouncementFlag = iIntent.getStringExtra("flag");
        
        // Free players arriving with the flag get a warning matched to GamesLeft: 1 means one game
        // remains and 0 means the limit is used up. Other counts, and upgraded players, get no
        // alert.
        if(cameFromAnnouncementFlag != null && appManager.player.UserType == 0 && appManager.player.GamesLeft == 1) {
        	appManager.showDialogAlert("Get coins", "You've been redirected here because you have only 1 game left to play. To permanently " +
        			"remove all restrictions, please purchase any packet of coins here. (Coins are very useful for getting EXTRA " +
        			"TIME to enter answers \u2013 just when you need it most!)");
        }
        else if(cameFromAnnouncementFlag != null && appManager.player.UserType == 0 && appManager.player.GamesLeft == 0) {
        	appManager.showDialogAlert("Get coins", "You have used up the maximum 4 games allowed for this FenviBex installation. " +
        			"To permanently remove this restriction, please purchase any packet of coins here.");
        }

        pnlGetCoinsMsg = (RelativeLayout) findViewById(R.id.pnlGetCoinsMsg);

        lblGamesPlayed = (TextView) findViewById(R.id.lblGamesPlayed);
        
        lblCoinsCount = (TextView) findViewById(R.id.lblCoinsCount);
        lblCoinsCount.setText(String.valueOf(appManager.player.NumOfCoins));
        
        lblGamesPlayedCount = (TextView) findViewById(R.id.lblGamesCount);
        // Games played is derived as 4 minus GamesLeft; for example, GamesLeft 1 shows 3 and
        // GamesLeft 0 shows 4.
        lblGamesPlayedCount.setText(String.valueOf(4 - appManager.player.GamesLeft));
        
        // UserType 1 shows the offer labels and hides the free-tier notices and first-buy panels.
        // Any other value shows the opposite set.
        if(appManager.player.UserType == 1) {
        	pnlGetCoinsMsg.setVisibility(View.GONE);
        	lblGamesPlayedCount.setVisibility(View.GONE);
        	lblGamesPlayed.setVisibility(View.GONE);
        	pnlMsg.setVisibility(View.GONE);
        	pnlFirstTimeBonusMsg.setVisibility(View.GONE);
        	
        	lblOffer1.setVisibility(View.VISIBLE);
        	lblOffer2.setVisibility(View.VISIBLE);
        	lblOffer3.setVisibility(View.VISIBLE);
        	lblOffer4.setVisibility(View.VISIBLE);
        	lblOffer5.setVisibility(View.VISIBLE);
        	
        	pnlFirstBuy1.setVisibility(View.GONE);
        	pnlFirstBuy2.setVisibility(View.GONE);
        	pnlFirstBuy3.setVisibility(View.GONE);
        	pnlFirstBuy4.setVisibility(View.GONE);
        	pnlFirstBuy5.setVisibility(View.GONE);
        }
        else {
        	pnlGetCoinsMsg.setVisibility(View.VISIBLE);
        	lblGamesPlayedCount.setVisibility(View.VISIBLE);
        	lblGamesPlayed.setVisibility(View.VISIBLE);
        	pnlMsg.setVisibility(View.VISIBLE);
        	pnlFirstTimeBonusMsg.setVisibility(View.VISIBLE);

        	lblOffer1.setVisibility(View.GONE);
        	lblOffer2.setVisibility(View.GONE);
        	lblOffer3.setVisibility(View.GONE);
        	lblOffer4.setVisibility(View.GONE);
        	lblOffer5.setVisibility(View.GONE);
        	
        	pnlFirstBuy1.setVisibility(View.VISIBLE);
        	pnlFirstBuy2.setVisibility(View.VISIBLE);
        	pnlFirstBuy3.setVisibility(View.VISIBLE);
        	pnlFirstBuy4.setVisibility(View.VISIBLE);
        	pnlFirstBuy5.setVisibility(View.VISIBLE);
        }

        // Buying stays disabled until the asynchronous setup below succeeds.
        purchaseEnabled = false;
        
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        
        // Creates the billing helper with the app's key. startSetup finishes asynchronously, and
        // only on success does it enable purchases and query the inventory for packs left
        // unconsumed.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new 
                IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess()) {
                    purchaseEnabled = false;
                } else {
                	purchaseEnabled = true;
                	mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Lets the billing helper claim the results of its purchase flow. Anything it does not
        // handle goes to the normal activity handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With the flag set, returns to StartActivity with CLEAR_TOP, which removes activities above
     * an existing StartActivity in the task. Otherwise it only closes this screen.
     */
    public void btnBack_Click(View v){
    	if(appManager.playSound == 1) {
    		playSound(appManager.soundId_Tap, mContext);
    	}
    	
    	if(cameFromAnnouncementFlag != null) {
    	
    		Intent startIntent = new Intent(this, StartActivity.class);
        	startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(startIntent);
            finish();
    	}
    	else {
    		finish();
    	}
    }
    
    public void btnHelp_Click(View v) {
    	if(appManager.playSound == 1) {
    		playSound(appManager.soundId_Tap, mContext);
    	}
    	
    	// Opens the bundled coins help page from the app's assets.
    	appManager.showHelp("Coins Help", "file:///android_asset/help_coins.html", false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	
    	if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			handled = true;
			
			if(appManager.playSound == 1) {
	    		playSound(appManager.soundId_Tap, mContext);
	    	}
			
			if(cameFromAnnouncementFlag != null) {
	    		Intent startIntent = new Intent(this, StartActivity.class);
	        	startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(startIntent);
	            finish();
	    	}
	    	else {
	    		finish();
	    	}
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
    }
    
    /**
     * Free players (UserType 0) are sold the bonus SKU and upgraded players the plain one. The 35,
     * 60, 90 and 125 buttons repeat this pattern. Without a successful billing setup, the button
     * only shows an alert.
     */
    public void btnBuy15_Click(View v) {
    	if(appManager.playSound == 1) {
    		playSound(appManager.soundId_Tap, mContext);
    	}
    	
    	if(purchaseEnabled == true) {
    		if(appManager.player.UserType == 0) {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_15_PLUS_BONUS, RC_REQUEST,
   					   mPurchaseFinishedListener);
    		}
    		else {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_15, RC_REQUEST,
    					   mPurchaseFinishedListener);
    		}
    	}
    	else {
    		appManager.showDialogAlert("Cannot purchase", "Currently, purchase service is suspended!");
    	}
    }
    
    public void btnBuy35_Click(View v) {
    	if(appManager.playSound == 1) {
    		playSound(appManager.soundId_Tap, mContext);
    	}
    	
    	if(purchaseEnabled == true) {
    		if(appManager.player.UserType == 0) {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_35_PLUS_BONUS, RC_REQUEST,
   					   mPurchaseFinishedListener);
    		}
    		else {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_35, RC_REQUEST,
 					   mPurchaseFinishedListener);
    		}
    	}
    	else {
    		appManager.showDialogAlert("Cannot purchase", "Currently, purchase service is suspended!");
    	}
    }
    
    public void btnBuy60_Click(View v) {
    	if(appManager.playSound == 1) {
    		playSound(appManager.soundId_Tap, mContext);
    	}
    	
    	if(purchaseEnabled == true) {
    		if(appManager.player.UserType == 0) {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_60_PLUS_BONUS, RC_REQUEST,
   					   mPurchaseFinishedListener);
    		}
    		else {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_60, RC_REQUEST,
 					   mPurchaseFinishedListener);
    		}
    	}
    	else {
    		appManager.showDialogAlert("Cannot purchase", "Currently, purchase service is suspended!");
    	}
    }
    
    public void btnBuy90_Click(View v) {
    	if(appManager.playSound == 1) {
    		playSound(appManager.soundId_Tap, mContext);
    	}
    	
    	if(purchaseEnabled == true) {
    		if(appManager.player.UserType == 0) {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_90_PLUS_BONUS, RC_REQUEST,
   					   mPurchaseFinishedListener);
    		}
    		else {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_90, RC_REQUEST,
 					   mPurchaseFinishedListener);
    		}
    	}
    	else {
    		appManager.showDialogAlert("Cannot purchase", "Currently, purchase service is suspended!");
    	}
    }
    
    public void btnBuy125_Click(View v) {
    	if(appManager.playSound == 1) {
    		playSound(appManager.soundId_Tap, mContext);
    	}
    	
    	if(purchaseEnabled == true) {
    		if(appManager.player.UserType == 0) {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_125_PLUS_BONUS, RC_REQUEST,
   					   mPurchaseFinishedListener);
    		}
    		else {
    			mHelper.launchPurchaseFlow(this, SKU_COINS_125, RC_REQUEST,
 					   mPurchaseFinishedListener);
    		}
    	}
    	else {
    		appManager.showDialogAlert("Cannot purchase", "Currently, purchase service is suspended!");
    	}
    }
    
    /**
     * Opens a promo-code dialog that touching outside cannot dismiss. Go validates the field and
     * sends the code, while Cancel only closes the dialog.
     */
    public void promoCode_Click(View v) {
    	if(appManager.playSound == 1) {
    		playSound(appManager.soundId_Tap, mContext);
    	}
    	
    	final Dialog dialogPromoCode = new Dialog(mContext, R.style.CustomDialogTheme);
		
		dialogPromoCode.setContentView(R.layout.dialog_promo_code);
		dialogPromoCode.setCanceledOnTouchOutside(false);
		
		Button btnGo = (Button) dialogPromoCode.findViewById(R.id.btnPromoCodeGo);
		btnGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	
		    	EditText txtPromoCode = (EditText) dialogPromoCode.findViewById(R.id.txtPromoCode);
		    	
		    	String promoCode = txtPromoCode.getText().toString();
		    	
		    	boolean cancel = false;
		        View focusView = null;
		        
		        // An empty code marks the field with an error and focuses it, keeping the dialog
		        // open; nothing is sent.
		        if(TextUtils.isEmpty(promoCode)) {
		        	txtPromoCode.setError(getString(R.string.error_field_required));
		        	focusView = txtPromoCode;
		            cancel = true;
		        }
		        
		        if (cancel) {
		            focusView.requestFocus();
		        }
		        else {
		        
		        	IQ iq = new IQ(null, null, "set");
			        
			        Query query = new Query(Query.NS_PROMO_CODE);
			        
			        // The typed code goes through XmlUtil.EncodeXml before it is placed inside the
			        // quoted promocode attribute. The surrounding markup is fixed text.
			        String code = "<code promocode=\"";
			        code = code.concat(XmlUtil.EncodeXml(promoCode)).concat("\">");
			        code = code.concat("</code>");
			        
			        query.AddInnerText(code);
			        
			        iq.AddInnerPacket(query);
			        
			        appManager.conn.sendNetworkPacket(iq);
			        
			        // The dialog closes as soon as the request is sent; no reply is awaited here.
			        dialogPromoCode.dismiss();
		        }
    		}
    	});
		
    	Button btnCancelLogin = (Button) dialogPromoCode.findViewById(R.id.btnPromoCodeCancel);
		btnCancelLogin.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  dialogPromoCode.dismiss();
			  }
		});
		
		dialogPromoCode.show();
    }
    
    @Override
	public void OnPromoCodeResponse(final Element element) {
		runOnUiThread(new Runnable() {
			public void run() {
				
				hideActivityIndicator();
				
				// For an error element, the text Invalid gets a specific alert and any other text
				// gets a parse alert; the player is not changed.
				if(element.getNodeName().equals("error")) {
					if(element.getTextContent().equals("Invalid")) {
						appManager.showDialogAlert("Promo code error", "Promo code you entered is not valid!");
					}
					else {
						appManager.showDialogAlert("Parse error", "Malformed check request");
					}
				}
				else if(element.getNodeName().equals("success")) {
					
					// Success upgrades the player to UserType 1, adds 15 coins, and saves the type
					// to the database. It then switches to the paid layout and, unlike the
					// purchase path, also hides the promo-code button.
					appManager.player.UserType = 1;
					appManager.player.NumOfCoins += 15;
					
					mDbHelper.updatePlayerType(1);
					lblCoinsCount.setText(String.valueOf(appManager.player.NumOfCoins));
					
					pnlGetCoinsMsg.setVisibility(View.GONE);
		        	lblGamesPlayedCount.setVisibility(View.GONE);
		        	lblGamesPlayed.setVisibility(View.GONE);
		        	pnlMsg.setVisibility(View.GONE);
		        	pnlFirstTimeBonusMsg.setVisibility(View.GONE);
		        	btnPromoCode.setVisibility(View.GONE);
		        	
		        	lblOffer1.setVisibility(View.VISIBLE);
		        	lblOffer2.setVisibility(View.VISIBLE);
		        	lblOffer3.setVisibility(View.VISIBLE);
		        	lblOffer4.setVisibility(View.VISIBLE);
		        	lblOffer5.setVisibility(View.VISIBLE);
		        	
		        	pnlFirstBuy1.setVisibility(View.GONE);
		        	pnlFirstBuy2.setVisibility(View.GONE);
		        	pnlFirstBuy3.setVisibility(View.GONE);
		        	pnlFirstBuy4.setVisibility(View.GONE);
		        	pnlFirstBuy5.setVisibility(View.GONE);
		        	
		        	appManager.showDialogAlert("Success", "Promo code successfully applied. Account upgraded!");
				}
			}});
	}
    
    /**
     * The logo always returns to StartActivity with CLEAR_TOP, whatever the flag.
     */
    public void btnLogo_Click(View v){
    	if(appManager.playSound == 1) {
    		playSound(appManager.soundId_Tap, mContext);
    	}
        	
		Intent startIntent = new Intent(this, StartActivity.class);
    	startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(startIntent);
        finish();
    }
    
    @Override
    public void onDestroy() {
    	// Releases the billing helper and clears the field when the activity is destroyed.
    	super.onDestroy();
    	
    	 if (mHelper != null) mHelper.dispose();
         mHelper = null;
    }
}
