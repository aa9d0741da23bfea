package app.jalvoza.prototype;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the tablet: Robolectric is Ejuu's host here. It does what the tablet does before a
 * child sees the home and nothing more: registers the key store (AndroidKeyStoreProvider), starts
 * the parents' server stand-in (ParentBackend) and points ejuu.endpoint at it, grants the
 * notification permission (the person tapping Allow), launches MainActivity (Robolectric creates EjuuApp from the manifest), connects
 * PlayGuardService as Android does once it is enabled in Accessibility, then prints the texts on
 * screen and saves a PNG of them to the path in the first argument (default
 * target/ejuu-home.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class TabletStart {
    private static String picture = "target/ejuu-home.png";

    public static void main(String[] args) {
        if (args.length > 0) picture = args[0];
        Result result = JUnitCore.runClasses(TabletStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        ParentBackend backend = new ParentBackend();
        System.setProperty("ejuu.endpoint", backend.endpoint());
        System.out.println("Parents' server stand-in at " + backend.endpoint());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The tablet gives the window in front its focus; Robolectric leaves that to its caller.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        Robolectric.buildService(PlayGuardService.class).create().get().onServiceConnected();
        // One second lets the home refresh its figures once the guard is connected.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + picture);
        backend.close();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
