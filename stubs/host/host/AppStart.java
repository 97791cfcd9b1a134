// The start: runs the app under Robolectric, the host here, the way Android would. It starts the
// stand-in download server, makes bindService reach the real EngineManager, registers the folder
// stand-in as the host's storage, launches the launcher's activity, starts the activity that the app
// asks for, and writes a PNG of each screen shown into target/screens. Run alone, in its own JVM
// (native graphics): mvn -B test -Dtest=AppStart
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valmevex.EngineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        FileServer.start();
        Application app = RuntimeEnvironment.getApplication();
        EngineManager engine = Robolectric.buildService(EngineManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EngineManager.class), engine.onBind(null));
        FolderProvider.register(new File(app.getFilesDir(), "saved"));
        SCREENS.mkdirs();
        Activity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        if (asked != null && asked.intent.getComponent() != null) {
            launch(asked.intent);
        }
    }

    /** Starts the intent's activity and draws it, and the dialog that it shows, if any. */
    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        String name = type.getSimpleName();
        draw(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != before && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        return activity;
    }

    /** Draws the whole of view, at its width and as tall as its content. */
    private static void draw(View view, String name) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
