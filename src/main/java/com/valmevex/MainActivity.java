/*
 * Drives the main synthesis screen. onCreate inflates the form, checks that every required view
 * exists, wraps it in a ScrollView and stores the views in fields. On first run, or when the
 * "installedInfo" preferences lack the agreement flag or the stored dictionary and model values,
 * it launches InstallActivity; otherwise it binds to and starts the EngineManager service through
 * engineConnection. The chosen save folder is kept both in saveDirPath and under "saveDirUri" in
 * prefs; onCreate reads it and handleSaveDirResult replaces it. bindSlider pairs each slider with
 * a decimal text field, and onDestroy stops the engine only once engineManager has been set.
 */
package com.valmevex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import unnamed.ActivityOutcome;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.DecimalFocusListener;
import unnamed.EngineConnection;
import unnamed.EngineTask;
import unnamed.MainResultCallback;
import unnamed.ResultLauncher;
import unnamed.SliderChangeListener;
import unnamed.StartForResult;
import unnamed.UiTask;
import unnamed.UriPermissions;
import unnamed.ViewLookup;

public class MainActivity extends BaseActivity {
    /**
     * Save folder URI as a string; null until a folder has been picked, either in this run or in
     * an earlier one stored through prefs.
     */
    public String saveDirPath = null;
    public EngineManager engineManager = null;
    public Uri saveDirUri = null;
    public Button playButton;
    public Button saveButton;
    public Button shareButton;
    public Button resetButton;
    public EditText textInput;
    public Spinner charaSelect;
    public ImageButton clearButton;
    public EditText sequentialNum;

    public SeekBar speedSeekBar;
    public EditText speedDecimal;
    public static final int INITIAL_VALUE = 0;
    public SeekBar pitchSeekBar;
    public EditText pitchDecimal;
    public SeekBar intonationSeekBar;
    public EditText intonationDecimal;
    public SeekBar volumeSeekBar;
    public EditText volumeDecimal;
    public SeekBar prePhonemeSeekBar;
    public EditText prePhonemeDecimal;
    public SeekBar postPhonemeSeekBar;
    public EditText postPhonemeDecimal;
    public TextView errorMessage;
    public ProgressBar progressBar;
    public AppPreferences prefs;
    public String pendingName = null;

    /**
     * The three launchers are created in field initializers, so they exist before onCreate runs.
     * They differ only in the index handed to MainResultCallback: 0 for the menu's folder picker,
     * 1 for the picker opened with is_shared_audio true, and 2 for the installer.
     */
    public final ResultLauncher saveDirLauncher = registerForResult(new MainResultCallback(this, 0),
            new StartForResult());
    public final ResultLauncher altSaveDirLauncher = registerForResult(new MainResultCallback(this, 1),
            new StartForResult());
    public final ResultLauncher installLauncher = registerForResult(new MainResultCallback(this, 2),
            new StartForResult());
    public final EngineConnection engineConnection = new EngineConnection(this, 1);

    /**
     * 数値を先頭4文字（負の数は5文字）の文字列にする。
     * 足りない桁は0で埋める
     */
    public static String formatDecimal(float value) {
        // Truncates rather than rounds and pads with zeros on the right. For example, 1.0f gives
        // "1.0" and then "1.00", 1.2345f gives "1.23", and -0.5f, which is allowed five
        // characters, gives "-0.50". A value with three integer digits such as 100.0f gives
        // "100.".
        StringBuilder builder = new StringBuilder(Float.toString(value));
        // The minus sign gets one extra character, so negative numbers keep as many digits as
        // positive ones.
        int length = (value < 0.0 ? 1 : 0) + 4;
        if (builder.length() >= length) {
            builder = new StringBuilder(builder.substring(0, length));
        } else {
            if (builder.length() == 1) {
                builder.append(".");
            }
            while (builder.length() < length) {
                builder.append("0");
            }
        }
        return builder.toString();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);
        // 保存先は再起動後も使う
        saveDirPath = prefs.preferences.getString("saveDirUri", null);
        ScrollView sv;

