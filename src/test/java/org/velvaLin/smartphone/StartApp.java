package org.velvaLin.smartphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -q test -Dtest=StartApp, -DsignedIn=true to start signed in as
 * the seed's Alice): with the stand-ins running (see AppTest), launches the launcher activity as the
 * launcher would, follows the screens it opens to the one on top, then prints the visible views and
 * saves target/screenshots/&lt;screen&gt;.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the signedIn system property; when it is absent or not "true",
        // the app starts signed out.
        if (Boolean.getBoolean("signedIn")) {
            signInAsAlice();
        }
        Activity activity = null;
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Follows each screen's explicit start until a screen starts none; that last screen is the
        // one reported.
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The most recent explicit start is the screen on top.
            intent = null;
            // getNextStartedActivity hands back the latest start first, so the first intent with a
            // component is the most recent explicit one. The loop drains every start and skips
            // implicit ones.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                intent = intent == null && next.getComponent() != null ? next : intent;
            }
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root, "");

        // NATIVE graphics mode is what makes draw produce real pixels. The size follows the
        // qualifiers: 360dp at xhdpi (2x) is 720 px wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
