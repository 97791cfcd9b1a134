/*
 * Checks that a save writes a WAV file into a folder picked through the document-tree picker, and
 * that the picked folder is kept. Each test starts MainActivity, registers FolderProvider over
 * files/saved and answers the picker with pick. The first test saves before any folder is set, so
 * the save itself opens the picker. The second picks from the menu first, then shares the saved
 * file and reopens the activity.
 */
package com.valmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import host.FolderProvider;

public class SaveShareTest extends Host {
    /** Answers the folder picker that MainActivity started, as the host's storage would. */
    private static void pick(MainActivity main, int resultCode, Uri tree) {
        // getNextStartedActivityForResult hands back the latest start-for-result, or null if there
        // was none, which makes .intent throw. The action check shows the app asked for a folder
        // tree and not a single file.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // receiveResult returns the tree to onActivityResult under the request code the activity
        // started the picker with.
        shadowOf(main).receiveResult(picker, resultCode, new Intent().setData(tree));
    }

    @Test
    public void saveWithoutFolderAsksForOneAndWritesWav() throws Exception {
        MainActivity main = startMain();
        File folder = new File(app.getFilesDir(), "saved");
        Uri tree = FolderProvider.register(folder);
        main.textInput.setText("あい");
        main.saveButton.performClick();
        // The picker answer comes after the click, because the save with no folder set is what
        // opened the picker.
        pick(main, Activity.RESULT_OK, tree);
        settle();
        // The file name pairs sequence number 1 with the voice Aoi, and the counter then moves on
        // to 2.
        byte[] wav = Files.readAllBytes(new File(folder, "1_Aoi.wav").toPath());
        assertEquals("RIFFWAVE", new String(wav, 0, 4) + new String(wav, 8, 4));
        // In a 44-byte header, offset 40 holds the little-endian length of the data chunk. With a
        // 10 044-byte file it must read 10 000, so nothing follows the samples.
        int dataLength = ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals(wav.length - 44, dataLength);
        AtomicInteger played = new AtomicInteger();
        // The listener adds up every buffer written to any AudioTrack, so played counts what the
        // play button sent out.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        main.playButton.performClick();
        settle();
        assertEquals(played.get(), dataLength);
        assertEquals("", main.errorMessage.getText().toString());
        assertEquals("2", main.sequentialNum.getText().toString());
        assertTrue(main.shareButton.isEnabled());
    }

    @Test
    public void folderFromMenuServesSaveShareAndNextStartUntilChanged() throws Exception {
        MainActivity main = startMain();
        Uri tree = FolderProvider.register(new File(app.getFilesDir(), "saved"));
        shadowOf(main).clickMenuItem(R.id.change_save_dir);
        pick(main, Activity.RESULT_OK, tree);
        main.textInput.setText("あ");
        main.saveButton.performClick();
        settle();
        // Null means the save used the folder from the menu and opened no picker.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        main.shareButton.performClick();
        // Share starts a chooser, and the real ACTION_SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/wav", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // FolderProvider gives a file directly under root its bare name as document id.
        assertEquals("1_Aoi.wav", DocumentsContract.getDocumentId(shared));
        // Without the read grant, the app that receives the share could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A second MainActivity reads the same tree, so the choice outlives the first instance.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(tree.toString(), next.saveDirPath);
        // A cancelled picker leaves the folder as it was.
        shadowOf(next).clickMenuItem(R.id.change_save_dir);
        // The URI sent with a cancel must be ignored.
        pick(next, Activity.RESULT_CANCELED, Uri.parse("content://host.folder/tree/other"));
        assertEquals(tree.toString(), next.saveDirPath);
    }
}
