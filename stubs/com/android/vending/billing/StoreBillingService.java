package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service. It answers unpaid: no item is owned until a
 * test's own call records one, and the buy intent leads to a purchase that nothing here completes.
 */
public class StoreBillingService extends IInAppBillingService.Stub {

    private final Context context;
    private final ArrayList<String> ownedItems = new ArrayList<>();

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /** For a test's own call only: the store now lists the item as owned. */
    public void addOwnedItem(String sku) {
        ownedItems.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle purchases = new Bundle();
        purchases.putInt("RESPONSE_CODE", 0);
        // Only the item list, whereas Play also returns purchase data and signature lists.
        purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedItems));
        return purchases;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", developerPayload);
        Bundle buyIntent = new Bundle();
        buyIntent.putInt("RESPONSE_CODE", 0);
        buyIntent.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return buyIntent;
    }
}
