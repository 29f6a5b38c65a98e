// Stand-in for the billing constants: how many exercise sessions the history shows a free user.
package se.norroren.gymtracker.monetization.billing;

public class BillingConstants {
	public static final int DEFAULT_CODE = 5;
}
