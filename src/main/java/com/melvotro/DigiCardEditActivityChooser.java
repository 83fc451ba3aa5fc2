/*
 * Starts DigiCardCustomerNumberActivity from the given context for both the card setup and the
 * change-data entry points, so both begin at the customer-number step.
 */
package com.melvotro;

import android.content.Context;
import android.content.Intent;

public class DigiCardEditActivityChooser {

	public static void launchFlavorspecificDigicardActivity(Context context) {
		Intent intentEdit = new Intent(context, DigiCardCustomerNumberActivity.class);
		context.startActivity(intentEdit);
	}
	
	public static void launchFlavorspecificChangeDataActivity(Context context) {
		Intent intentEdit = new Intent(context, DigiCardCustomerNumberActivity.class);
		context.startActivity(intentEdit);
	}

}
