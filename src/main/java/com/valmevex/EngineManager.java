/*
 * Runs as a bound service whose work is done by native methods from the "valmevex" library, loaded
 * when the class is first initialized. Clients get the single EngineBinder from onBind.
 * setDirectories hands the dictionary and model subdirectories of a files directory to native
 * setPath. refreshCharaList splits the native character list into two public arrays.
 * onStartCommand builds a notification, branching by API level, and promotes the service to the
 * foreground with it.
 */
package com.valmevex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ActionExtras;
import unnamed.CompatUtils;
import unnamed.EngineBinder;
import unnamed.Helpers;
import unnamed.NotificationApi29;

public class EngineManager extends Service {
    /**
     * Created once per service instance, so every onBind hands out this same binder.
     */
    public final EngineBinder binder = new EngineBinder(this);
    public String[] charaNames;
    public int[] charaIds;

    static {
        // Loading here, in the static initializer, makes the library available before any native
        // method below can be called. If the library cannot be found, class initialization fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("valmevex");
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return  binder;
    }

    public final void setDirectories(String filesDir) {
        // Both paths sit under filesDir. For example, "/data/x/files" gives a model path of
        // "/data/x/files/model".
        setPath(Helpers.concat(filesDir, "/dict"), filesDir + "/model");
    }

    public final void refreshCharaList() {
        // The casts below expect element 0 to be a String[] and element 1 an int[]. Any other
        // shape throws ClassCastException, and fewer than two elements throws
        // ArrayIndexOutOfBoundsException.
        Object[] result = getCharaList();
        charaNames = (String[]) result[0];
        // The arrays are stored exactly as returned, with no length check between them.
        charaIds = (int[]) result[1];
    }

    // フォアグラウンドサービス用の通知を作成して常駐させる
    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        // On O and later a notification must name an existing channel, and the builder created
        // further down uses this id. Creating a channel whose id already exists on a later start
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("ForegroundServiceChannel", "Foreground Service Channel", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        Intent mainIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. On recent Android versions a PendingIntent
        // must declare its mutability, which FLAG_IMMUTABLE does.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE
        );

