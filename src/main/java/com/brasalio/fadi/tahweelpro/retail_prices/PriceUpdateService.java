/*
 * Retrofit interface that fetches download/price.json relative to the configured base URL and
 * converts it into a PriceResponse.
 */
package com.brasalio.fadi.tahweelpro.retail_prices;

import retrofit2.Call;
import retrofit2.http.GET;

public interface PriceUpdateService {

        @GET("download/price.json")
        Call<PriceResponse> downloadPriceJsonFile();
}
