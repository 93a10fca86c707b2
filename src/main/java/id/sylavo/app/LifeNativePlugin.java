/*
 * Capacitor plugin "LifeNative" that gives the web page native Android features. It downloads an
 * update APK over HTTPS into the cache and opens the system installer. It handles location
 * permissions and periodic or live location sending by LokasiService, plus battery and autostart
 * settings screens, heart-rate sensors through DetakJantung, and prayer alarms through AlarmIbadah
 * and AdzanService. Settings and sessions are shared through the "lifenative" preferences:
 * location methods write their values there and then start, refresh or stop LokasiService.
 * Progress and readings reach the page as listener events ("unduh", "detak", "detakStatus"), not
 * as call results. When pasangApk resolves with status "izin", the page is expected to call
 * bukaIzinPasang and then pasangUlang, which reuses the same downloaded file.
 */
package id.sylavo.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SylaVo Native Plugin — binding Capacitor ke fitur Android: pembaruan APK,
 * lokasi, detak jantung, dan alarm adzan.
 */
@CapacitorPlugin(
    name = "LifeNative",
    permissions = {
        @Permission(
            alias = "lokasi",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        ),
        // Bluetooth runtime hanya dibutuhkan di Android 12+; di bawah itu
        // dipakai alias "lokasi".
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            }
        )
    }
)
public class LifeNativePlugin extends Plugin {

    // Preference file name shared with MainActivity, which writes the "rute" key that ruteTertunda
    // later reads and removes.
    static final String PREF = "lifenative";

    // Guard agar dua unduhan tidak berjalan bersamaan.
    private volatile boolean mengunduh = false;

