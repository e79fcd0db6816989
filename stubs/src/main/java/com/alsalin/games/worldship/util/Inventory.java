/*
 * Part of the stand-in for the in-app billing helper, which no registry serves: what the store
 * says the user owns. The stand-in store holds nothing, so it stays empty.
 */
package com.alsalin.games.worldship.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
