/*
 * Plays the prayer-time alarm sound or vibration inside a foreground service, started with
 * "judul", "isi" and "maks" extras. onStartCommand posts an ongoing notification, takes a partial
 * wake lock, calls putar to start playback and schedules berhenti after a clamped delay. The
 * timer, the player's completion listener and the notification's stop action all lead to berhenti,
 * which shares hentikanSuara and the wake-lock release with onDestroy. The static berbunyi flag
 * exposes whether a sound is currently active.
 */
package id.sylavo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.io.File;

/**
 * Memainkan SUARA adzan/alarm ibadah sebagai foreground service.
 * Suara alarm tersimpan (alarm_audio.bin) dipakai bila ada; kalau tidak,
 * nada alarm/notifikasi default. Foreground service tipe mediaPlayback.
 */
public class AdzanService extends Service {
    /**
     * Channel ID; on API 26+ buatNotif creates the channel with no sound or vibration, because the
     * player and vibrator produce those themselves.
     */
    static final String KANAL = "adzan";
    static final int ID_NOTIF = 4711;
    /**
     * Action carried by the stop PendingIntent used for both the "Hentikan" button and
     * notification dismissal.
     */
    static final String AKSI_HENTI = "id.sylavo.app.ADZAN_HENTI";
    // ada suara alarm sedang berbunyi?
    static volatile boolean berbunyi = false;

    /**
     * Null whenever nothing is playing; putar creates a fresh player and hentikanSuara releases
     * it.
     */
    private MediaPlayer pemutar;
    private Vibrator getar;
    private PowerManager.WakeLock kunci;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending auto-stop before it is
     * posted again.
     */
    private final Runnable selesai = this::berhenti;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * A null intent is tolerated and falls back to the defaults. The stop action is checked first
     * so that tapping "Hentikan" never starts a new sound.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && AKSI_HENTI.equals(intent.getAction())) {
            berhenti(); return START_NOT_STICKY;
        }
        String judul = intent != null ? intent.getStringExtra("judul") : null;
        String isi = intent != null ? intent.getStringExtra("isi") : null;
        // Playback limit in milliseconds; the default 210000 is 3.5 minutes.
        long maks = intent != null ? intent.getLongExtra("maks", 210_000L) : 210_000L;

        try {
            Notification notif = buatNotif(judul != null ? judul : "Waktunya ibadah",
                    isi != null ? isi : "");
            // API 29+ needs the media-playback foreground type passed explicitly.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID_NOTIF, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID_NOTIF, notif);
            }
        } catch (Exception e) {
            // If the service cannot go foreground it stops without ever playing a sound.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Releases any player left from an earlier start so two sounds never overlap.
        hentikanSuara();
        AdzanService.berbunyi = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            kunci = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sylavo:adzan");
            // Timeout is maks plus 5 s, e.g. 215000 ms by default, so the lock outlives the
            // auto-stop; berhenti releases it earlier.
            kunci.acquire(maks + 5000);
        } catch (Exception ignored) {}

        putar();
        // batas maksimal suara, lalu berhenti sendiri
        h.removeCallbacks(selesai);
        // Clamps the delay to 5 s–10 min: maks 1000 gives 5000, maks 900000 gives 600000, the
        // default 210000 stays unchanged.
        h.postDelayed(selesai, Math.max(5000, Math.min(maks, 600_000)));
        return START_NOT_STICKY;
    }

    private void putar() {
        SharedPreferences sp = getSharedPreferences(LifeNativePlugin.PREF, MODE_PRIVATE);
        String suara = sp.getString("alarm_suara", "file");
        // "getar" means vibration only, repeating until stopped; any other value plays sound plus
        // one vibration pass.
        if ("getar".equals(suara)) { mulaiGetar(true); return; }
        mulaiGetar(false); // alarm juga bergetar
        File f = new File(getFilesDir(), "alarm_audio.bin");
        String jenis = sp.getString("alarm_jenis", "nada");
        try {
            pemutar = new MediaPlayer();
            pemutar.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // The saved file is used only if present and non-empty; it loops unless alarm_jenis is
            // "sendiri", in which case it plays once.
            if (f.exists() && f.length() > 0) {
                pemutar.setDataSource(f.getAbsolutePath());
                pemutar.setLooping(!"sendiri".equals(jenis));
            } else {
                // Default alarm tone, falling back to the notification tone; this fallback always
                // loops.
                Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                pemutar.setDataSource(this, u);
                pemutar.setLooping(true);
            }
            // Fires only for non-looping playback, ending the whole service when the file
            // finishes.
            pemutar.setOnCompletionListener(mp -> berhenti());
            // prepare is synchronous, so a bad file or URI throws into the catch below instead of
            // failing silently later.
            pemutar.prepare();
            pemutar.start();
        } catch (Exception e) {
            // gagal main suara — jangan diam: getar berulang
            hentikanSuara();
            // Any playback failure is replaced by repeating vibration so the alarm is still
            // noticed.
            mulaiGetar(true);
        }
    }

    private void mulaiGetar(boolean ulang) {
        try {
            getar = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Milliseconds: no delay, three 600 ms pulses with 400 ms gaps, then a 1200 ms pause;
            // repeat index 0 loops it, -1 plays once.
            long[] pola = {0, 600, 400, 600, 400, 600, 1200};
            if (getar != null) {
                if (Build.VERSION.SDK_INT >= 26) getar.vibrate(VibrationEffect.createWaveform(pola, ulang ? 0 : -1));
                else getar.vibrate(pola, ulang ? 0 : -1);
            }
        } catch (Exception ignored) {}
    }

    private Notification buatNotif(String judul, String isi) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when missing.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(KANAL) == null) {
            NotificationChannel ch = new NotificationChannel(KANAL, "Alarm waktu ibadah",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Adzan/alarm di setiap waktu ibadah wajib");
            ch.setSound(null, null); // suara di-handle MediaPlayer
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent henti = new Intent(this, AdzanService.class).setAction(AKSI_HENTI);
        // Distinct request codes 1 and 2 keep the stop and open PendingIntents from replacing each
        // other.
        PendingIntent pHenti = PendingIntent.getService(this, 1, henti, flag);
        Intent buka = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pBuka = PendingIntent.getActivity(this, 2, buka, flag);
        return new NotificationCompat.Builder(this, KANAL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(judul).setContentText(isi)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(pBuka)
                .setDeleteIntent(pHenti)
                .addAction(android.R.drawable.ic_media_pause, "Hentikan", pHenti)
                .build();
    }

    /**
     * Safe to call repeatedly: the player is released even if stop throws (a player in its error
     * state), and nulled even if release throws.
     */
    private void hentikanSuara() {
        try { if (pemutar != null) pemutar.stop(); } catch (Exception ignored) {}
        try { if (pemutar != null) pemutar.release(); } catch (Exception ignored) {}
        pemutar = null;
        try { if (getar != null) getar.cancel(); } catch (Exception ignored) {}
    }

    private void berhenti() {
        // Cancels the pending auto-stop so it cannot fire after a manual stop.
        h.removeCallbacks(selesai);
        hentikanSuara();
        AdzanService.berbunyi = false;
        try { if (kunci != null && kunci.isHeld()) kunci.release(); } catch (Exception ignored) {}
        // Removes the notification before the service ends.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        // Repeats berhenti's teardown for when the system destroys the service without berhenti
        // running.
        h.removeCallbacks(selesai);
        hentikanSuara();
        AdzanService.berbunyi = false;
        try { if (kunci != null && kunci.isHeld()) kunci.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
