/*
 * Runs the launcher activity, or a named one, under Robolectric with native graphics, then records
 * what it shows. Permissions, a SIM, providers, the StubServer serving stubs/server/data and the
 * server_url setting are all in place before the activity is built, so the activity sees them from
 * its first onCreate. The main looper is then drained and the decor view is drawn to a PNG. Shown
 * TextViews with text are printed, ordered by their top edge, and any activity started next is
 * reported.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.TestDb;

import server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a person would, on request only:
 * mvn -q test -Dtest=Launch [-Dactivity=MainActivity] [-Dport=8080]
 * The server stand-in (stubs/server) is started on this machine first and the app pointed at it.
 * The permissions the manifest asks for are granted first, as by a user who said yes. The window is
 * saved as target/launch-NAME.png and the shown texts are printed top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestDb.grantAll();
        TestDb.addSims("8996301234567890123456");
        TestDb.installProviders();
        // Integer.getInteger reads the system property port and returns 8080 when the property is
        // missing or not a number.
        int port = Integer.getInteger("port", 8080);
        StubServer.start(port, java.nio.file.Paths.get("stubs/server/data"));
        // The URL is written before the activity starts, and ApiClient.getBaseUrl reads this
        // setting on each call, so requests go to the local port. The trailing slash matters
        // because Retrofit rejects base URLs that do not end in one.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(network.ApiClient.SERVER_URL, "http://localhost:" + port + "/").apply();

        String name = System.getProperty("activity", "");
        // An empty name selects the launcher intent. A name without a dot is resolved against the
        // package, so MainActivity becomes the package name followed by .MainActivity.
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name.contains(".") ? name : app.getPackageName() + "." + name);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs tasks already posted to the main looper, such as callbacks that ApiClient delivers
        // there, before the screen is captured.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 because createBitmap rejects a size of zero, which a window that
        // was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "launch-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + type.getName() + " -> " + png.getPath());
        List<TextView> shown = new ArrayList<>();
        collect(root, shown);
        // Ordered by top edge in screen coordinates; views with the same top keep tree order,
        // because ArrayList sorting is stable.
        shown.sort((a, b) -> top(a) - top(b));
        for (TextView text : shown)
            System.out.println(text.getText());
        // Only reports the intent the activity asked to start; the next activity is never run.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null)
            System.out.println("== started next: " + next);
    }

    /**
     * Top edge of the view's visible part in global coordinates, used only for ordering.
     */
    private static int top(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect.top;
    }

    private static void collect(View view, List<TextView> shown) {
        // isShown is false when this view or any ancestor is not VISIBLE, so whole hidden subtrees
        // are skipped.
        if (!view.isShown())
            return;
        // Buttons and edit fields are TextViews as well, so their non-empty text is printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            shown.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), shown);
    }
}
