package com.norvofen.union.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing helper's inventory: the purchases owned and not yet consumed.
 */
public class Inventory {
    private final List<Purchase> mPurchases;

    Inventory(List<Purchase> purchases) {
        mPurchases = new ArrayList<Purchase>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
