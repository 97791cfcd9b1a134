package com.valmevex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import host.FileServer;
import unnamed.EngineTask;

/** The host's part for the tests: the stand-in server up, bindService reaching EngineManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    Application app;

    @Before
    public void bindEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FileServer.start();
        EngineManager engine = Robolectric.buildService(EngineManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EngineManager.class), engine.onBind(null));
    }

    /** The test data in place as the install leaves it. */
    void installData() throws Exception {
        new File(app.getFilesDir(), "dict").mkdirs();
        File model = new File(app.getFilesDir(), "model");
        model.mkdirs();
        Files.copy(new File("stubs/testdata/model/charas.txt").toPath(), new File(model, "charas.txt").toPath());
        app.getSharedPreferences("installedInfo", 0).edit().putBoolean("agreed", true)
                .putString("dic_version", "1.11")
                .putString("model_commit", "10325ce562442e95a3a3bf1b2d8b95be5a9c4f5e").commit();
    }

    /** Runs the main looper, which worker threads post to, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Waits for every EngineTask to end and for what it posted to run. */
    static void settle() throws InterruptedException {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof EngineTask));
    }

    /** MainActivity launched as the launcher does, with the data installed and the engine started. */
    MainActivity startMain() throws Exception {
        installData();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.engineManager != null);
        settle();
        return main;
    }
}
