package com.valmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioTrack;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class MainScreenTest extends Host {
    @Test
    public void engineStartFillsCharactersAndDefaults() throws Exception {
        MainActivity main = startMain();
        assertEquals(3, main.charaSelect.getCount());
        assertEquals("Haru", main.charaSelect.getItemAtPosition(1));
        assertEquals("1.00", main.speedDecimal.getText().toString());
        assertEquals(15, main.pitchSeekBar.getProgress());
    }

    @Test
    public void playHandsMorePcmToAudioTrackForLongerText() throws Exception {
        MainActivity main = startMain();
        AtomicInteger bytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        main.textInput.setText("あ");
        main.playButton.performClick();
        settle();
        int one = bytes.getAndSet(0);
        main.textInput.setText("あいう");
        main.playButton.performClick();
        settle();
        assertTrue(one > 0);
        assertTrue(bytes.get() > one);
        assertEquals("", main.errorMessage.getText().toString());
        assertEquals(View.INVISIBLE, main.progressBar.getVisibility());
    }

    @Test
    public void emptyTextShowsEngineError() throws Exception {
        MainActivity main = startMain();
        main.playButton.performClick();
        settle();
        assertEquals("text is empty", main.errorMessage.getText().toString());
    }

    @Test
    public void slidersAndDecimalsFollowEachOtherWithinBounds() throws Exception {
        MainActivity main = startMain();
        main.speedSeekBar.setProgress(100);
        assertEquals("1.50", main.speedDecimal.getText().toString());
        main.pitchDecimal.requestFocus();
        main.pitchDecimal.setText("9");
        main.pitchDecimal.clearFocus();
        assertEquals("0.15", main.pitchDecimal.getText().toString());
        assertEquals(30, main.pitchSeekBar.getProgress());
        main.volumeDecimal.requestFocus();
        main.volumeDecimal.setText("x");
        main.volumeDecimal.clearFocus();
        assertEquals("1.00", main.volumeDecimal.getText().toString());
        assertEquals(100, main.volumeSeekBar.getProgress());
    }

    @Test
    public void resetRestoresDefaultsAndClearEmptiesText() throws Exception {
        MainActivity main = startMain();
        main.postPhonemeSeekBar.setProgress(150);
        main.textInput.setText("あ");
        main.resetButton.performClick();
        main.clearButton.performClick();
        assertEquals("0.10", main.postPhonemeDecimal.getText().toString());
        assertEquals(10, main.postPhonemeSeekBar.getProgress());
        assertEquals("", main.textInput.getText().toString());
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        MainActivity main = startMain();
        // A new stream that nothing completes: passWav waits until stopped.
        main.engineManager.generateWav(0, null, 0, 0, 0, 0, 0, 0, false, 24000);
        AudioTrack track = new AudioTrack.Builder().build();
        Thread playing = new Thread(() -> main.engineManager.passWav(true, 4096, track));
        playing.start();
        shadowOf(main).clickMenuItem(R.id.stop_process);
        playing.join(5000);
        assertFalse(playing.isAlive());
    }

    @Test
    public void restartReadsTheModelAgain() throws Exception {
        MainActivity main = startMain();
        Files.write(new File(app.getFilesDir(), "model/charas.txt").toPath(), "7 Mio\n".getBytes());
        shadowOf(main).clickMenuItem(R.id.restart_engine);
        settle();
        assertEquals(1, main.charaSelect.getCount());
        assertEquals("Mio", main.charaSelect.getItemAtPosition(0));
    }

    @Test
    public void serviceStartPostsNotificationOpeningMainActivity() {
        EngineManager engine = Robolectric.buildService(EngineManager.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(engine).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
