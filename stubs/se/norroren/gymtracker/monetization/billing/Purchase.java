// Stand-in for Google Play in-app billing's Purchase: a bought sku with its developer payload.
package se.norroren.gymtracker.monetization.billing;

public class Purchase {
	private final String sku;
	private final String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
