package app.layout;

import android.content.Context;

/**
 * Offset added to a screen's layout id to pick a variant of it. There are no variant layouts, so
 * every screen uses its base layout.
 */
public class LayoutVariant {

    public static int getOffset(Context context) {
        return 0;
    }
}
