/*
 * Holds a downloaded list of retail unit prices plus an error message; the constructor and setters
 * store the given list reference as it is.
 */
package com.brasalio.fadi.tahweelpro.retail_prices;

import java.util.List;

public class PriceResponse {
    private List<RetailUnitPriceDto> profiles;
    private String errorMessage;

    /**
     * Error responses are built with a null list and a message, so callers treat a non-null
     * message as failure.
     */
    public PriceResponse(List<RetailUnitPriceDto> profiles, String errorMessage) {
        this.profiles = profiles;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<RetailUnitPriceDto> getProfiles() {
        return profiles;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setProfiles(List<RetailUnitPriceDto> profiles) {
        this.profiles = profiles;
    }
}
