/*
 * Runs a foreground Android service that reads device location and sends it to a server in two
 * modes chosen from shared preferences. The periodic mode posts a plain position with the device
 * token while no live session exists. The live mode encrypts each fix with AES-GCM under every
 * active session's own key and posts it with that session's token. A main-looper runnable re-posts
 * itself every 5 s with live sessions or every 30 s otherwise, re-subscribes listeners when the
 * mode string changes, prunes expired sessions and stops the service once neither mode is wanted.
 * Network posts, tile downloads and encryption run in order on one single-thread executor, while
 * location callbacks and the tick share the main thread.
 */
package id.sylavo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jiwa fitur lokasi di versi native. Dua mode, satu proses:
 *
 *  • Berkala — kirim lokasi tiap N menit selama tidak ada sesi live.
 *  • Live ke pesan — loop 5 dtk selama ada sesi aktif. Beberapa penerima ditangani sekaligus:
 *    ronde yang sama mengirim titik ke semua penerima, terkoalisi per penerima.
 */
public class LokasiService extends Service implements LocationListener {

    /**
     * Channel for the ordinary periodic-sharing card; the live card uses KANAL_LIVE instead.
     */
    private static final String KANAL = "lokasi_latar";
    /**
     * Both card variants are posted under this one id, so perbaruiNotif replaces the foreground
     * notification in place rather than adding a second one.
     */
    private static final int ID_NOTIF = 4721;
    /** Diset true saat layanan berjalan. */
    static volatile boolean berjalan = false;

    private LocationManager locationManager;
    /**
     * Holds only fixes that passed the filters in onLocationChanged; it is the first choice for
     * every live round.
     */
    private Location posisi;                                               // titik ronde terakhir
    /**
     * 999 lies outside any valid latitude or longitude and marks that no map has been drawn yet.
     * petaSibuk stops a second render being queued while one is still pending.
     */
    private double petaLat = 999, petaLng = 999; private long petaWaktu = 0; private boolean petaSibuk = false;
    private final Handler handler = new Handler(Looper.getMainLooper());   // detak layanan, bukan loop kirim
    /**
     * One worker thread means posts, session stops and map renders run strictly in submission
     * order, so a slow request delays everything queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Entries are written on the main thread before the post is queued, so a round counts toward
     * coalescing even if its request later fails.
     */
    private final Map<String, Long> terakhirLive = new HashMap<>();        // sid → waktu kirim terakhir
    private final SecureRandom random = new SecureRandom();
    /**
     * Zero makes the next periodic check fire at once, because now minus zero exceeds any
     * interval.
     */
    private long terakhirBerkala = 0;
    /**
     * Mode key last applied by aturPendengar; clearing it to empty forces the next call to
     * re-register listeners.
     */
    private String modeAktif = "";
    private long terakhirFix = 0;              // kapan lokasi baru benar-benar tiba (untuk aktifkan ulang)

