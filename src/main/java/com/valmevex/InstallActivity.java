/*
 * Takes the user through the terms, then a dictionary download prompt, then a model download
 * prompt, each a dialog that cannot be cancelled. onCreate shows the terms unless "agreed" is
 * already stored. showDictDownloadDialog skips straight to the model step when the stored
 * dic_version matches its constant. showModelDownloadDialog finishes with RESULT_OK when the
 * stored model_commit matches. Button handling is given to DeclineClickListener and
 * AcceptClickListener with stage 0, 1 or 2. downloadFile fetches a URL into a .tmp file, resuming
 * where that file left off, and renames it when done.
 */
package com.valmevex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import unnamed.AcceptClickListener;
import unnamed.BaseActivity;
import unnamed.DeclineClickListener;
import unnamed.HtmlText;
import unnamed.PreferenceHolder;

public class InstallActivity extends BaseActivity {
    /**
     * Set in onCreate. Both show methods read it, so they must not run before onCreate.
     */
    public PreferenceHolder prefsHelper;
    /**
     * Null until onCreate runs, then the same object as this.
     */
    public InstallActivity activity = null;
    public String dictPath;
    public String modelPath;
    public static final int DEFAULT_FLAG = 0;

    // ディレクトリを中身ごと再帰的に削除
    public static void deleteRecursively(File file) {
        // Children are deleted first because File.delete does not remove a directory that still
        // has entries.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        String html = "<h1>利用規約</h1><h2>許諾内容</h2>" +
                "<li>1. 商用・非商用問わず利用することができます</li>" +
                "<li>2. 作成された音声を利用する際は、各音声ライブラリの規約に従ってください</li>" +
                "<li>3. 作成された音声の利用を他者に許諾する際は、当該他者に対し本許諾内容の 2 及び 3 の遵守を義務付けてください</li>" +
                "<h2>禁止事項</h2>" +
                "<li>本ソフトウェアの全てまたは一部を無断で再配布すること</li>" +
                "<li>逆コンパイル・リバースエンジニアリング及びこれらの方法を公開すること</li>" +
                "<li>製作者または第三者に不利益をもたらす行為</li>" +
                "<li>公序良俗に反する行為</li>" +
                "<h2>免責事項</h2>" +
                "<p>本ソフトウェアにより生じた損害・不利益について、製作者は一切の責任を負いません。</p>" +
                "<h2>その他</h2>" +
                "<p>ご利用の際は VOICEVOX を利用したことがわかるクレジット表記が必要です。</p>";
        super.onCreate(savedInstanceState);
        activity = this;
        ScrollView scrollView = new ScrollView(activity);
        setContentView(scrollView);
        // The model path matches the one EngineManager.setDirectories builds from the same files
        // directory.
        dictPath = activity.getFilesDir() + "/dict";
        modelPath = activity.getFilesDir() + "/model";

        // 利用規約に同意してればDLダイアログを表示、してなければ同意ダイアログを表示
        prefsHelper = new PreferenceHolder(this);
        if(prefsHelper.preferences.getBoolean("agreed", false)){
            showDictDownloadDialog();
        }else {
            // Without back-key or outside-touch cancellation, only the two buttons can close the
            // dialog.
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            // バックキーを制御
            alertDialog.setCancelable(false);
            // その他の部分も制御
            alertDialog.setCanceledOnTouchOutside(false);

            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            TextView tv = new TextView(activity);
            tv.setTextSize(15);
            // HTML解析
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tv.setText(HtmlText.parse(html, DEFAULT_FLAG));
            } else {
                tv.setText(Html.fromHtml(html));
            }
            tv.setPadding(20, 20, 20, 20);

            ScrollView scrollUseView = new ScrollView(activity);

            // Full width with wrapped height inside a ScrollView, so long terms text can scroll
            // within the dialog.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollUseView.setLayoutParams(params);

            // 文字の部分をスクロールに追加
            scrollUseView.addView(tv);
            // 中身の文字にスクロールを追加
            linearLayout.addView(scrollUseView);

            alertDialog.setView(linearLayout);

            //ボタン設定
            // 拒否ボタン
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "拒否", new DeclineClickListener(this, 0));
            // 同意ボタン
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "同意", new AcceptClickListener(this, alertDialog, 0));
            alertDialog.show();
        }
    }

    public final void showDictDownloadDialog() {
        final String DICT_VERSION = "1.11";

        // A missing key returns "", which never equals "1.11", so a first run always prompts. A
        // stored older value such as "1.10" prompts as well.
        if(DICT_VERSION.equals(prefsHelper.preferences.getString("dic_version", ""))){
            showModelDownloadDialog();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            // バックキーを制御
            alertDialog.setCancelable(false);
            // その他の部分も制御
            alertDialog.setCanceledOnTouchOutside(false);
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(activity);
            tv.setTextSize(15);
            tv.setText("辞書データをダウンロードします。約23MBのデータ通信と130MB程度の容量を使います。");
            tv.setPadding(20, 20, 20, 20);
            linearLayout.addView(tv);
            alertDialog.setView(linearLayout);
            //ボタン設定
            // キャンセルボタン
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "キャンセル", new DeclineClickListener(this, 1));
            // ダウンロードボタン
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ダウンロード", new AcceptClickListener(this, alertDialog, 1));
            alertDialog.show();
        }
    }

    public final void showModelDownloadDialog() {
        final String MODEL_COMMIT = "10325ce562442e95a3a3bf1b2d8b95be5a9c4f5e";

        // When the stored value matches, no dialog is shown; the activity returns RESULT_OK and
        // closes.
        if(MODEL_COMMIT.equals(prefsHelper.preferences.getString("model_commit", ""))) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }else {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            // バックキーを制御
            alertDialog.setCancelable(false);
            // その他の部分も制御
            alertDialog.setCanceledOnTouchOutside(false);
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(activity);
            tv.setTextSize(15);
            tv.setText("モデルデータをダウンロードします。約1GBのデータ通信と容量を使います。");
            tv.setPadding(20, 20, 20, 20);
            linearLayout.addView(tv);
            alertDialog.setView(linearLayout);
            //ボタン設定
            // キャンセルボタン
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "キャンセル", new DeclineClickListener(this, 2));
            // ダウンロードボタン
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ダウンロード", new AcceptClickListener(this, alertDialog, 2));
            alertDialog.show();
        }
    }

    /**
     * Downloads into savePath + ".tmp" and renames it to savePath when complete. The loop ends
     * when savePath exists, when the server answers with a code other than 200 or 206, or when an
     * IOException (an error answer among them) has ended the activity with result -2.
     */
    public final void downloadFile(String urlStr, String savePath) {
        // Declared outside the loop so the IOException handler can close whatever was opened.
        // Blocking network I/O and sleeps occur here, so calling this on the main thread throws
        // NetworkOnMainThreadException.
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        File tmpFile;
        // 中断からの再開ができるような仕組みを使ってるから気を付けて変更するんだゾ
        while (true) {
            try {
                // This check is also what ends the loop after a successful rename on the previous
                // pass.
                if (new File(savePath).exists()) {
                    break;
                }
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection =
                        (HttpURLConnection) url.openConnection();
                // 接続タイムアウトと読み込みタイムアウトは20秒
                urlConnection.setConnectTimeout(20 * 1000);
                urlConnection.setReadTimeout(20 * 1000);
                // テンポラリファイル上のバイト数を取得してそれ以降からダウンロードするような細工を入れる
                long tmpLength = new File(savePath + ".tmp").length();
                if (tmpLength > 0) {
                    urlConnection.setRequestProperty("Range", "bytes=" + tmpLength + "-");
                }
                // ここでつなぐ
                DataInputStream dataInputStream = new DataInputStream(urlConnection.getInputStream());
                tmpFile = new File(savePath + ".tmp");
                int responseCode = urlConnection.getResponseCode();
                // 206 means the server honoured the Range request, so bytes are appended. 200
                // means the whole body is sent again, so the temporary file is truncated and
                // rewritten from the start.
                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    fileOutputStream =
                            new FileOutputStream(tmpFile, true);
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    fileOutputStream =
                            new FileOutputStream(tmpFile, false);
                } else {
                    // Other success codes, such as 204, leave the loop without setting a result or
                    // finishing the activity.
                    return;
                }
                inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                inputStream.close();

                // The rename result is not checked; the exists check on the next pass decides
                // whether the loop ends.
                tmpFile.renameTo(new File(savePath));
            } catch (UnknownHostException | ConnectException ignored
            ) {
                // DNS解決や接続のエラー時は待ってからリトライする
            } catch (IOException e) {
                // それ以外のエラーはエラー内容を結果として返して終了する
                // ループもここで抜ける
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
                Intent intent = new Intent();
                intent.putExtra("errMsg", urlStr + "のダウンロードに失敗: error=" + e);
                // -2 is this activity's own failure code, carrying an errMsg extra. For example, a
                // read stalling past 20 seconds raises SocketTimeoutException, an IOException, and
                // lands here.
                setResult(-2, intent);
                finish();
                return;
            }
            // Reached after a successful pass and after DNS or connect failures. Those failures
            // retry every second without limit, resuming from the current .tmp length.
            try {
                // リトライ前に1秒待つ
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
