package app.dialogs;

import android.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * A DialogFragment that sets its width to a fixed percentage of the screen width.
 */
public abstract class WidthRatioDialogFragment extends DialogFragment {

    /** Fraction of screen width to use (e.g. 0.95 = 95%). */
    private final double widthRatio;

    /** Default width: 99% of screen. */
    public WidthRatioDialogFragment() {
        this(0.99);
    }

    /** Custom width: callers pass their preferred ratio. */
    public WidthRatioDialogFragment(double widthRatio) {
        this.widthRatio = widthRatio;
    }

    /**
     * The width is set after super.onStart(), once the dialog window exists; the height stays
     * WRAP_CONTENT. Example: 1080 px × 0.99 truncates to 1069 px.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = (int) (dm.widthPixels * widthRatio);
        if (window != null) {
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
