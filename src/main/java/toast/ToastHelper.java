/*
 * Static wrappers over Toast.makeText. Every method returns the Toast without showing it, so
 * callers must call show() themselves. Variants taking a CharSequence end in the first makeText,
 * and those taking a resource id end in the second.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's one toast helper. Every method returns a Toast with the text and length it is given;
 * the kind (info, success, warning, error) only names the caller's intent.
 */
public abstract class ToastHelper {

    /**
     * The single place where text toasts are built; every CharSequence variant below delegates
     * here.
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * resId must name a string resource, or Toast.makeText throws Resources.NotFoundException.
     */
    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    public static Toast make(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast create(Context context, CharSequence text) {
        // Uses LENGTH_SHORT as the length.
        return makeText(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * withIcon has no effect: the toast returned is the same one makeText builds.
     */
    public static Toast create(Context context, CharSequence text, int duration, boolean withIcon) {
        return makeText(context, text, duration);
    }

    public static Toast normal(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast info(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast success(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast warning(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast error(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast makeInfo(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast makeSuccess(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast makeWarning(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast makeError(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    /**
     * Resource-id variant; it builds the same toast as makeAlert below.
     */
    public static Toast makeError(Context context, int resId, int duration) {
        return makeText(context, resId, duration);
    }

    public static Toast makeAlert(Context context, int resId, int duration) {
        return makeText(context, resId, duration);
    }
}
