// Stand-in for Google Play in-app billing's Inventory: the purchases an inventory query found.
package se.norroren.gymtracker.monetization.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}
}
