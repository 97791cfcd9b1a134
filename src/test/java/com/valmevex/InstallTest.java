package com.valmevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import host.FileServer;

public class InstallTest extends Host {
    private MainActivity main;
    private IntentForResult asked;

    /** MainActivity's first start, and the install screen that it asks for. */
    private InstallActivity firstStart() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InstallActivity.class.getName(), asked.intent.getComponent().getClassName());
        return Robolectric.buildActivity(InstallActivity.class, asked.intent).setup().get();
    }

    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** Hands the install screen's result back to MainActivity, as Android does when it ends. */
    private void returnResult(InstallActivity install) throws InterruptedException {
        await(install::isFinishing);
        shadowOf(main).receiveResult(asked.intent, shadowOf(install).getResultCode(),
                shadowOf(install).getResultIntent());
    }

    @Test
    public void wholeInstallEndsWithEngineStarted() throws Exception {
        InstallActivity install = firstStart();
        click(AlertDialog.BUTTON_POSITIVE);
        AlertDialog dictDialog = click(AlertDialog.BUTTON_POSITIVE);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != dictDialog);
        click(AlertDialog.BUTTON_POSITIVE);
        returnResult(install);
        assertEquals(Activity.RESULT_OK, shadowOf(install).getResultCode());
        assertTrue(new File(install.dictPath, "README.txt").isFile());
        assertTrue(new File(install.modelPath, "charas.txt").isFile());
        assertTrue(!new File(install.modelPath + ".zip").exists());
        SharedPreferences info = app.getSharedPreferences("installedInfo", 0);
        assertEquals("1.11", info.getString("dic_version", ""));
        assertTrue(info.getBoolean("agreed", false));
        await(() -> main.engineManager != null);
        settle();
        assertEquals(3, main.charaSelect.getCount());
    }

    @Test
    public void declinedTermsEndMainActivity() throws Exception {
        InstallActivity install = firstStart();
        click(AlertDialog.BUTTON_NEGATIVE);
        returnResult(install);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(install).getResultCode());
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedDownloadShowsErrorAndStops() throws Exception {
        File empty = Files.createTempDirectory("served").toFile();
        FileServer.root = empty;
        try {
            InstallActivity install = firstStart();
            click(AlertDialog.BUTTON_POSITIVE);
            click(AlertDialog.BUTTON_POSITIVE);
            returnResult(install);
            assertEquals(-2, shadowOf(install).getResultCode());
            await(() -> main.errorMessage.getText().toString().contains("dict.zip"));
            // The refused download returns rather than fetching again.
            Thread again = new Thread(() ->
                    install.downloadFile(app.getString(R.string.model_url), install.modelPath));
            again.start();
            again.join(10000);
            assertFalse(again.isAlive());
        } finally {
            FileServer.root = new File("target/testdata");
        }
    }

    @Test
    public void downloadResumesFromPartialFile() throws Exception {
        InstallActivity install = firstStart();
        byte[] whole = Files.readAllBytes(new File("target/testdata/dict.zip").toPath());
        byte[] part = new byte[100];
        Arrays.fill(part, (byte) 'x');
        File save = new File(app.getFilesDir(), "dict.zip");
        Files.write(new File(save + ".tmp").toPath(), part);
        int requests = FileServer.requests.get();
        install.downloadFile(app.getString(R.string.dict_url), save.getPath());
        assertEquals(requests + 1, FileServer.requests.get());
        byte[] expected = whole.clone();
        System.arraycopy(part, 0, expected, 0, part.length);
        assertArrayEquals(expected, Files.readAllBytes(save.toPath()));
    }

    @Test
    public void stalledDownloadEndsWithError() throws Exception {
        InstallActivity install = firstStart();
        try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            Thread download = new Thread(() -> install.downloadFile("http://localhost:"
                    + stalling.getLocalPort() + "/dict.zip", install.dictPath + ".zip"));
            download.start();
            // Headers and the body's first bytes, then nothing more.
            stalling.accept().getOutputStream().write(
                    "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nPK".getBytes());
            download.join(40000);
            assertFalse(download.isAlive());
            assertEquals(-2, shadowOf(install).getResultCode());
        }
    }
}
