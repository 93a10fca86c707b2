package id.sylavo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pusat alarm waktu ibadah untuk APK native (Android).
 *
 * Tiap waktu ibadah dijadwalkan lewat AlarmManager, dan saat waktunya tiba
 * receiver ini menyalakan foreground service (AdzanService) yang MEMAINKAN SUARA.
 *
 * Daftar jadwal disimpan di SharedPreferences.
 */
public class AlarmIbadah extends BroadcastReceiver {
    static final String AKSI = "id.sylavo.app.ALARM_IBADAH";
    // id dasar PendingIntent alarm.
    private static final int DASAR_ID = 0x30000000;

    private static SharedPreferences pref(Context c) {
        return c.getSharedPreferences(LifeNativePlugin.PREF, Context.MODE_PRIVATE);
    }

    /**
     * The request code DASAR_ID + i identifies slot i. Extras are not part of intent matching, so
     * pi with a null item still matches the alarm for cancelling.
     */
    private static PendingIntent pi(Context c, int i, JSONObject item) {
        Intent in = new Intent(c, AlarmIbadah.class).setAction(AKSI);
        if (item != null) {
            in.putExtra("judul", item.optString("judul", "Waktunya ibadah"));
            in.putExtra("isi", item.optString("isi", ""));
            in.putExtra("maks", item.optLong("maks", 210_000L));
        }
        return PendingIntent.getBroadcast(c, DASAR_ID + i, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** True kalau sistem mengizinkan alarm tepat-waktu (penting di Android 12+). */
    static boolean bisaTepat(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Always true before Android 12.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
    }

    /** Simpan daftar jadwal lalu pasang alarm-nya. */
    static int jadwalkan(Context c, JSONArray arr) {
        // Must run before saving, because batal also empties the stored list.
        batal(c); // bersihkan yang lama dulu
        pref(c).edit().putString("alarm_daftar", arr.toString()).apply();
        return pasang(c, arr);
    }

    /** Ulangi alarm dari daftar tersimpan. */
    static void jadwalUlang(Context c) {
        try {
            // A missing list means nothing is scheduled. Unparseable data is ignored. Re-setting
            // the same PendingIntent replaces the earlier alarm rather than adding one.
            JSONArray arr = new JSONArray(pref(c).getString("alarm_daftar", "[]"));
            pasang(c, arr);
        } catch (Exception ignored) {}
    }

    /** Pasang alarm untuk tiap jadwal yang waktunya belum lewat. */
    private static int pasang(Context c, JSONArray arr) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long sekarang = System.currentTimeMillis();
        int n = 0;
        // At most 100 slots, matching the range batal cancels. Skipped entries still use up their
        // index.
        for (int i = 0; i < arr.length() && i < 100; i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            // A missing "at" reads as 0 and is skipped as already past.
            long at = item.optLong("at");
            if (at <= sekarang) continue;
            PendingIntent p = pi(c, i, item);
            try {
                if (bisaTepat(c)) {
                    // Exact, and shown to the user as an alarm clock. Without exact permission the
                    // alarm may still fire while idle, but possibly late.
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, null), p);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
                }
                // Counts only alarms that were actually set.
                n++;
            } catch (Exception ignored) {}
        }
        return n;
    }

    /** Batalkan semua alarm waktu ibadah dan kosongkan daftar. */
    static void batal(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 100; i++) {
            try { am.cancel(pi(c, i, null)); } catch (Exception ignored) {}
        }
        pref(c).edit().putString("alarm_daftar", "[]").apply();
    }

    /** Alarm berbunyi → nyalakan foreground service yang memainkan suara. Setelah boot → pasang ulang. */
    @Override public void onReceive(Context c, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { jadwalUlang(c); return; }
        if (!AKSI.equals(intent.getAction())) return;
        Intent svc = new Intent(c, AdzanService.class)
                .putExtra("judul", intent.getStringExtra("judul"))
                .putExtra("isi", intent.getStringExtra("isi"))
                .putExtra("maks", intent.getLongExtra("maks", 210_000L));
        try {
            // Start failures are ignored, so that alarm rings silently not at all.
            ContextCompat.startForegroundService(c, svc);
        } catch (Exception ignored) {}
    }
}