        // レイアウトの読込
        View root = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        {
            // Checks each required ID in turn and keeps the first one that is missing; i stays 0
            // only when all of them are present.
            int i = 0;
            if (null == ViewLookup.findChildById(root, R.id.charaSelect)) {
                i = R.id.charaSelect;
            } else if (null == ViewLookup.findChildById(root, R.id.clearButton)) {
                i = R.id.clearButton;
            } else if (null == ViewLookup.findChildById(root, R.id.errorMessage)) {
                i = R.id.errorMessage;
            } else if (null == ViewLookup.findChildById(root, R.id.intonationDecimal)) {
                i = R.id.intonationDecimal;
            } else if (null == ViewLookup.findChildById(root, R.id.intonationSeekBar)) {
                i = R.id.intonationSeekBar;
            } else if (null == ViewLookup.findChildById(root, R.id.intonationText)) {
                i = R.id.intonationText;
            } else if (null == ViewLookup.findChildById(root, R.id.pitchDecimal)) {
                i = R.id.pitchDecimal;
            } else if (null == ViewLookup.findChildById(root, R.id.pitchSeekBar)) {
                i = R.id.pitchSeekBar;
            } else if (null == ViewLookup.findChildById(root, R.id.pitchText)) {
                i = R.id.pitchText;
            } else if (null == ViewLookup.findChildById(root, R.id.playButton)) {
                i = R.id.playButton;
            } else if (null == ViewLookup.findChildById(root, R.id.postPhonemeDecimal)) {
                i = R.id.postPhonemeDecimal;
            } else if (null == ViewLookup.findChildById(root, R.id.postPhonemeSeekBar)) {
                i = R.id.postPhonemeSeekBar;
            } else if (null == ViewLookup.findChildById(root, R.id.postPhonemeText)) {
                i = R.id.postPhonemeText;
            } else if (null == ViewLookup.findChildById(root, R.id.prePhonemeDecimal)) {
                i = R.id.prePhonemeDecimal;
            } else if (null == ViewLookup.findChildById(root, R.id.prePhonemeSeekBar)) {
                i = R.id.prePhonemeSeekBar;
            } else if (null == ViewLookup.findChildById(root, R.id.prePhonemeText)) {
                i = R.id.prePhonemeText;
            } else if (null == ViewLookup.findChildById(root, R.id.progressBar)) {
                i = R.id.progressBar;
            } else if (null == ViewLookup.findChildById(root, R.id.resetButton)) {
                i = R.id.resetButton;
            } else if (null == ViewLookup.findChildById(root, R.id.saveButton)) {
                i = R.id.saveButton;
            } else if (null == ViewLookup.findChildById(root, R.id.sequentialNum)) {
                i = R.id.sequentialNum;
            } else if (null == ViewLookup.findChildById(root, R.id.shareButton)) {
                i = R.id.shareButton;
            } else if (null == ViewLookup.findChildById(root, R.id.speedDecimal)) {
                i = R.id.speedDecimal;
            } else if (null == ViewLookup.findChildById(root, R.id.speedSeekBar)) {
                i = R.id.speedSeekBar;
            } else if (null == ViewLookup.findChildById(root, R.id.speedText)) {
                i = R.id.speedText;
            } else if (null == ViewLookup.findChildById(root, R.id.textInput)) {
                i = R.id.textInput;
            } else if (null == ViewLookup.findChildById(root, R.id.volumeDecimal)) {
                i = R.id.volumeDecimal;
            } else if (null == ViewLookup.findChildById(root, R.id.volumeSeekBar)) {
                i = R.id.volumeSeekBar;
            } else if (null == ViewLookup.findChildById(root, R.id.volumeText)) {
                i = R.id.volumeText;
            }
            // Reports the missing view by its resource name, so a layout edit that drops or
            // renames an ID fails here at startup.
            if (i != 0) {
                throw new NullPointerException("Missing required view with ID: ".concat(
                        root.getResources().getResourceName(i)
                ));
            }
            // The layout root must be a ConstraintLayout, or this cast throws. It becomes the only
            // child of a new ScrollView so the long form can scroll.
            ConstraintLayout layout = (ConstraintLayout) root;
            sv = new ScrollView(this);
            sv.addView(layout);
        }
        // The findViewById calls below search this content view, so they must come after
        // setContentView.
        setContentView(sv);

        // View取得
        playButton = findViewById(R.id.playButton);
        saveButton = findViewById(R.id.saveButton);
        shareButton = findViewById(R.id.shareButton);
        resetButton = findViewById(R.id.resetButton);
        textInput = findViewById(R.id.textInput);
        charaSelect = findViewById(R.id.charaSelect);
        errorMessage = findViewById(R.id.errorMessage);
        progressBar = findViewById(R.id.progressBar);
        clearButton = findViewById(R.id.clearButton);
        sequentialNum = findViewById(R.id.sequentialNum);
        shareButton.setEnabled(false);

        speedSeekBar = findViewById(R.id.speedSeekBar);
        speedDecimal = findViewById(R.id.speedDecimal);
        pitchSeekBar = findViewById(R.id.pitchSeekBar);
        pitchDecimal = findViewById(R.id.pitchDecimal);
        intonationSeekBar = findViewById(R.id.intonationSeekBar);
        intonationDecimal = findViewById(R.id.intonationDecimal);
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        volumeDecimal = findViewById(R.id.volumeDecimal);
        prePhonemeSeekBar = findViewById(R.id.prePhonemeSeekBar);
        prePhonemeDecimal = findViewById(R.id.prePhonemeDecimal);
        postPhonemeSeekBar = findViewById(R.id.postPhonemeSeekBar);
        postPhonemeDecimal = findViewById(R.id.postPhonemeDecimal);

