package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.valmevex.InstallActivity;
import com.valmevex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The install dialogs' positive buttons. id 0 accepts the terms; 1 and 2 download and unpack the
 * dictionary and the model on a worker thread, then go on with the next step on the UI thread.
 */
public class AcceptClickListener implements DialogInterface.OnClickListener, Runnable {
    public final InstallActivity activity;
    public final AlertDialog dialog;
    public final int id;

    public AcceptClickListener(InstallActivity activity, AlertDialog dialog, int id) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialog.dismiss();
        if (id == 0) {
            activity.prefsHelper.preferences.edit()
                    .putBoolean("agreed", true).apply();
            activity.showDictDownloadDialog();
        } else {
            new Thread(this).start();
        }
    }

    /** The download of id 1 (dictionary) or 2 (model), with the version that its dialog compares. */
    @Override
    public final void run() {
        String folder = id == 1 ? activity.dictPath : activity.modelPath;
        String zip = folder + ".zip";
        activity.downloadFile(activity.getString(id == 1 ? R.string.dict_url : R.string.model_url), zip);
        if (activity.isFinishing()) {
            return;
        }
        try {
            InstallActivity.deleteRecursively(new File(folder));
            unzip(new File(zip), new File(folder));
            new File(zip).delete();
        } catch (IOException e) {
            Intent intent = new Intent();
            intent.putExtra("errMsg", zip + "の展開に失敗: error=" + e);
            activity.setResult(-2, intent);
            activity.finish();
            return;
        }
        activity.prefsHelper.preferences.edit()
                .putString(id == 1 ? "dic_version" : "model_commit",
                        id == 1 ? "1.11" : "10325ce562442e95a3a3bf1b2d8b95be5a9c4f5e")
                .apply();
        // The dictionary dialog passes on to the model dialog, which ends the install once both
        // versions are stored.
        activity.runOnUiThread(activity::showDictDownloadDialog);
    }

    private static void unzip(File zip, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[4096];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int len; (len = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