        // Nothing is ever added to these lists, so each branch below that acts only when one of
        // them has elements is skipped.
        ArrayList actions = new ArrayList<>();
        ArrayList persons = new ArrayList<>();
        ArrayList invisibleActions = new ArrayList<>();
        // A blank Notification used only as a source of default values. Apart from when, icon and
        // audioStreamType set here, its fields keep their defaults of 0 or null.
        final Notification notif = new Notification();
        notif.when = System.currentTimeMillis();
        notif.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList<String> people = new ArrayList<>();
        notif.icon = R.drawable.ic_launcher_foreground;
        ArrayList actionExtras = new ArrayList<>();
        Bundle extras = new Bundle();

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "ForegroundServiceChannel");
        } else {
            builder = new Notification.Builder(this);
        }

        // notif.flags is 0, so ongoing, only-alert-once, auto-cancel and the full-screen priority
        // flag all come out false.
        builder.setWhen(notif.when)
                .setSmallIcon(notif.icon, notif.iconLevel)
                .setContent(notif.contentView)
                .setTicker(notif.tickerText, null)
                .setVibrate(notif.vibrate)
                .setLights(notif.ledARGB, notif.ledOnMS, notif.ledOffMS)
                .setOngoing((notif.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notif.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notif.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notif.defaults)
                .setContentTitle("VOICEVOX for Android 実行中")
                .setContentText(null)
                .setContentInfo(null)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(notif.deleteIntent)
                .setFullScreenIntent(null, (notif.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null)
                .setNumber(0)
                .setProgress(0, 0, false);

        // Below Lollipop the sound is tied to a stream type. From Lollipop on it is set with
        // audioAttributes in the branch further down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSound(notif.sound, notif.audioStreamType);
        }

        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(Notification.PRIORITY_DEFAULT);

        // アクションは登録していないので通常ここには入らない
        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            Helpers.consume(actionIterator.next());
            throw null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(true);
        }

        // Applies only to KitKat, below Lollipop. Both sources are empty here, so EXTRA_PEOPLE is
        // never added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<String> extraPeople = CompatUtils.mergeLists(CompatUtils.personNames(persons), people);
            if (extraPeople != null && !extraPeople.isEmpty()) {
                extras.putStringArray(Notification.EXTRA_PEOPLE, extraPeople.toArray(new String[extraPeople.size()]));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setLocalOnly(false)
                    .setGroup(null)
                    .setGroupSummary(false)
                    .setSortKey(null);
        }

        // Stays null unless invisibleActions has elements, so on N and later setExtras normally
        // receives null.
        Bundle wearExtensionData = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(null)
                    .setColor(Notification.COLOR_DEFAULT)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(null)
                    .setSound(notif.sound, notif.audioAttributes);
            // Before P, person names are merged with people; from P on, only people is used. Both
            // are empty here, so no person is added.
            List<String> finalPeople = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? CompatUtils.mergeLists(CompatUtils.personNames(persons), people) : people;
            if (finalPeople != null && !finalPeople.isEmpty()) {
                for (String person : finalPeople) {
                    builder.addPerson(person);
                }
            }

            if (invisibleActions.size() > 0) {
                Bundle wearBundle = new Bundle();
                Bundle existingWearBundle = wearBundle.getBundle("android.car.EXTENSIONS");
                Bundle finalWearBundle = existingWearBundle != null ? existingWearBundle : new Bundle();
                Bundle unreadExtensions = new Bundle(finalWearBundle);
                Bundle actionsBundle = new Bundle();
                if (invisibleActions.size() > 0) {
                    Helpers.consume(invisibleActions.get(0));
                    throw null;
                }
                finalWearBundle.putBundle("invisible_actions", actionsBundle);
                unreadExtensions.putBundle("invisible_actions", actionsBundle);
                wearBundle.putBundle("android.car.EXTENSIONS", finalWearBundle);
                extras.putBundle("android.car.EXTENSIONS", unreadExtensions);
                wearExtensionData = wearBundle;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, the extras bundle assembled above does not reach the notification. Only
            // the pre-N build paths apply it.
            builder.setExtras(wearExtensionData).setRemoteInputHistory((CharSequence[]) null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
                    .setSettingsText(null)
                    .setShortcutId(null)
                    .setTimeoutAfter(0L)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // The literal is never empty, so on O and later this always clears sound, defaults,
            // lights and vibration. The channel's own settings then govern alerting.
            if (!TextUtils.isEmpty("ForegroundServiceChannel")) {
                builder.setSound(null)
                        .setDefaults(0)
                        .setLights(0, 0, 0)
                        .setVibrate(null);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                Helpers.consume(personIterator.next());
                throw null;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // These helpers are called only on API 29 and later.
            NotificationApi29.setAllowContextualActions(builder, true);
            NotificationApi29.clearBubbleMetadata(builder);
        }

        Notification notification;
        // The condition reduces to API N or later. Below N, the branches differ only in when
        // extras are applied. KitKat-watch up to N, and KitKat itself, set extras before build.
        // Below KitKat, extras are merged into the built notification afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = builder.build();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    notification = builder.build();
                    Bundle nExt = CompatUtils.getExtras(notification);
                    Bundle extCopy = new Bundle(extras);
                    // The copy drops every key the built notification already has, so existing
                    // values win. For example, if both bundles contain "android.people", the built
                    // one is kept.
                    for (String key : extras.keySet()) {
                        if (nExt.containsKey(key)) {
                            extCopy.remove(key);
                        }
                    }
                    nExt.putAll(extCopy);
                    SparseArray<Bundle> actionExtrasMap = ActionExtras.buildMap(actionExtras);
                    if (actionExtrasMap != null) {
                        CompatUtils.getExtras(notification).putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                    }
                } else {
                    SparseArray<Bundle> actionExtrasMap = ActionExtras.buildMap(actionExtras);
                    if (actionExtrasMap != null) {
                        extras.putSparseParcelableArray("android.support.actionExtras", actionExtrasMap);
                    }
                    builder.setExtras(extras);
                    notification = builder.build();
                }
            } else {
                builder.setExtras(extras);
                notification = builder.build();
            }
        }
        // startForeground rejects an id of 0, so a fixed non-zero id is used. The same
        // notification slot is reused on every start.
        startForeground(1, notification);

        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service on its own.
        return START_NOT_STICKY;
    }

    /**
     * These signatures link by JNI to the library loaded above. Renaming a method or changing a
     * parameter type makes the call fail with UnsatisfiedLinkError.
     */
    public native String initEngine(boolean useGpu, boolean useSecondaryCl);

    public native String getProgress(long percent);

    public native void setPath(String dictPath, String modelPath);

    public native Object[] getCharaList();

    public native void passWav(boolean raw, int maxSize, Object target);

    public native void stopPlay();

    public native String writeText(String text, int styleIdInt);

    public native String generateWav(int styleId, String text, float speedScale, float pitchScale, float intonationScale, float volumeScale, float prePhonemeLength, float postPhonemeLength, boolean outputStereo, int outputSamplingRate);
}