    // Fixed path cache/update/sylavo-update.apk, shared by pasangApk and pasangUlang so a finished
    // download can be installed later without downloading again; the directory is created on
    // demand.
    private File berkasApk() {
        File dir = new File(getContext().getCacheDir(), "update");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "sylavo-update.apk");
    }

    /** Boleh membuka pemasang? Selalu ya di bawah Android 8. */
    private boolean bisaPasangApk() {
        // Below Android 8 there is no per-app install permission to check, and
        // canRequestPackageInstalls only exists from that version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return getContext().getPackageManager().canRequestPackageInstalls();
    }

    /** Info versi terpasang + apakah izin pemasangan sudah ada. */
    @PluginMethod
    public void info(PluginCall call) {
        // If the package lookup fails, versi falls back to "" and kode to 0, but bisaPasang and
        // plugin are still returned.
        JSObject ret = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            long kode;
            // getLongVersionCode (Android 9+) returns a long; older versions only have the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                kode = pi.getLongVersionCode();
            } else {
                kode = pi.versionCode;
            }
            ret.put("versi", pi.versionName);
            ret.put("kode", kode);
        } catch (Exception e) {
            ret.put("versi", "");
            ret.put("kode", 0);
        }
        ret.put("bisaPasang", bisaPasangApk());
        // Versi plugin natif aktif.
        ret.put("plugin", 5);
        call.resolve(ret);
    }

    /** Buka layar sistem untuk "izinkan pasang dari sumber ini". */
    @PluginMethod
    public void bukaIzinPasang(PluginCall call) {
        // Below Android 8 no per-app screen exists, so the call resolves without opening anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    /** Unduh APK lalu buka pemasangnya. */
    @PluginMethod
    public void pasangApk(PluginCall call) {
        final String url = call.getString("url");
        if (url == null || !url.startsWith("https://")) {
            call.reject("URL APK tidak valid");
            return;
        }
        // Only one download at a time: the flag is set here and cleared in the finally block
        // whether the thread succeeds, fails or returns early.
        if (mengunduh) {
            call.reject("Unduhan sedang berjalan");
            return;
        }
        mengunduh = true;
        // The call is settled exactly once, from the worker thread; progress goes out as "unduh"
        // listener events instead.
        call.setKeepAlive(false);

        // Runs on a separate thread because Android forbids network I/O on the main thread.
        new Thread(() -> {
            File berkas = berkasApk();
            // The partial file sits in the same directory as the target, so renameTo at the end is
            // a move within one directory.
            File sementara = new File(berkas.getParentFile(), "sylavo-update.part");
            HttpURLConnection koneksi = null;
            try {
                koneksi = (HttpURLConnection) new URL(url).openConnection();
                koneksi.setConnectTimeout(20000);
                koneksi.setReadTimeout(30000);
                // HttpURLConnection follows redirects only within the same protocol, so an https
                // URL that redirects to http ends with a non-200 code and is rejected below.
                koneksi.setInstanceFollowRedirects(true);
                int kode = koneksi.getResponseCode();
                // Any status other than 200 fails the download, and the message includes the code.
                if (kode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Server membalas " + kode);
                }
                // This is -1 when the server sends no length.
                long total = koneksi.getContentLengthLong();
                long terbaca = 0;
                int lastPersen = -1;
                try (InputStream in = koneksi.getInputStream();
                     OutputStream out = new FileOutputStream(sementara)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        terbaca += n;
                        // Example: total 10,000,000 and terbaca 2,500,000 give 25. An event is
                        // sent only when the integer percent changes, so at most 101 events are
                        // sent. When total is unknown, persen stays -1, which equals the starting
                        // lastPersen, so no event is sent. The product is computed as a long, so
                        // large files do not overflow.
                        int persen = total > 0 ? (int) (terbaca * 100 / total) : -1;
                        if (persen != lastPersen) {
                            lastPersen = persen;
                            JSObject ev = new JSObject();
                            ev.put("persen", persen);
                            ev.put("bytes", terbaca);
                            ev.put("total", total);
                            notifyListeners("unduh", ev);
                        }
                    }
                }
                // Pindahkan berkas sementara ke tempatnya agar pemasang tidak
                // membaca berkas setengah jadi.
                if (berkas.exists()) berkas.delete();
                // renameTo reports failure by returning false, not by throwing, so it is turned
                // into an exception here to reach the reject path.
                if (!sementara.renameTo(berkas)) {
                    throw new Exception("Gagal menyimpan berkas");
                }

                JSObject res = new JSObject();
                // The permission is checked only after the download, so the APK stays on disk and
                // pasangUlang can use it once permission is granted.
                if (!bisaPasangApk()) {
                    // Izin pemasangan belum ada: berkas tetap tersimpan untuk
                    // dilanjutkan lewat pasangUlang.
                    res.put("status", "izin");
                    call.resolve(res);
                    return;
                }
                // Errors here, such as a FileProvider misconfiguration, fall to the catch block
                // and reject with "Unduh gagal".
                bukaPemasang(berkas);
                res.put("status", "pemasang");
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Unduh gagal: " + e.getMessage());
            } finally {
                // The finally block also runs after the early return at 182, so the connection is
                // always released and the busy flag always cleared.
                if (koneksi != null) koneksi.disconnect();
                mengunduh = false;
            }
        }).start();
    }

    /** Lanjutkan pemasangan setelah izin sumber tak dikenal diberikan. */
    @PluginMethod
    public void pasangUlang(PluginCall call) {
        // Does not download; it only uses the file pasangApk left at berkasApk.
        File berkas = berkasApk();
        if (!berkas.exists()) {
            call.reject("Berkas pembaruan belum diunduh");
            return;
        }
        // Still without permission, the call resolves (not rejects) with "izin", so the page can
        // route the user back to bukaIzinPasang.
        if (!bisaPasangApk()) {
            JSObject res = new JSObject();
            res.put("status", "izin");
            call.resolve(res);
            return;
        }
        try {
            bukaPemasang(berkas);
            JSObject res = new JSObject();
            res.put("status", "pemasang");
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Gagal membuka pemasang: " + e.getMessage());
        }
    }

    private void bukaPemasang(File berkas) {
        Context ctx = getContext();
        Uri uri = FileProvider.getUriForFile(
            ctx, ctx.getPackageName() + ".fileprovider", berkas);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(i);
    }

    // ── Izin & layanan lokasi berkala ──────────────────────────────────────

    /** Minta izin lokasi bila belum ada, lalu kembalikan status izin. */
    @PluginMethod
    public void izinLokasi(PluginCall call) {
        // If the alias is not granted, Capacitor shows the prompt and later passes the same call
        // to izinLokasiHasil; otherwise it resolves at once.
        if (getPermissionState("lokasi") != PermissionState.GRANTED) {
            requestPermissionForAlias("lokasi", call, "izinLokasiHasil");
            return;
        }
        call.resolve(statusIzin());
    }

    // Resolves whatever the user chose; the page reads depan and latar to see the outcome.
    @PermissionCallback
    private void izinLokasiHasil(PluginCall call) {
        call.resolve(statusIzin());
    }

    // Checks the real permissions directly. depan is true if either fine or coarse location is
    // granted. The "lokasi" alias never requests background location, so on Android 10+ latar
    // becomes true only when the user grants it in settings.
    private JSObject statusIzin() {
        JSObject ret = new JSObject();
        boolean depan = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Latar belakang dianggap ok di bawah Android 10 karena tanpa kontrol
        // tambahan; di atasnya harus eksplisit di-grant.
        boolean latar = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        ret.put("depan", depan);
        ret.put("latar", latar);
        return ret;
    }

    /** Arahkan ke pengaturan aplikasi — tempat "Izinkan sepanjang waktu" dipilih. */
    @PluginMethod
    public void bukaPengaturanAplikasi(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // Same file as PREF, so MainActivity, the service side and this plugin see the same keys.
    private SharedPreferences pref() {
        return getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Nyalakan layanan latar. */
    private void jalankanLayanan() {
        // ContextCompat uses startForegroundService on Android 8+ and plain startService below.
        Intent i = new Intent(getContext(), LokasiService.class);
        ContextCompat.startForegroundService(getContext(), i);
    }

    /** Mulai kirim lokasi berkala. */
    @PluginMethod
    public void lokasiMulai(PluginCall call) {
        String api = call.getString("api");
        String token = call.getString("token");
        if (api == null || token == null) {
            call.reject("api dan token wajib");
            return;
        }
        // Only foreground permission is required to start; background permission is reported by
        // status() but not enforced.
        if (!statusIzin().getBoolean("depan", false)) {
            // Tanpa izin, jangan pura-pura aktif: kembalikan kode yang bisa
            // dikenali halaman.
            call.reject("IZIN");
            return;
        }
        // The interval is clamped to 5..120 minutes: 3 becomes 5, 200 becomes 120, and a missing
        // value gives 15.
        int menit = call.getInt("menit", 15);
        pref().edit()
            .putBoolean("berkala", true)
            .putString("api", api)
            .putString("token", token)
            .putInt("menit", Math.max(5, Math.min(120, menit)))
            .putBoolean("hemat", Boolean.TRUE.equals(call.getBoolean("hemat", false)))
            // Tandai supaya layanan otomatis menembak satu kali saat dinyalakan.
            .putLong("paksa", System.currentTimeMillis())
            .apply();
        // The preferences are already applied when the start fails, so status() then shows berkala
        // true while the call rejects.
        try {
            jalankanLayanan();
        } catch (Exception e) {
            call.reject("Gagal memulai layanan: " + e.getMessage());
            return;
        }
        call.resolve(status());
    }

    @PluginMethod
    public void lokasiBerhenti(PluginCall call) {
        // Clears only periodic sending; live sessions stay, and segarkanLayanan keeps the service
        // running if LokasiService.perlu still finds work.
        pref().edit().putBoolean("berkala", false).apply();
        segarkanLayanan();
        call.resolve(status());
    }

    /** Kirim segera tanpa menunggu jadwal. */
    @PluginMethod
    public void lokasiKirimSekarang(PluginCall call) {
        // Updates only the timestamp and restarts the service; start errors are ignored and the
        // current status is returned anyway.
        pref().edit().putLong("paksa", System.currentTimeMillis()).apply();
        try { jalankanLayanan(); } catch (Exception ignored) {}
        call.resolve(status());
    }

    // ── Live tracking ──────────────────────────────────────────────────────

    /** Tambahkan sesi live. */
    @PluginMethod
    public void liveTambah(PluginCall call) {
        // All of api, sid, token, kunci and sampai are required; viewer is optional.
        String api = call.getString("api");
        String sid = call.getString("sid");
        String token = call.getString("token");
        String kunci = call.getString("kunci");
        // Epoch ms arrives as a JSON long, which PluginCall.getDouble does not read.
        Object nilaiSampai = call.getData().opt("sampai");
        // A non-numeric sampai, such as a string, is treated as missing and rejected.
        Double sampai = nilaiSampai instanceof Number ? ((Number) nilaiSampai).doubleValue() : null;
        if (api == null || sid == null || token == null || kunci == null || sampai == null) {
            call.reject("data live tidak lengkap");
            return;
        }
        if (!statusIzin().getBoolean("depan", false)) {
            call.reject("IZIN");
            return;
        }
        // Locks on the SharedPreferences object, which Android returns as one instance per name
        // within the process, so liveTambah and liveHapus do their read-modify-write of "sesi" one
        // at a time.
        synchronized (pref()) { try {
            JSONArray daftar = new JSONArray(pref().getString("sesi", "[]"));
            // Buang sesi lama dengan sid yang sama.
            JSONArray baru = new JSONArray();
            // Keeps at most one entry per sid: an existing sid is dropped here and re-added at the
            // end with the new data.
            for (int i = 0; i < daftar.length(); i++) {
                JSONObject o = daftar.getJSONObject(i);
                if (!sid.equals(o.optString("sid"))) baru.put(o);
            }
            JSONObject es = new JSONObject();
            es.put("sid", sid);
            es.put("token", token);
            es.put("kunci", kunci);
            // Stored as whole epoch milliseconds.
            es.put("sampai", sampai.longValue());
            // The viewer key is left out entirely when not given.
            String viewer = call.getString("viewer");
            if (viewer != null) es.put("viewer", viewer);
            baru.put(es);
            // "api" is the same key lokasiMulai writes, so the most recent caller's endpoint
            // replaces the other's.
            pref().edit()
                .putString("sesi", baru.toString())
                .putString("api", api)
                .apply();
            // Started inside the lock and the try block, so a start failure rejects, but the new
            // session has already been saved.
            jalankanLayanan();
        } catch (Exception e) {
            call.reject("Gagal memulai live: " + e.getMessage());
            return;
        } }
        call.resolve(status());
    }

    /** Selesaikan sesi live. sid kosong berarti semua. */
    @PluginMethod
    public void liveHapus(PluginCall call) {
        // Only a null sid clears everything (writes "[]"); any other value, the empty string
        // included, removes only entries whose sid matches exactly.
        String sid = call.getString("sid");
        synchronized (pref()) { try {
            JSONArray daftar = new JSONArray(pref().getString("sesi", "[]"));
            JSONArray baru = new JSONArray();
            for (int i = 0; i < daftar.length(); i++) {
                JSONObject o = daftar.getJSONObject(i);
                if (sid != null && sid.equals(o.optString("sid"))) continue;
                baru.put(o);
            }
            pref().edit().putString("sesi", sid != null ? baru.toString() : "[]").apply();
        } catch (Exception ignored) {} }
        segarkanLayanan();
        call.resolve(status());
    }

    /** Jalankan layanan bila masih ada yang perlu dikirim, hentikan bila tidak. */
    private void segarkanLayanan() {
        try {
            // LokasiService.perlu decides from the current state; the service is stopped when
            // nothing is left to send, and errors are swallowed.
            if (LokasiService.perlu(getContext())) jalankanLayanan();
            else getContext().stopService(new Intent(getContext(), LokasiService.class));
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void lokasiStatus(PluginCall call) {
        call.resolve(status());
    }

    // Collects saved settings, the service's static berjalan flag, the last send time and error,
    // the stored live-session count, and both permission flags. Defaults (15 minutes, 0, "") match
    // what lokasiMulai assumes when nothing is stored.
    private JSObject status() {
        SharedPreferences p = pref();
        JSObject ret = new JSObject();
        ret.put("berkala", p.getBoolean("berkala", false));
        ret.put("menit", p.getInt("menit", 15));
        ret.put("hemat", p.getBoolean("hemat", false));
        ret.put("berjalan", LokasiService.berjalan);
        ret.put("terakhir", p.getLong("terakhir", 0));
        ret.put("galat", p.getString("galat", ""));
        int jumlahLive = 0;
        // An unparsable session list is reported as 0 live sessions.
        try { jumlahLive = new JSONArray(p.getString("sesi", "[]")).length(); }
        catch (Exception ignored) {}
        ret.put("live", jumlahLive);
        JSObject izin = statusIzin();
        ret.put("izinDepan", izin.getBoolean("depan", false));
        ret.put("izinLatar", izin.getBoolean("latar", false));
        return ret;
    }

    // ── Daya & pengaturan OEM ──────────────────────────────────────────────

    /** Layar pengaturan autostart milik beberapa OEM: paket + activity. */
    private static final String[][] OEM_AUTOSTART = {
        { "com.miui.securitycenter",
          "com.miui.permcenter.autostart.AutoStartManagementActivity" },
        { "com.coloros.safecenter",
          "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
        { "com.vivo.permissionmanager",
          "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
    };

    /** Status optimasi baterai + merek perangkat, untuk memilih teks panduan. */
    @PluginMethod
    public void statusBaterai(PluginCall call) {
        JSObject ret = new JSObject();
        // Defaults to true, so a failed lookup reports no restriction.
        boolean bebas = true;
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            bebas = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (Exception ignored) {}
        ret.put("bebas", bebas);
        // Lowercased so the page can match on the manufacturer name without worrying about case.
        ret.put("merek", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase());
        call.resolve(ret);
    }

    /** Buka dialog sistem "izinkan aplikasi ini tanpa pembatasan". */
    @PluginMethod
    public void bukaHematBaterai(PluginCall call) {
        try {
            // If no activity handles this intent, startActivity throws, and the fallback opens the
            // general battery-optimization list; the call always resolves with no data.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            // Fallback ke daftar semua aplikasi kalau ROM menolak intent ini.
            try {
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    /** Coba buka pengaturan autostart milik OEM. Bila tidak ada, jatuh ke
     *  pengaturan aplikasi umum. */
    @PluginMethod
    public void bukaAutostart(PluginCall call) {
        // Rows are tried in order and the first component that starts wins. A missing activity or
        // a SecurityException is caught and the next row is tried.
        for (String[] oem : OEM_AUTOSTART) {
            try {
                Intent i = new Intent();
                i.setComponent(new ComponentName(oem[0], oem[1]));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                call.resolve();
                return;
            } catch (Exception ignored) {}
        }
        // Fallback: pengaturan aplikasi umum.
        bukaPengaturanAplikasi(call);
    }

    // ── Detak jantung dari sensor ──────────────────────────────────────────

    private DetakJantung hr;

    // Created lazily and kept for the plugin's lifetime, so hrCari, hrHubung and hrPutus all act
    // on the same instance.
    private DetakJantung hr() {
        if (hr == null) hr = new DetakJantung(getContext());
        return hr;
    }

    /**
     * Minta izin Bluetooth (12+) atau lokasi (11-). Mengembalikan status
     * izin sekaligus status Bluetooth nyala/mati.
     */
    @PluginMethod
    public void hrIzin(PluginCall call) {
        // On Android 12+ only the Bluetooth alias is requested; on older versions the location
        // alias is used instead. Both paths end in hrIzinHasil.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            requestPermissionForAlias("bluetooth", call, "hrIzinHasil");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && getPermissionState("lokasi") != PermissionState.GRANTED) {
            requestPermissionForAlias("lokasi", call, "hrIzinHasil");
            return;
        }
        hrIzinHasil(call);
    }

    @PermissionCallback
    private void hrIzinHasil(PluginCall call) {
        // Uses the same version split as hrIzin, so it reports the alias that was actually
        // requested.
        boolean izin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? getPermissionState("bluetooth") == PermissionState.GRANTED
            : getPermissionState("lokasi") == PermissionState.GRANTED;
        JSObject ret = new JSObject();
        ret.put("izin", izin);
        ret.put("aktif", hr().aktif());
        call.resolve(ret);
    }

    /** Cari perangkat detak jantung dan kembalikan daftar alamat + nama. */
    @PluginMethod
    public void hrCari(PluginCall call) {
        // Rejects with the code "BLUETOOTH_MATI" when the adapter is off. Otherwise the call is
        // resolved inside the callback, once DetakJantung delivers pairs of [address, name].
        if (!hr().aktif()) { call.reject("BLUETOOTH_MATI"); return; }
        hr().cari(daftar -> {
            JSONArray perangkat = new JSONArray();
            for (String[] p : daftar) {
                JSObject o = new JSObject();
                o.put("alamat", p[0]);
                o.put("nama", p[1]);
                perangkat.put(o);
            }
            JSObject ret = new JSObject();
            ret.put("perangkat", perangkat);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void hrHubung(PluginCall call) {
        String alamat = call.getString("alamat");
        if (alamat == null) { call.reject("alamat kosong"); return; }
        // Resolves right away, before any connection exists. Readings arrive later as "detak"
        // events carrying bpm and a millisecond timestamp, and state changes arrive as
        // "detakStatus" events.
        hr().hubung(alamat, new DetakJantung.Pendengar() {
            @Override public void detak(int bpm) {
                JSObject ev = new JSObject();
                ev.put("bpm", bpm);
                ev.put("t", System.currentTimeMillis());
                notifyListeners("detak", ev);
            }
            @Override public void status(String jenis) {
                JSObject ev = new JSObject();
                ev.put("status", jenis);
                notifyListeners("detakStatus", ev);
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void hrPutus(PluginCall call) {
        hr().putus();
        call.resolve();
    }

    // ── Adzan ──────────────────────────────────────────────────────────────

    /** Apakah alarm tepat diizinkan? Android 12+ bisa mencabutnya per aplikasi. */
    @PluginMethod
    public void alarmIzin(PluginCall call) {
        JSObject ret = new JSObject();
        // Read before the settings screen opens, so the reply shows the state at call time; the
        // page must call again after the user returns.
        boolean tepat = AlarmIbadah.bisaTepat(getContext());
        if (!tepat && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && Boolean.TRUE.equals(call.getBoolean("minta", false))) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
        ret.put("tepat", tepat);
        call.resolve(ret);
    }

    /**
     * Simpan berkas adzan yang dipilih pengguna. data berupa base64 plus
     * jenis ("sendiri" atau "nada"); berkas lama langsung diganti, jadi
     * satu-satunya berkas audio yang pernah ada di filesDir adalah yang
     * terpilih terakhir.
     */
    @PluginMethod
    public void alarmSimpanAudio(PluginCall call) {
        String data = call.getString("data");
        String jenis = call.getString("jenis", "nada");
        if (data == null) { call.reject("data kosong"); return; }
        try {
            // Malformed Base64 throws IllegalArgumentException and is rejected by the catch block.
            byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
            // The 12 MiB limit (12,582,912 bytes) is checked after decoding, so the whole payload
            // is decoded in memory first.
            if (bytes.length > 12 * 1024 * 1024) {
                call.reject("audio terlalu besar");
                return;
            }
            // FileOutputStream truncates the fixed file, so each save replaces the previous audio.
            File berkas = new File(getContext().getFilesDir(), "alarm_audio.bin");
            try (OutputStream out = new FileOutputStream(berkas)) {
                out.write(bytes);
            }
            // Any jenis other than "sendiri" is stored as "nada"; the byte count is kept for
            // alarmStatus.
            pref().edit()
                .putString("alarm_jenis", "sendiri".equals(jenis) ? "sendiri" : "nada")
                .putInt("alarm_ukuran", bytes.length)
                .apply();
            JSObject ret = new JSObject();
            ret.put("ukuran", bytes.length);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("gagal menyimpan audio: " + e.getMessage());
        }
    }

    /** Pasang ulang alarm adzan. daftar = waktu-waktu alarm. */
    @PluginMethod
    public void alarmJadwalkan(PluginCall call) {
        try {
            // A missing daftar becomes an empty array. Any suara other than "getar" is stored as
            // "file", and it is saved before AlarmIbadah.jadwalkan runs.
            JSArray daftar = call.getArray("daftar", new JSArray());
            String suara = call.getString("suara");
            pref().edit()
                .putString("alarm_suara", "getar".equals(suara) ? "getar" : "file")
                .apply();
            int jumlah = AlarmIbadah.jadwalkan(getContext(), daftar);
            JSObject ret = new JSObject();
            ret.put("terpasang", jumlah);
            ret.put("tepat", AlarmIbadah.bisaTepat(getContext()));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("gagal menjadwalkan: " + e.getMessage());
        }
    }

    @PluginMethod
    public void alarmBatal(PluginCall call) {
        // Resolves without reporting how many alarms were removed.
        AlarmIbadah.batal(getContext());
        call.resolve();
    }

    /** Hentikan adzan yang sedang berbunyi. */
    @PluginMethod
    public void alarmHenti(PluginCall call) {
        // Sends the AKSI_HENTI action to AdzanService; start errors are ignored and the call
        // always resolves.
        try {
            getContext().startService(new Intent(getContext(), AdzanService.class)
                .setAction(AdzanService.AKSI_HENTI));
        } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void alarmStatus(PluginCall call) {
        JSObject ret = new JSObject();
        // berbunyi is AdzanService's static flag. ukuranAudio is 0 and jenisAudio is "" until
        // alarmSimpanAudio has succeeded.
        ret.put("berbunyi", AdzanService.berbunyi);
        ret.put("ukuranAudio", pref().getInt("alarm_ukuran", 0));
        ret.put("jenisAudio", pref().getString("alarm_jenis", ""));
        ret.put("tepat", AlarmIbadah.bisaTepat(getContext()));
        call.resolve(ret);
    }

    /**
     * Rute yang ditulis oleh MainActivity saat notifikasi ditekan; dihapus
     * setelah dibaca.
     */
    @PluginMethod
    public void ruteTertunda(PluginCall call) {
        // Read once: the key is removed right after reading, so a second call returns "".
        // MainActivity stores only routes starting with "/".
        SharedPreferences p = pref();
        String rute = p.getString("rute", "");
        p.edit().remove("rute").apply();
        JSObject ret = new JSObject();
        ret.put("rute", rute);
        call.resolve(ret);
    }
}
