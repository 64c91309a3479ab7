package pricing;

import android.content.Context;

/**
 * Holds the application context for retail price work. Only PriceRetailUpdateController.getInstance
 * builds it, and nothing calls that getter.
 */
public class RetailPriceManager {

    private final Context context;

    public RetailPriceManager(Context context) {
        this.context = context.getApplicationContext();
    }
}
