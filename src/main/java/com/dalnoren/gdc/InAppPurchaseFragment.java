/*
 * Lists subscription catalog rows with buy buttons and sends purchase requests through a
 * BillingService. onCreate registers a handler-backed observer with ResponseHandler and asks
 * whether "inapp" and "subs" billing are supported. The observer's answers trigger a one-time
 * transaction restore, tracked by a preference flag, and pass subscription support to the adapter.
 * onStart reloads owned product IDs from PurchaseDatabase on a worker thread and posts them back
 * through the handler. Each row's buy button is enabled only while no NCAA subscription is stored.
 */
package com.dalnoren.gdc;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.billing.BillingService;
import com.dalnoren.gdc.billing.Consts;
import com.dalnoren.gdc.billing.PurchaseDatabase;
import com.dalnoren.gdc.billing.PurchaseObserver;
import com.dalnoren.gdc.billing.ResponseHandler;
import com.dalnoren.gdc.classes.CatalogEntry;

import java.util.HashSet;
import java.util.Set;

public class InAppPurchaseFragment extends SherlockListFragment {
    private static final String DB_INITIALIZED = "db_initialized";
    /**
     * Static, so each onCreate replaces the instance that restoreDatabase, the buy buttons and
     * onDestroy use.
     */
    private static BillingService mBillingService; 
    private InAppPurchaseObserver mInAppPurchaseObserver;
    private PurchaseDatabase mPurchaseDatabase;
    private Handler mHandler;
    
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
    
