/*
 * Decides on each start whether the voice engine can be used, from the private "installedInfo"
 * preferences. If the agreed flag is false or either stored version string is empty, it opens
 * MainActivity, returns RESULT_CANCELED and finishes. Otherwise it binds EngineManager through
 * engineConnection, and onStop unbinds only when engineManager is non-null.
 */
package com.valmevex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import unnamed.EngineServiceConnection;

/**
 * Entry check for voice data. It sends the user to MainActivity when the terms are not accepted or
 * either installed version is missing, and otherwise binds EngineManager.
 */
public class CheckVoiceData extends Activity {
    /**
     * Nothing in this class assigns this field, so unless it is set from outside, onStop skips
     * unbindService.
     */
    public EngineManager engineManager = null;
    public final EngineServiceConnection engineConnection = new EngineServiceConnection(this, 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onStart(){
        super.onStart();

        // 同意していない、またはデータがないなら
        if(!haveDownloadAgreed() || haveDicVer().equals("") || haveModelVer().equals("")) {
            //MainActivityへ遷移
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            setResult(RESULT_CANCELED, new Intent());
            finish();
            // Without this return, bindService would still run on an activity that has already
            // called finish.
            return;
        }
        bindService(new Intent(this, EngineManager.class), engineConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onStop(){
        super.onStop();

        if(engineManager != null) {
            unbindService(engineConnection);
        }
    }

    private boolean haveDownloadAgreed(){
        SharedPreferences preferences = getSharedPreferences("installedInfo", MODE_PRIVATE);
        return preferences.getBoolean("agreed", false);
    }

    private String haveDicVer(){
        SharedPreferences preferences = getSharedPreferences("installedInfo", MODE_PRIVATE);
        // A missing key yields the empty default, which onStart treats the same as data not
        // installed.
        return preferences.getString("dic_version","");
    }

    private String haveModelVer(){
        SharedPreferences preferences = getSharedPreferences("installedInfo", MODE_PRIVATE);
        return preferences.getString("model_commit","");
    }
}
