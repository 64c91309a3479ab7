package app.model;

/**
 * Single-method interface, so a lambda can implement it. The result arrives as a plain Object.
 */
public interface Callback2 {
    // called with the result
    public void onResult(Object result);
}