        // 初回起動時にはインストール用アクティビティを起動
        SharedPreferences installed_info =
                getSharedPreferences("installedInfo", MODE_PRIVATE);
        // Any single missing item starts installation. The agreement flag defaults to false and
        // both version strings default to empty, so a key that was never written counts the same
        // as an empty one.
        if (!installed_info.getBoolean("agreed", false)
                || "".equals(installed_info.getString("dic_version", ""))
                || "".equals(installed_info.getString("model_commit", ""))) {
            Intent intent = new Intent(this, InstallActivity.class);
            // The engine is not started in this branch; the install activity's result arrives
            // through installLauncher's callback.
            installLauncher.launch(intent);
        } else {
            // エンジンの開始
            bindService(new Intent(this, EngineManager.class),
                    engineConnection, BIND_AUTO_CREATE);
            startService(new Intent(this, EngineManager.class));
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Teardown runs only when engineManager has been assigned. Playback is stopped before the
        // service is told to stop and the connection is released.
        if (engineManager != null) {
            engineManager.stopPlay();
            engineManager.stopSelf();
            unbindService(engineConnection);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.change_save_dir) {
            openSaveDirPicker(false); // フォルダ選択を開く
        } else if (itemId == R.id.stop_process) {
            new EngineTask(this, 3).start();
        } else if (itemId == R.id.restart_engine) {
            new EngineTask(this, 4).start();
        } else if (itemId == R.id.preferences) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        }
        // Returning true marks every item as handled, including IDs that match none of the
        // branches.
        return true;
    }

    /**
     * 全EditTextのフォーカスを外す
     */
    public final void reset_focuses() {
        speedDecimal.clearFocus();
        pitchDecimal.clearFocus();
        intonationDecimal.clearFocus();
        volumeDecimal.clearFocus();
        prePhonemeDecimal.clearFocus();
        postPhonemeDecimal.clearFocus();
    }

    /**
     * 音声合成の設定のデフォルト設定
     */
    public final void resetDefaults() {
        // Each field's text and its slider position are set separately, so changing a default
        // means updating both to match the range given to bindSlider for that slider.
        speedDecimal.setText("1.00");
        speedSeekBar.setProgress(50);
        pitchDecimal.setText("0.00");
        pitchSeekBar.setProgress(15);
        intonationDecimal.setText("1.00");
        intonationSeekBar.setProgress(100);
        volumeDecimal.setText("1.00");
        volumeSeekBar.setProgress(100);
        prePhonemeDecimal.setText("0.10");
        prePhonemeSeekBar.setProgress(10);
        postPhonemeDecimal.setText("0.10");
        postPhonemeSeekBar.setProgress(10);
    }

    /**
     * 保存先ダイアログを開く
     *
     * @param is_shared_audio true なら別のランチャーで結果を受け取る
     */
    public final void openSaveDirPicker(boolean is_shared_audio) {
        // ACTION_OPEN_DOCUMENT_TREE exists only from Lollipop on, so on older devices the picker
        // silently does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // フォルダ選択を開く
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // 書き込みの権限を付与する
        intent.addFlags(
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        );

        // ランチャー起動
        (is_shared_audio ? altSaveDirLauncher : saveDirLauncher)
                .launch(intent);
    }

    /**
     * 保存先選択時の処理
     *
     * @param result 選択したフォルダ
     * @return 保存先を変更できたかどうか
     */
    public final boolean handleSaveDirResult(ActivityOutcome result) {
        // A cancelled picker, a missing intent or a missing URI each return false and leave
        // saveDirPath and prefs unchanged.
        if (result.resultCode != RESULT_OK) {
            return false;
        }

        Intent data = result.data;
        if (data == null) {
            return false;
        }

        Uri uri = data.getData();
        if (uri == null) {
            return false;
        }

        // 保存先を永続化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Taking the persistable permission, available from KitKat on, keeps the stored URI
            // usable after a restart, when onCreate reads it back from prefs.
            UriPermissions.takePersistable(getContentResolver(), uri);
        }

        // prefsに保存先URIを保存する
        prefs.editor.putString("saveDirUri", uri.toString()).apply();

        // The in-memory path is updated after the preference write, so both hold the same URI when
        // this returns true.
        saveDirPath = uri.toString(); // 保存先を変更

        return true; // すべての処理が成功した場合、trueを返す
    }

    /**
     * エラーメッセージのセット
     * @param msg メッセージの内容
     */
    public final void showErrorMessage(String msg) {
        // Posting to the UI thread lets this be called from background threads, because views may
        // only be changed on the main thread.
        runOnUiThread(new UiTask(this, 4, msg));
    }

    /**
     * Sets the slider maximum to right minus left, so left -15 and right 15 give progress from 0
     * to 30. It then attaches a change listener to the slider and a focus listener to the text
     * field. The focus listener receives its values in the order middle, right, left, which
     * differs from this method's parameter order.
     */
    public final void bindSlider(
            SeekBar slide_bar, EditText edit_text, int left, int middle, int right
    ) {
        // スライダーの範囲と、入力欄との連動を設定する
        slide_bar.setMax(right - left);
        slide_bar.incrementProgressBy(1);
        slide_bar.setOnSeekBarChangeListener(new SliderChangeListener(this, left, edit_text));
        edit_text.setOnFocusChangeListener(
                new DecimalFocusListener(this, edit_text,
                        middle, right, left, slide_bar));
    }
}