    /** Detak tunggal: jaga loop kirim tetap dibangunkan, cocokkan langganan ke mode, jaga layanan tetap hidup. */
    private final Runnable detak = new Runnable() {
        // Runs on the main looper and reschedules itself at the end, so exactly one chain exists
        // as long as callers remove it before posting.
        @Override public void run() {
            // Checked first so the service stops as soon as neither the periodic flag nor a live
            // session remains.
            if (!perlu(LokasiService.this)) { berhenti(); return; }
            aturPendengar();
            SharedPreferences pref = pref();
            long sekarang = System.currentTimeMillis();
            boolean adaSesi = jumlahSesi(pref) > 0;

            // mode Berkala
            if (pref.getBoolean("berkala", false) && !adaSesi) {
                // Minutes to milliseconds in long arithmetic; the default 15 gives 900,000 ms.
                long interval = pref.getInt("menit", 15) * 60_000L;
                if (sekarang - terakhirBerkala >= interval) {
                    // If no fix exists yet, terakhirBerkala stays unchanged, so the next tick
                    // retries instead of waiting a whole interval.
                    Location fix = terbaikTerakhir();
                    if (fix != null) { terakhirBerkala = sekarang; kirimBerkala(fix); }
                }
            }

            if (adaSesi) {
                // Pruning here also resets the periodic clock and mode when a session has run out,
                // so the switch back to periodic happens within one tick.
                bersihkanSesiKedaluwarsa();
                // The wake lock carries a 10-minute timeout and is re-acquired on every 5 s tick,
                // so it stays held only while ticks keep coming.
                tahanKunciLive();
                // kalau lokasi mandek > 30 dtk, daftar ulang langganan
                if (sekarang - terakhirFix > 30_000) { modeAktif = ""; aturPendengar(); }
                // pompa titik terakhir ke SEMUA penerima; terkoalisi per penerima.
                // onLocationChanged yang mengubah `posisi` berjalan di thread utama (Looper.getMain),
                // sama dengan detak ini, jadi baca bebas.
                Location last = posisi != null ? posisi : terbaikTerakhir();
                // With a 5 s tick and a 10 s per-session gap, each session gets at most one post
                // per 10 s: rounds at 0, 5 and 10 s send at 0 and 10 s, because 10,000 is not
                // below 10,000.
                if (last != null) { kirimLive(last, 10_000); perbaruiPeta(last); }
            } else {
                // No session left means the CPU no longer needs to stay awake between ticks.
                lepasKunciLive();
            }
            // Faster ticks only while live; periodic sending is driven by the interval check
            // above, so 30 s is just its polling granularity.
            handler.postDelayed(this, adaSesi ? 5000 : 30000);
        }
    };

    /** Adakah alasan layanan ini harus hidup? */
    static boolean perlu(Context ctx) {
        // Static so callers without a service instance can decide whether to start it; it reads
        // the same preferences file the service uses.
        SharedPreferences pref = ctx.getSharedPreferences(LifeNativePlugin.PREF, MODE_PRIVATE);
        return pref.getBoolean("berkala", false) || jumlahSesi(pref) > 0;
    }