    /**
     * Rows appear in this order. getView treats position 2 specially by hiding its title and
     * bottom-aligning its button. Entries 0 and 2 carry the same SKU.
     */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] { 
            new CatalogEntry("ncaa_sub1", R.string.ncaa_monthly_name, R.string.ncaa_monthly_description,
                    CatalogEntry.Managed.SUBSCRIPTION),
            new CatalogEntry("ncaa_sub12_1", R.string.ncaa_yearly_name, R.string.ncaa_yearly_description,
                    CatalogEntry.Managed.SUBSCRIPTION),
            new CatalogEntry("ncaa_sub1", R.string.empty, R.string.purchase_detail,
                    CatalogEntry.Managed.SUBSCRIPTION),

    };

    public CatalogAdapter mCatalogAdapter;
    /**
     * Changed only on the UI thread, through mHandler posts and observer callbacks. Items are
     * added and never removed here.
     */
    private Set<String> mOwnedItems = new HashSet<String>();
    
    private GoogleAnalyticsTracker tracker;

    /**
     * Preferences come from getPreferences, so they are scoped to the hosting activity. The flag
     * is set only after a RESULT_OK restore response, so a failed restore runs again on the next
     * supported callback.
     */
    private void restoreDatabase() {
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);

        if (!initialized) {
            mBillingService.restoreTransactions();
            Toast.makeText(getActivity(), R.string.restoring_transactions, Toast.LENGTH_LONG).show();
        }
    }

    public static void showDialog(int id) {
    }

    public static InAppPurchaseFragment newInstance() {
        return new InAppPurchaseFragment();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Retaining the instance keeps the billing objects across configuration changes, so
        // onCreate does not rebuild them on rotation.
        setRetainInstance(true);
		
        // Tell subscribers they already own the subscription.
        if (PurchaseDatabase.hasNcaaSubscription(getActivity()))
        	Toast.makeText(getActivity(), "You are already subscribed to the exclusive Gameday Service.", Toast.LENGTH_LONG).show();
        
        // Throws IllegalStateException if the application cannot supply a tracker.
        tracker = GDCApp.getGoogleAnalyticsTracker(getActivity());
        
        mHandler = new Handler();
        mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(getActivity());
        mPurchaseDatabase = new PurchaseDatabase(getActivity());

        // Registered before the support checks so the observer is in place when their answers
        // arrive. onStart registers it again after each onStop.
        ResponseHandler.register(mInAppPurchaseObserver);
        // A false return means the request itself failed. The real supported or unsupported answer
        // comes later through onBillingSupported.
        if (!mBillingService.checkBillingSupported("inapp")) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
        if (!mBillingService.checkBillingSupported("subs")) {
            showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
        }
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // The adapter needs an attached fragment to get an inflater. The observer null-checks it
        // because billing answers can arrive before this runs.
        mCatalogAdapter = new CatalogAdapter();
        setListAdapter(mCatalogAdapter);
        setListShown(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
    	ResponseHandler.register(mInAppPurchaseObserver);
        // Reloads on every start so purchases recorded while the fragment was stopped appear.
        initializeOwnedItems();
	}
	
    /**
     * Unregister listener.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	// Pairs with the registration in onStart so a stopped fragment gets no billing callbacks.
    	ResponseHandler.unregister(mInAppPurchaseObserver);
    }

    /**
     * Release database resources and unbind from {@link BillingService}.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
        mPurchaseDatabase.close();
        // Unbinds from the billing service after closing the purchase database, so neither stays
        // open once the fragment is gone.
        mBillingService.unbind();
    }

    /**
     * Load the items owned by the user in a background thread. The results
     * are handed to the adapter on the UI thread.
     */
    private void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
    
    private void doInitializeOwnedItems() {
        // A null cursor leaves the owned set and the adapter untouched.
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null) {
            return;
        }

        final Set<String> ownedItems = new HashSet<String>();
        try {
            // The "_id" column holds the product ID. If it is missing an IllegalArgumentException
            // is thrown, but the finally block still closes the cursor.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
            }
        } finally {
            cursor.close();
        }

        // We will add the set of owned items in a single task to avoid
        // inconsistency and improve efficiency.
        mHandler.post(new Runnable() {
            public void run() {
                // Merging here on the UI thread keeps the worker thread away from mOwnedItems and
                // the adapter.
                mOwnedItems.addAll(ownedItems);
                mCatalogAdapter.setOwnedItems(mOwnedItems);
            }
        });
    }
    
    /**
     * A custom adapter used to show the items in the catalog.
     */
    private class CatalogAdapter extends BaseAdapter {
        /**
         * Starts false until onBillingSupported reports on "subs". For the three current rows,
         * getView replaces it with the stored subscription check.
         */
        private boolean subscriptionSupported = false;
        private LayoutInflater inflater;

        public CatalogAdapter() {
        	inflater = getLayoutInflater(null);
        }

        /**
         * Only refreshes the list. Rows read ownership from PurchaseDatabase.hasNcaaSubscription,
         * not from the given set.
         */
        public void setOwnedItems(Set<String> ownedItems) {
        	notifyDataSetChanged();
        }
        
        public void setSubscriptionsSupported(boolean isSupported) {
            subscriptionSupported = isSupported;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return CATALOG.length;
        }

        @Override
        public Object getItem(int position) {
            return CATALOG[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            View row = view;
            
            // A recycled row is reused, and a new one is inflated only when none is supplied.
            if (view == null) {
                row = inflater.inflate(R.layout.item_catalog, null);
            }

            TextView title = (TextView) row.findViewById(R.id.name);
            title.setText(CATALOG[position].nameId);
            
           if (position == 2)
        	   title.setVisibility(View.GONE);

            TextView desc = (TextView) row.findViewById(R.id.description);
            desc.setText(CATALOG[position].descriptionId);

            Button buyButton = (Button) row.findViewById(R.id.buyButton);
            buyButton.setEnabled(subscriptionSupported);
            // Example: once a subscription is stored, all three buttons are disabled. Before that,
            // they are enabled even if "subs" support was reported false.
            if (position == 0 || position == 1 || position == 2) {
                if (!PurchaseDatabase.hasNcaaSubscription(getActivity()))
                   	buyButton.setEnabled(true);
                   else buyButton.setEnabled(false);
            }
            // Pins the button to the bottom of its parent for the detail row.
            if (position == 2) {
            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            	params.gravity = Gravity.BOTTOM;
            	buyButton.setLayoutParams(params);
            }
            // A new listener is set on every bind and captures the final position, so a recycled
            // button buys the row it now shows.
            buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
                    if (CATALOG[position].managed == CatalogEntry.Managed.SUBSCRIPTION) {
            			// Requests the subscription with an empty developer payload. A false
            			// return shows the billing-not-supported dialog.
            			if (!mBillingService.requestPurchase(CATALOG[position].sku, "subs", "")) {
            				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            			}
                    }
	        	    // Logged on every click, whatever the request outcome. The label is, for
	        	    // example, "Buy button: ncaa_sub1".
	        	    tracker.trackEvent("Clicks",  // Category
	        	                       "Clicked",  // Action
	        	                       "Buy button: " + CATALOG[position].sku, // Label
	                      	           1);       // Value
				}
			});
            
            return row;
        }
    }

   
    /**
     * An InAppPurchase listener.
     */
    private class InAppPurchaseObserver extends PurchaseObserver {
        public InAppPurchaseObserver(Handler handler) {
            // Binds the observer to the hosting activity and to mHandler, the handler the fragment
            // also uses to post owned items.
            super(getActivity(), handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            // A null type is treated as "inapp". Supported "inapp" starts a restore, "subs"
            // updates the adapter, and any other type shows the subscriptions dialog.
            if (type == null || type.equals("inapp")) {
                if (supported) {
                    restoreDatabase();
                } else {
                    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            } else if (type.equals("subs")) {
                if (mCatalogAdapter != null)
                	mCatalogAdapter.setSubscriptionsSupported(supported);
            } else {
                showDialog(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // Only PURCHASED adds the item, but the list is refreshed for every state change.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                mOwnedItems.add(itemId);
            }
            mCatalogAdapter.setOwnedItems(mOwnedItems);
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
	        if (responseCode == Consts.ResponseCode.RESULT_OK) {
        	} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
        	}
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // commit writes the flag synchronously, so restoreDatabase skips the restore from then
            // on.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
        }
    }
	
}
