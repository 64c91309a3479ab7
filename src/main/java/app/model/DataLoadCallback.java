package app.model;

/**
 * Single-method interface, so a lambda can implement it. The result arrives as a plain Object.
 */
public interface DataLoadCallback {
    // called with the result
    public void onResult(Object result);
}