    /**
     * Counts sessions whose "sampai" lies in the future. A missing "sampai" reads as 0 and counts
     * as expired, and malformed JSON yields 0, so with the periodic flag off the service then
     * stops.
     */
    private static int jumlahSesi(SharedPreferences pref) {
        try {
            JSONArray a = new JSONArray(pref.getString("sesi", "[]"));
            long now = System.currentTimeMillis(); int n = 0;
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optLong("sampai") > now) n++;
            return n;
        } catch (Exception e) { return 0; }
    }

    private SharedPreferences pref() { return getSharedPreferences(LifeNativePlugin.PREF, MODE_PRIVATE); }

    /**
     * Channel and action strings are package-visible so the notification's PendingIntents and
     * other classes can target this service.
     */
    static final String KANAL_LIVE = "live_lokasi";
    static final String AKSI_HENTI_LIVE = "id.sylavo.app.HENTI_LIVE";
    static final String AKSI_JEDA_LIVE = "id.sylavo.app.JEDA_LIVE";

    @Override public void onCreate() { super.onCreate(); locationManager = (LocationManager) getSystemService(LOCATION_SERVICE); }

    /**
     * Each start first handles a card button, then re-enters the foreground and restarts the tick
     * chain.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // tombol di kartu Live Location — lewat layanan yang sama dengan sesi yang dibagikannya
        if (intent != null && AKSI_HENTI_LIVE.equals(intent.getAction())) { hentikanSemuaLive(); }
        // The pause button only flips "live_jeda"; sessions stay stored, and kirimLive checks the
        // flag before every round.
        if (intent != null && AKSI_JEDA_LIVE.equals(intent.getAction())) {
            pref().edit().putBoolean("live_jeda", !pref().getBoolean("live_jeda", false)).apply(); perbaruiNotif(); }
        // After a stop action has emptied the sessions, this check ends the service when the
        // periodic flag is also off.
        if (!perlu(this)) { berhenti(); return START_NOT_STICKY; }
        try {
            Notification n = buatNotif();
            // From API 29 the foreground start declares the location type.
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID_NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(ID_NOTIF, n);
        } catch (Exception e) {
            // The failure text is kept under "galat", the same key every send error uses.
            simpanGalat("Layanan tidak bisa dimulai: " + e.getMessage());
            stopSelf(); return START_NOT_STICKY;
        }
        berjalan = true;
        aturPendengar();
        // sesi baru = berikan ronde segera, tanpa menunggu jam berkala
        if (pref().getLong("paksa", 0) > terakhirBerkala) terakhirBerkala = 0;
        // Removing before posting keeps repeated starts from running two tick chains in parallel.
        handler.removeCallbacks(detak);
        handler.post(detak);
        return START_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Mirrors berhenti and also drops every pending main-thread callback, including queued
     * notification refreshes.
     */
    @Override public void onDestroy() {
        berjalan = false; lepasKunciLive(); handler.removeCallbacksAndMessages(null);
        try { locationManager.removeUpdates(this); } catch (Exception ignored) {}
        // shutdown lets already queued posts finish but refuses new ones.
        executor.shutdown(); super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Releases the live wake lock and listeners before stopForeground and stopSelf, so nothing
     * keeps running after the service is gone.
     */
    private void berhenti() { berjalan = false; lepasKunciLive(); try { locationManager.removeUpdates(this); } catch (Exception ignored) {} stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }

    // ─── Notifikasi ───
    private Notification buatNotif() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when it does not exist yet, on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(KANAL) == null) {
            NotificationChannel ch = new NotificationChannel(KANAL, "Berbagi lokasi", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Menandakan SylaVo sedang membagikan lokasi"); ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        int aktif = jumlahSesi(pref());
        // Any unexpired session switches to the live card; otherwise the periodic card shows the
        // configured interval.
        if (aktif > 0) return notifLive(nm, aktif);
        String pesan = "Lokasi diperbarui tiap " + pref().getInt("menit", 15) + " menit";
        Intent bukaApp = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // When the package has no launch intent, the card is built without a tap action.
        PendingIntent pi = bukaApp == null ? null : PendingIntent.getActivity(this, 0, bukaApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, KANAL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Berbagi lokasi aktif")
            .setContentText(pesan)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW);
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }

    /** Kartu kemampuan "Live Location" — identitas visual berbeda dari berbagi lokasi biasa. */
    private Notification notifLive(NotificationManager nm, int aktif) {
        // High importance gives the card prominence, while sound and vibration are turned off on
        // the channel itself.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(KANAL_LIVE) == null) {
            NotificationChannel ch = new NotificationChannel(KANAL_LIVE, "Live Location",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Tampil selama kamu membagikan Live Location");
            ch.setSound(null, null); ch.enableVibration(false); ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        String penerimaSatu = null, sidSatu = null; int jumlah = 0; long berakhir = 0;
        try {
            JSONArray sesi = new JSONArray(pref().getString("sesi", "[]"));
            // Viewers are counted once each, so two sessions to the same viewer appear as one
            // person.
            long now = System.currentTimeMillis(); HashSet<String> uniq = new HashSet<>();
            for (int i = 0; i < sesi.length(); i++) {
                JSONObject it = sesi.getJSONObject(i); if (it.optLong("sampai") <= now) continue;
                // berakhir becomes the latest end time across live sessions and drives the
                // countdown below.
                berakhir = Math.max(berakhir, it.optLong("sampai"));
                String v = it.optString("viewer", "");
                // With several viewers, penerimaSatu and sidSatu keep the last one seen, but they
                // are used only when exactly one distinct viewer exists.
                if (!v.isEmpty()) { uniq.add(v); penerimaSatu = v; sidSatu = it.optString("sid"); }
            }
            jumlah = uniq.size();
        } catch (Exception ignored) {}
        // ketuk → buka ruang percakapan penerimanya (1 orang) atau daftar percakapan (lebih dari 1)
        String rute = jumlah == 1 && penerimaSatu != null ? "/pesan/ruang?u=" + penerimaSatu + "&peta=" + sidSatu : "/pesan";
        Intent buka = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("rute", rute);
        // Request codes 11, 12 and 13 keep the open, stop and pause PendingIntents apart;
        // FLAG_UPDATE_CURRENT refreshes their extras on each rebuild.
        PendingIntent pBuka = PendingIntent.getActivity(this, 11, buka, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pHenti = PendingIntent.getService(this, 12,
            new Intent(this, LokasiService.class).setAction(AKSI_HENTI_LIVE), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pJeda = PendingIntent.getService(this, 13,
            new Intent(this, LokasiService.class).setAction(AKSI_JEDA_LIVE), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        boolean jeda = pref().getBoolean("live_jeda", false);
        // The end time is shown as hours and minutes, for example 14.05; with no end time the
        // suffix is omitted.
        String akhir = berakhir > 0 ? new SimpleDateFormat("HH.mm", Locale.getDefault()).format(new Date(berakhir)) : "";
        // nama penerima tidak dicetak di notifikasi
        String isi = "Ke " + (jumlah > 0 ? jumlah : aktif) + " orang" + (akhir.isEmpty() ? "" : " · berakhir " + akhir) + " · ketuk untuk melihat peta";

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, KANAL_LIVE)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(jeda ? "Live Location dijeda" : "Kamu sedang membagikan Live Location")
            .setContentText(isi)
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setCategory("location_sharing").setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(0xFF1570B0).setContentIntent(pBuka)
            .addAction(android.R.drawable.ic_menu_mapmode, "Peta penuh", pBuka)
            .addAction(jeda ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                jeda ? "Lanjutkan" : "Jeda", pJeda)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Hentikan", pHenti);
        // The chronometer counts down to the latest session end instead of showing a fixed time.
        if (berakhir > 0) { b.setWhen(berakhir).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true); }
        // peta live: gambar besar berisi posisi terkini, dibuat dari ubin peta nyata di thread latar
        Bitmap peta = this.peta;
        // The volatile field is read once into a local, so a render finishing on the worker thread
        // cannot swap the bitmap mid-build.
        if (peta != null) {
            // Passing a null bigLargeIcon hides the small thumbnail once the card is expanded, so
            // the map is not shown twice.
            b.setLargeIcon(peta).setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(peta).bigLargeIcon((Bitmap) null).setSummaryText(isi));
        } else b.setStyle(new NotificationCompat.BigTextStyle().bigText(isi));
        return b.build();
    }

    /**
     * Written on the executor thread and read on the main thread.
     */
    private volatile Bitmap peta;

    /** Buat gambar peta di sekitar posisi dari ubin OSM, hanya bila belum ada, posisi berpindah ≥ 120 m,
        atau peta sudah berumur 3 menit. */
    private void perbaruiPeta(Location at) {
        // Returns while a render is pending, so fast fixes cannot queue a backlog of downloads.
        if (at == null || petaSibuk) return;
        float[] jarak = new float[1];
        Location.distanceBetween(petaLat, petaLng, at.getLatitude(), at.getLongitude(), jarak);
        long now = System.currentTimeMillis();
        // Redraws when there is no map, or the position moved at least 120 m, or the map is at
        // least 3 minutes old; moving 80 m after 2 minutes keeps the old image.
        if (peta != null && petaLat != 999 && jarak[0] < 120 && now - petaWaktu < 180_000) return;
        petaSibuk = true; final double lat = at.getLatitude(), lng = at.getLongitude();
        executor.execute(() -> {
            try {
                Bitmap b = gambarPeta(lat, lng);
                // State is updated on the worker and the card refresh is posted to the main
                // thread; a failed render leaves the previous map and position in place.
                if (b != null) { peta = b; petaLat = lat; petaLng = lng; petaWaktu = System.currentTimeMillis();
                    handler.post(this::perbaruiNotif); }
            } catch (Exception ignored) {} finally { petaSibuk = false; }
        });
    }

    private Bitmap gambarPeta(double lat, double lng) throws Exception {
        // Zoom 16 with 256-pixel tiles, drawn onto a 512 × 256 card.
        int z = 16, ubin = 256, kartuW = 512, kartuH = 256;
        // World width in pixels at this zoom: 2^16 × 256 = 16,777,216.
        double ukur = Math.pow(2, z) * ubin;
        // Web Mercator x; longitude 0 maps to 8,388,608, the middle of the world.
        double mx = (lng + 180.0) / 360.0 * ukur;
        double rad = Math.toRadians(lat);
        // Web Mercator y; at latitude 0, tan 0 + 1/cos 0 = 1 and log 1 = 0, giving half the world
        // height.
        double my = (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0 * ukur;
        // Top-left pixel of the card, placed so the position falls exactly at its centre.
        double kiriX = mx - kartuW / 2.0, atasY = my - kartuH / 2.0;

        Bitmap kanvas = Bitmap.createBitmap(kartuW, kartuH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(kanvas);
        c.drawColor(Color.rgb(238, 244, 234));                       // alas sebelum ubin tampil / gagal
        int ok = 0;
        // Covers every tile the card overlaps; with kiriX = 1000 the columns run from
        // floor(1000/256) = 3 to floor(1512/256) = 5.
        for (int ux = (int) Math.floor(kiriX / ubin); ux <= (int) Math.floor((kiriX + kartuW) / ubin); ux++)
        for (int uy = (int) Math.floor(atasY / ubin); uy <= (int) Math.floor((atasY + kartuH) / ubin); uy++) {
            // A tile that fails is skipped and the plain background shows through; ok counts the
            // tiles that were drawn.
            Bitmap u = ambilUbin(z, ux, uy); if (u == null) continue; ok++;
            c.drawBitmap(u, (float) (ux * ubin - kiriX), (float) (uy * ubin - atasY), null);
        }
        if (ok == 0) return null;                                    // offline total → biarkan ikon default
        // lingkaran titik kita, persis di tengah karena kartu berpusat di posisi
        Paint cat = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Translucent halo of radius 30, then a white ring and a solid dot, all centred on the
        // card.
        cat.setColor(Color.argb(60, 21, 112, 176)); c.drawCircle(kartuW / 2f, kartuH / 2f, 30, cat);
        cat.setColor(Color.WHITE);                  c.drawCircle(kartuW / 2f, kartuH / 2f, 13, cat);
        cat.setColor(Color.rgb(21, 112, 176));       c.drawCircle(kartuW / 2f, kartuH / 2f, 9, cat);
        // atribusi OSM di pojok kanan bawah
        cat.setColor(Color.argb(200, 255, 255, 255)); c.drawRect(kartuW - 150, kartuH - 20, kartuW, kartuH, cat);
        cat.setColor(Color.rgb(60, 60, 60)); cat.setTextSize(12);
        c.drawText("© OpenStreetMap", kartuW - 144, kartuH - 6, cat);
        return kanvas;
    }

    private Bitmap ambilUbin(int z, int x, int y) {
        HttpURLConnection c = null;
        try {
            // Wraps x into 0..n−1; with n = 65,536, x = −1 becomes 65,535. y is not wrapped.
            int n = 1 << z, xx = ((x % n) + n) % n;
            c = (HttpURLConnection) new URL("https://tile.openstreetmap.org/" + z + "/" + xx + "/" + y + ".png").openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(10000);
            c.setRequestProperty("User-Agent", "SylaVo-Android/1.0 (lokasi.example)");
            // Any status other than 200 returns null, so that tile is just skipped.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) { return BitmapFactory.decodeStream(in); }
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /** Henti dari kartu notifikasi: semua sesi dihapus, lalu tiap sesi diakhiri di server. */
    private void hentikanSemuaLive() {
        // The server address is read before the lock; without it only the local stop happens.
        SharedPreferences pref = pref(); String api = pref.getString("api", null);
        String sesi;
        // Reads and clears under the same lock hapusSesi and bersihkanSesiKedaluwarsa use, so none
        // of them writes an older list back over this one.
        synchronized (pref) {
            sesi = pref.getString("sesi", "[]");
            pref.edit().putString("sesi", "[]").putBoolean("live_jeda", false)
                .putLong("paksa", System.currentTimeMillis()).apply();
        }
        // Clearing modeAktif lets the next aturPendengar switch to periodic settings, and dropping
        // the map keeps a stale image off a later card.
        modeAktif = ""; peta = null;
        if (api == null) return;
        // Works on the copy taken before clearing; each session is ended with its own token, and
        // one failed request does not stop the rest.
        executor.execute(() -> {                      // akhiri tiap sesi di server
            try { JSONArray a = new JSONArray(sesi); for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.getJSONObject(i); JSONObject pb = new JSONObject();
                pb.put("sid", it.optString("sid")); pb.put("henti", true);
                try { post(api + "/api/native/live", it.optString("token"), pb.toString()); } catch (Exception ignored) {}
            } } catch (Exception ignored) {}
        });
    }

    private void perbaruiNotif() {
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_NOTIF, buatNotif()); } catch (Exception ignored) {}
    }

    // ─── Lokasi ───
    private boolean punyaIzin() {
        // Either fine or coarse permission is enough; coarse alone still allows the network
        // provider.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Permission is checked at runtime through punyaIzin before any request is made.
     */
    @SuppressLint("MissingPermission")
    private void aturPendengar() {
        boolean adaSesi = jumlahSesi(pref()) > 0;
        // Returns before modeAktif is updated, so a later call retries once permission is granted.
        if (!punyaIzin()) { simpanGalat("Izin lokasi belum diberikan"); return; }
        int menit = pref().getInt("menit", 15); boolean hemat = pref().getBoolean("hemat", false);
        // aktifkan ulang HANYA saat mode berubah
        String mode = adaSesi ? "live" : ("berkala-" + menit + "-" + hemat);
        if (mode.equals(modeAktif)) return;
        modeAktif = mode;
        // Old requests are removed first so intervals from the previous mode do not keep running
        // alongside the new ones.
        try { locationManager.removeUpdates(this); } catch (Exception ignored) {}
        // Periodic mode samples at half the interval but never faster than once a minute: 15
        // minutes gives 450,000 ms, and 1 minute gives 30,000 raised to 60,000.
        long interval = adaSesi ? 5000 : Math.max(60_000, (long) menit * 30_000); // berkala: sampling tiap setengah interval
        // live selalu intens; berkala boleh hemat (filter 100 m)
        float jarak = (adaSesi || !hemat) ? 0 : 100;
        try {
            // Only enabled providers are requested; onProviderEnabled re-registers when one is
            // switched on later.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, jarak, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException ignored) {}
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, jarak, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException ignored) {}
        // The card is refreshed because a mode change switches between the periodic and live
        // variants.
        perbaruiNotif();
    }

    /** Ambil fix terbaru yang masih layak pakai — terbaik antar penyedia. */
    private Location terbaikTerakhir() {
        // Starts from the filtered fix and takes a system cached one only when it is more than 60
        // s newer: a cached fix from 30 s later is ignored.
        Location b = posisi;
        try {
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = locationManager.getLastKnownLocation(p);
                if (l != null && (b == null || l.getTime() > b.getTime() + 60_000)) b = l;
            }
        } catch (SecurityException ignored) {}
        return b;
    }

    @Override public void onLocationChanged(Location loc) {
        if (loc == null) return;
        // Fixes timestamped more than 5 s before the current one are dropped.
        if (posisi != null && loc.getTime() < posisi.getTime() - 5000) return;        // kunci-waktu membalik
        // A fix more than three times less accurate arriving within 10 s is dropped: after a 10 m
        // fix, a 40 m fix 4 s later is ignored, but the same fix 12 s later is accepted.
        if (posisi != null && loc.hasAccuracy() && posisi.hasAccuracy()
            && loc.getAccuracy() > posisi.getAccuracy() * 3 && loc.getTime() - posisi.getTime() < 10000)
            return;                                                                   // lompatan tidak masuk akal
        posisi = loc;
        terakhirFix = System.currentTimeMillis();
        // Live sessions get the fresh fix straight away, still limited to one post per session per
        // 10 s, and the map may be redrawn.
        if (jumlahSesi(pref()) > 0) { kirimLive(loc, 10_000); perbaruiPeta(loc); return; }
        // mode berkala + hemat: kirim segera karena jarak mencapai ambang
        if (pref().getBoolean("berkala", false) && pref().getBoolean("hemat", false)) {
            long now = System.currentTimeMillis();
            // In saving mode fixes arrive only after 100 m of movement; this 60 s floor still
            // limits how often they are posted.
            if (now - terakhirBerkala > 60_000) { terakhirBerkala = now; kirimBerkala(loc); }
        }
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    /**
     * Clearing the mode forces aturPendengar to request updates from the provider that was just
     * enabled.
     */
    @Override public void onProviderEnabled(String provider) { modeAktif = ""; aturPendengar(); }
    @Override public void onProviderDisabled(String provider) {}

    /**
     * Builds the position payload; missing accuracy, speed or bearing become explicit JSON nulls,
     * and "t" is the fix time in milliseconds.
     */
    private JSONObject isiPosisi(Location l) throws Exception {
        JSONObject o = new JSONObject();
        o.put("lat", l.getLatitude()); o.put("lng", l.getLongitude());
        o.put("acc", l.hasAccuracy() ? (Object) l.getAccuracy() : JSONObject.NULL);
        o.put("spd", l.hasSpeed() ? (Object) l.getSpeed() : JSONObject.NULL);
        o.put("hdg", l.hasBearing() ? (Object) l.getBearing() : JSONObject.NULL);
        o.put("t", l.getTime());
        return o;
    }

    // ─── Kirim: Berkala ───
    private void kirimBerkala(Location loc) {
        final SharedPreferences pref = pref();
        final String api = pref.getString("api", null), token = pref.getString("token", null);
        // Periodic sends need both the server address and the device token; live sends use each
        // session's own token instead.
        if (api == null || token == null) return;
        executor.execute(() -> {
            // A 30 s wake lock covers one request whose connect and read timeouts are 15 s each.
            PowerManager.WakeLock wl = kunciBangun();              // jaga CPU sampai POST beres
            try {
                int st = post(api + "/api/native/lokasi", token, isiPosisi(loc).toString());
                // Success records the send time and clears the stored error; 401 gets its own
                // message asking the user to reconnect.
                if (st == 200) pref.edit().putLong("terakhir", System.currentTimeMillis()).putString("galat", "").apply();
                else if (st == 401) simpanGalat("Token perangkat tidak berlaku. Buka menu Lokasi untuk menyambung ulang.");
                else simpanGalat("Server membalas " + st);
            } catch (Exception e) { simpanGalat("Gagal mengirim: " + e.getMessage()); }
            finally { if (wl != null && wl.isHeld()) wl.release(); }
        });
    }

    // ─── Kirim: Live (beberapa penerima, masing-masing terenkripsi kuncinya sendiri) ───
    private void kirimLive(Location loc, long jedaPerSesi) {
        final SharedPreferences pref = pref();
        final String api = pref.getString("api", null); if (api == null) return;
        // While paused, sessions stay stored and nothing is posted.
        if (pref.getBoolean("live_jeda", false)) return;          // dijeda dari kartu notifikasi → sesi tetap ada, kirim berhenti
        try {
            JSONArray sesi = new JSONArray(pref.getString("sesi", "[]"));
            long now = System.currentTimeMillis();
            // The plaintext is built once and encrypted separately for every session that is due.
            final byte[] payload = isiPosisi(loc).toString().getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < sesi.length(); i++) {
                final JSONObject it = sesi.getJSONObject(i); final String sid = it.optString("sid");
                // Expired sessions are skipped here even before the tick prunes them.
                if (it.optLong("sampai") <= now) continue;                        // sudah kedaluwarsa
                // terkoalisi per penerima: paling sering sekali tiap jedaPerSesi
                Long lalu = terakhirLive.get(sid);
                if (lalu != null && now - lalu < jedaPerSesi) continue;
                // The time is stored before the post is queued, so a failing session is not
                // retried before its gap has passed.
                terakhirLive.put(sid, now);
                executor.execute(() -> {
                    try {
                        // The AES key size follows from the decoded length of the session's
                        // "kunci" value.
                        byte[] kunci = Base64.decode(it.getString("kunci"), Base64.NO_WRAP);
                        // A fresh random 12-byte IV per message; GCM must never reuse an IV with
                        // the same key.
                        byte[] iv = new byte[12]; random.nextBytes(iv);
                        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
                        ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kunci, "AES"), new GCMParameterSpec(128, iv));
                        byte[] cipher = ci.doFinal(payload);                      // tag 16 byte ikut di belakang
                        JSONObject pb = new JSONObject();
                        pb.put("sid", sid);
                        pb.put("cipher", Base64.encodeToString(cipher, Base64.NO_WRAP));
                        pb.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
                        // Each session posts with its own token; the body carries only the session
                        // id, ciphertext and IV.
                        int st = post(api + "/api/native/live", it.getString("token"), pb.toString());
                        // 410 or 404 means the server has ended the session, so it is removed
                        // locally and no further rounds go to it.
                        if (st == 410 || st == 404) hapusSesi(sid);               // berhenti/kedaluwarsa → lepas jadwal
                        else if (st == 200) pref.edit().putLong("terakhir", System.currentTimeMillis()).putString("galat", "").apply();
                    } catch (Exception e) { simpanGalat("Live gagal: " + e.getMessage()); }
                });
            }
        } catch (Exception e) { simpanGalat("Live gagal: " + e.getMessage()); }
    }

    /**
     * Called on the executor thread after a 410 or 404 reply.
     */
    private synchronized void hapusSesi(String sid) {
        // Every writer of "sesi" reads and writes it holding the one shared preferences object, so
        // a stop made meanwhile on another thread is not undone by this thread's older copy.
        synchronized (pref()) { try {
            JSONArray lama = new JSONArray(pref().getString("sesi", "[]"));
            JSONArray baru = new JSONArray();
            for (int i = 0; i < lama.length(); i++) if (!sid.equals(lama.getJSONObject(i).optString("sid"))) baru.put(lama.getJSONObject(i));
            pref().edit().putString("sesi", baru.toString()).apply();
        } catch (Exception ignored) {} }
        // Mode and listener changes are handed to the main thread, where modeAktif and listener
        // registration are otherwise handled.
        handler.post(() -> { modeAktif = ""; if (!perlu(this)) berhenti(); else aturPendengar(); }); // tak ada sesi tersisa → lepas GPS live
    }

    /** Buang sesi yang sudah kedaluwarsa; bila ada yang dibuang, atur ulang mode dan jadwal berkala. */
    private void bersihkanSesiKedaluwarsa() {
        // Runs on the main thread from the tick, under the same lock as the other writers of
        // "sesi".
        synchronized (pref()) { try {
            JSONArray lama = new JSONArray(pref().getString("sesi", "[]"));
            JSONArray baru = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < lama.length(); i++) if (lama.getJSONObject(i).optLong("sampai") > now) baru.put(lama.getJSONObject(i));
            if (baru.length() != lama.length()) {
                // Writes only when something was removed, stamping "paksa" so a later start also
                // sends a periodic report at once.
                pref().edit().putString("sesi", baru.toString()).putLong("paksa", now).apply();
                // Zeroing the periodic clock makes the first tick without sessions send a periodic
                // report straight away.
                modeAktif = ""; terakhirBerkala = 0;
            }
        } catch (Exception ignored) {} }
    }

    private void tahanKunciLive() {
        try {
            // The lock is created once and reused for the life of the service.
            if (kunciLive == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                kunciLive = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sylavo:live-lokasi");
                // Not reference counted, so the repeated acquire calls on every tick do not stack
                // and a single release frees it.
                kunciLive.setReferenceCounted(false);
            }
            kunciLive.acquire(10 * 60 * 1000L);
        } catch (Exception ignored) {}
    }
    private void lepasKunciLive() { try { if (kunciLive != null && kunciLive.isHeld()) kunciLive.release(); } catch (Exception ignored) {} }

    private PowerManager.WakeLock kunciLive;
    /**
     * Each periodic send gets its own lock that times out after 30 s even if never released; null
     * is returned if it cannot be created.
     */
    private PowerManager.WakeLock kunciBangun() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sylavo:kirim-lokasi");
            wl.acquire(30_000); return wl;
        } catch (Exception e) { return null; }
    }

    /**
     * Returns only the HTTP status and leaves its meaning to the caller; connection errors
     * propagate as exceptions.
     */
    private int post(String urlStr, String bearer, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            c.setRequestMethod("POST"); c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + bearer);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            return c.getResponseCode();
        } finally { c.disconnect(); }
    }

    /**
     * Errors go under "galat"; successful sends clear the same key.
     */
    private void simpanGalat(String pesan) { pref().edit().putString("galat", pesan).apply(); }
}
