/*
 * Holds two static helpers: one returns the int array that CodeParser.toIntArray yields for a
 * fixed string, parsed anew on every call, and one hides the soft keyboard.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import codes.CodeParser;

public abstract class KeyboardUtils {
    public static int[] loadLookupTable() {
        return CodeParser.toIntArray("59DD1E12662D");
    }

    public static void hideKeyboard(final Activity activity) {
        final InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getApplicationWindowToken(), 0);
        }
    }
}
