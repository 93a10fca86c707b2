package id.sylavo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's host under Robolectric. It launches the real MainActivity, so the app registers its
 * plugin itself, and plays the web page's part: each call goes through Capacitor's bridge as the
 * page's JS posts it to "androidBridge", and every answer or event that comes back is collected. It
 * also does what Robolectric leaves to Android: it runs the services that the app starts, stops
 * those that the app or the service itself stops, and answers permission dialogs as the user would.
 */
public class TuanRumah {
    /** Permissions that the user grants when the app asks for them; the others are denied. */
    public final Set<String> setujuiIzin = new HashSet<>();
    /** Every answer and event ("window.Capacitor.fromNative"), in order of arrival. */
    public final List<JSONObject> jawaban = new ArrayList<>();
    /** Prints each answer as it arrives. */
    public boolean cetak = false;
    public final MainActivity aktivitas;
    private final ActivityController<MainActivity> pengendali;
    private final WebView web;
    private final MessageHandler jembatan;
    private final Map<String, ServiceController<? extends Service>> layanan = new HashMap<>();
    private final Set<JSONObject> diambil = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private ShadowActivity.PermissionsRequest dijawab;
    private int nomor = 0, mulaiLayanan = 0;

    public TuanRumah() { this(null); }

    /** Launches MainActivity with the given intent, as a launcher or a notification tap does. */
    public TuanRumah(Intent awal) {
        pengendali = Robolectric.buildActivity(MainActivity.class, awal).setup();
        aktivitas = pengendali.get();
        web = aktivitas.getBridge().getWebView();
        jembatan = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
        putar();
    }

    /** Posts a message as the page's JS does, giving it a callbackId when it has none; returns it. */
    public String kirim(String pesan) throws Exception {
        JSONObject o = new JSONObject(pesan);
        if (!o.has("callbackId")) o.put("callbackId", String.valueOf(++nomor));
        jembatan.postMessage(o.toString());
        putar();
        return o.getString("callbackId");
    }

    /** Calls a LifeNative method and waits for its first answer. */
    public JSONObject panggil(String metode, String opsi) throws Exception {
        String id = kirim("{\"pluginId\":\"LifeNative\",\"methodName\":\"" + metode + "\",\"options\":" + opsi + "}");
        return tunggu(id, 10_000);
    }

    /** Subscribes to a LifeNative event, as the page's addListener does; returns its callbackId. */
    public String dengar(String acara) throws Exception {
        return kirim("{\"pluginId\":\"LifeNative\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"" + acara + "\"}}");
    }

    /** Waits for the first answer with this callbackId that no earlier wait took; null on time-out. */
    public JSONObject tunggu(String id, long ms) {
        JSONObject[] hasil = {null};
        sampai(() -> {
            for (JSONObject o : jawaban) if (id.equals(o.optString("callbackId")) && diambil.add(o)) { hasil[0] = o; return true; }
            return false;
        }, ms);
        return hasil[0];
    }

    /** Lets the device run, the clock going with real time, until the condition holds or ms pass. */
    public boolean sampai(BooleanSupplier syarat, long ms) {
        long akhir = System.nanoTime() / 1_000_000 + ms;
        while (true) {
            putar();
            if (syarat.getAsBoolean()) return true;
            if (System.nanoTime() / 1_000_000 > akhir) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
            majukan(10);
        }
    }

    /** Moves the device's clock on by ms, running each task when it falls due. */
    public void majukan(long ms) {
        ShadowLooper utama = shadowOf(Looper.getMainLooper());
        long akhir = SystemClock.uptimeMillis() + ms;
        putar();
        for (long t; (t = utama.getNextScheduledTaskTime().toMillis()) != 0 && t <= akhir; putar()) {
            utama.runOneTask(); // the clock moves on to the task's time
        }
        if (akhir > SystemClock.uptimeMillis()) utama.idleFor(Duration.ofMillis(akhir - SystemClock.uptimeMillis()));
        putar();
    }

    /** Runs everything that is due now: plugin thread, main thread, services, permission dialogs. */
    public void putar() {
        ShadowLooper utama = shadowOf(Looper.getMainLooper());
        boolean kerja = true;
        while (kerja) {
            catat();
            kerja = false;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l != Looper.getMainLooper() && !shadowOf(l).isIdle()) { shadowOf(l).idle(); kerja = true; }
            }
            while (!utama.isIdle()) { utama.runOneTask(); catat(); kerja = true; }
            kerja |= jalankanLayanan() | jawabIzin() | antarKeAktivitas();
        }
    }

    private void catat() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js == null) return;
        web.evaluateJavascript(null, null);
        String awal = "window.Capacitor.fromNative(";
        if (!js.startsWith(awal)) return;
        try {
            JSONObject o = new JSONObject(js.substring(awal.length(), js.length() - 1));
            jawaban.add(o);
            if (cetak) System.out.println(o);
        } catch (Exception e) { throw new IllegalStateException(js, e); }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean jalankanLayanan() {
        boolean kerja = false;
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String nama = i.getComponent().getClassName();
            ServiceController c = layanan.get(nama);
            try {
                if (c == null) layanan.put(nama, c = Robolectric.buildService((Class) Class.forName(nama), i).create());
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            c.withIntent(i).startCommand(0, ++mulaiLayanan);
            kerja = true;
        }
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = layanan.remove(i.getComponent().getClassName());
            if (c != null) { c.destroy(); kerja = true; }
        }
        for (String nama : new ArrayList<>(layanan.keySet())) {
            if (shadowOf(layanan.get(nama).get()).isStoppedBySelf()) { layanan.remove(nama).destroy(); kerja = true; }
        }
        return kerja;
    }

    /** The device's location is on and its GPS has a fix at lat, lng. */
    public static void beriLokasi(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The running instance of a service, or null. */
    public <T extends Service> T layanan(Class<T> kelas) {
        ServiceController<? extends Service> c = layanan.get(kelas.getName());
        return c == null ? null : kelas.cast(c.get());
    }

    /** MainActivity is singleTask: an intent started for it reaches the running one (onNewIntent). */
    private boolean antarKeAktivitas() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (i == null || i.getComponent() == null || !MainActivity.class.getName().equals(i.getComponent().getClassName())) return false;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        pengendali.newIntent(i);
        return true;
    }

    /** The user answers the permission dialog; the answer goes back as Android returns it. */
    private boolean jawabIzin() {
        ShadowActivity.PermissionsRequest r = shadowOf(aktivitas).getLastRequestedPermission();
        if (r == null || r == dijawab) return false;
        dijawab = r;
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (dialog != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        int[] hasil = new int[r.requestedPermissions.length];
        for (int k = 0; k < hasil.length; k++) {
            String izin = r.requestedPermissions[k];
            if (setujuiIzin.contains(izin)) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(izin);
            hasil[k] = aktivitas.checkSelfPermission(izin);
        }
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", hasil);
        ReflectionHelpers.callInstanceMethod(Activity.class, aktivitas, "dispatchActivityResult",
            ClassParameter.from(String.class, "@android:requestPermissions:"),
            ClassParameter.from(int.class, r.requestCode),
            ClassParameter.from(int.class, Activity.RESULT_OK),
            ClassParameter.from(Intent.class, data),
            ClassParameter.from(String.class, "izin"));
        return true;
    }
}
