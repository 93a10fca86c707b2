/*
 * Tests the device-facing bridge methods: location and Bluetooth permissions, the heart-rate
 * sensor's scan, connection and readings, the settings screens, battery status and the route
 * carried by a notification tap. Bluetooth is switched on before each test, and each test builds
 * its own host. Permission answers go through the host's dialog handling, driven by setujuiIzin,
 * while other device state is set directly on Robolectric shadows. After each call that opens a
 * screen, layarBerikut reads the intent that was started. Where checkActivities is on, only
 * intents registered through adaLayar can start, which lets a test force the app onto its fallback
 * screens.
 */
package id.sylavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** Heart-rate sensor, permissions, settings screens and the notification route, through the bridge. */
public class PerangkatTest extends UjiDasar {
    private static BluetoothAdapter adapter() {
        // Tests read and change the Bluetooth adapter's shadow through this one accessor.
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The phone's Bluetooth is on. */
    @Before
    public void nyalakan() { shadowOf(adapter()).setEnabled(true); }

    /** The device has an app that answers this intent. */
    private static void adaLayar(Intent i) {
        // A single ResolveInfo naming an activity in the settings package is enough for the
        // package manager to resolve the intent.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Layar";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(i, ri);
    }

    @Test
    public void izinLokasiDimintaLaluStatusDepanLatar() throws Exception {
        TuanRumah tuan = new TuanRumah();
        // setujuiIzin is still empty, so the host denies the dialog and depan is false.
        JSONObject d = data(tuan.panggil("izinLokasi", "{}"));
        assertFalse(d.getBoolean("depan"));
        // From now on the dialog grants fine location, giving depan true but latar still false.
        tuan.setujuiIzin.add(Manifest.permission.ACCESS_FINE_LOCATION);
        d = data(tuan.panggil("izinLokasi", "{}"));
        assertTrue(d.getBoolean("depan"));
        assertFalse(d.getBoolean("latar"));
        // Background location is granted straight on the shadow rather than through a dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(data(tuan.panggil("izinLokasi", "{}")).getBoolean("latar"));
    }

    @Test
    public void hrIzinMemintaBluetoothDanCariDitolakSaatMati() throws Exception {
        TuanRumah tuan = new TuanRumah();
        // Both Bluetooth runtime permissions are granted at the dialog; together with the adapter
        // being on this gives izin and aktif true.
        tuan.setujuiIzin.add(Manifest.permission.BLUETOOTH_SCAN);
        tuan.setujuiIzin.add(Manifest.permission.BLUETOOTH_CONNECT);
        JSONObject d = data(tuan.panggil("hrIzin", "{}"));
        assertTrue(d.getBoolean("izin"));
        assertTrue(d.getBoolean("aktif"));
        shadowOf(adapter()).setEnabled(false);
        assertFalse(data(tuan.panggil("hrIzin", "{}")).getBoolean("aktif"));
        // While the adapter is off, hrCari is refused with BLUETOOTH_MATI rather than starting a
        // scan.
        assertEquals("BLUETOOTH_MATI", galat(tuan.panggil("hrCari", "{}")));
    }

    @Test
    public void hrCariMengembalikanTerpasangDanHasilPindai() throws Exception {
        TuanRumah tuan = new TuanRumah();
        BluetoothDevice polar = adapter().getRemoteDevice("AA:00:00:00:00:01");
        shadowOf(polar).setName("Polar H10");
        shadowOf(polar).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice speaker = adapter().getRemoteDevice("AA:00:00:00:00:02");
        shadowOf(speaker).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Two bonded devices: a named LE device and a classic device; the classic one is expected
        // to be left out.
        shadowOf(adapter()).setBondedDevices(Set.of(polar, speaker));

        // Sent without waiting, so the scan stays open while a result is injected.
        String id = tuan.kirim("{\"pluginId\":\"LifeNative\",\"methodName\":\"hrCari\",\"options\":{}}");
        BluetoothDevice sabuk = adapter().getRemoteDevice("BB:00:00:00:00:03");
        // The app's scan callback is the only one registered; it is handed an unnamed device at
        // −60 dBm with no scan record.
        shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next()
            .onScanResult(0, new ScanResult(sabuk, null, -60, 0));
        // After 5 s there is still no answer, and one more second brings it, so the scan ends
        // somewhere between 5 and 6 s.
        tuan.majukan(5000);
        assertTrue(tuan.tunggu(id, 0) == null);
        tuan.majukan(1000);
        JSONArray p = data(tuan.tunggu(id, 1000)).getJSONArray("perangkat");
        // The bonded LE device comes first with "(terpasang)" appended to its name, then the
        // scanned one under a default name.
        assertEquals(2, p.length());
        assertEquals("AA:00:00:00:00:01", p.getJSONObject(0).getString("alamat"));
        assertEquals("Polar H10 (terpasang)", p.getJSONObject(0).getString("nama"));
        assertEquals("BB:00:00:00:00:03", p.getJSONObject(1).getString("alamat"));
        assertEquals("Sensor detak jantung", p.getJSONObject(1).getString("nama"));
        // The scan is stopped once the answer has been given.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void hrHubungMengirimStatusDanDetakLaluPutus() throws Exception {
        TuanRumah tuan = new TuanRumah();
        // Both listeners are subscribed before connecting, so the connection's status events
        // arrive under these callbackIds.
        String status = tuan.dengar("detakStatus");
        String detak = tuan.dengar("detak");
        // hrHubung without alamat is refused.
        assertEquals("alamat kosong", galat(tuan.panggil("hrHubung", "{}")));

        String alamat = "CC:00:00:00:00:04";
        data(tuan.panggil("hrHubung", "{\"alamat\":\"" + alamat + "\"}"));
        // The app opened a GATT client to that address; the test plays the sensor's side on it.
        BluetoothGatt gatt = shadowOf(adapter().getRemoteDevice(alamat)).getBluetoothGatts().get(0);
        // The service found by discovery: the heart-rate service with a notify measurement
        // characteristic and its CCCD descriptor.
        BluetoothGattService layanan = new BluetoothGattService(DetakJantung.LAYANAN, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ukur = new BluetoothGattCharacteristic(DetakJantung.UKUR,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ukur.addDescriptor(new BluetoothGattDescriptor(DetakJantung.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        layanan.addCharacteristic(ukur);
        shadowOf(gatt).addDiscoverableService(layanan);
        shadowOf(gatt).notifyConnection(alamat);
        tuan.putar();
        // Status events come in order: terhubung on connection, then siap once discovery has found
        // the heart-rate service.
        assertEquals("terhubung", tuan.tunggu(status, 1000).getJSONObject("data").getString("status"));
        assertEquals("siap", tuan.tunggu(status, 1000).getJSONObject("data").getString("status"));

        // 8-bit 72, 16-bit 300 (out of range), 16-bit 130, 8-bit 25 (out of range), flag 16-bit but one byte: 90
        byte[][] bacaan = {{0, 72}, {1, 0x2C, 1}, {1, (byte) 130, 0}, {0, 25}, {1, 90}};
        // Each reading goes straight into the app's GATT callback, as a sensor's notification
        // would.
        for (byte[] b : bacaan) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ukur, b);
        tuan.putar();
        // Only three readings become detak events, in order; the two out-of-range values produce
        // none.
        for (int bpm : new int[] {72, 130, 90}) {
            assertEquals(bpm, tuan.tunggu(detak, 1000).getJSONObject("data").getInt("bpm"));
        }
        // A zero wait finds no fourth event.
        assertTrue(tuan.tunggu(detak, 0) == null);

        data(tuan.panggil("hrPutus", "{}"));
        // hrPutus closes the GATT client.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void sensorTanpaLayananDetakDilaporkan() throws Exception {
        TuanRumah tuan = new TuanRumah();
        String status = tuan.dengar("detakStatus");
        String alamat = "DD:00:00:00:00:05";
        data(tuan.panggil("hrHubung", "{\"alamat\":\"" + alamat + "\"}"));
        BluetoothGatt gatt = shadowOf(adapter().getRemoteDevice(alamat)).getBluetoothGatts().get(0);
        // a device with only a battery service
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
            java.util.UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(alamat);
        tuan.putar();
        assertEquals("terhubung", tuan.tunggu(status, 1000).getJSONObject("data").getString("status"));
        // Discovery finds no heart-rate service, so the status is tanpa-layanan rather than siap.
        assertEquals("tanpa-layanan", tuan.tunggu(status, 1000).getJSONObject("data").getString("status"));
        shadowOf(gatt).notifyDisconnection(alamat);
        tuan.putar();
        // A dropped connection is reported as terputus.
        assertEquals("terputus", tuan.tunggu(status, 1000).getJSONObject("data").getString("status"));
    }

    @Test
    public void layarPengaturanDibuka() throws Exception {
        TuanRumah tuan = new TuanRumah();
        // Each call opens a screen for this package: app details, then install-unknown-apps
        // permission, then the battery optimisation request.
        data(tuan.panggil("bukaPengaturanAplikasi", "{}"));
        Intent i = layarBerikut();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:id.sylavo.app", i.getDataString());
        data(tuan.panggil("bukaIzinPasang", "{}"));
        i = layarBerikut();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:id.sylavo.app", i.getDataString());
        data(tuan.panggil("bukaHematBaterai", "{}"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, layarBerikut().getAction());
    }

    @Test
    public void hematBateraiJatuhKeDaftarSaatDialogDitolak() throws Exception {
        TuanRumah tuan = new TuanRumah();
        // With checkActivities on, starting an intent that nothing resolves fails, so the battery
        // optimisation request screen, which has no handler here, cannot open.
        shadowOf(app()).checkActivities(true);
        adaLayar(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        data(tuan.panggil("bukaHematBaterai", "{}"));
        // The app falls back to the battery optimisation list, the only screen registered.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, layarBerikut().getAction());
    }

    @Test
    public void autostartMembukaLayarOemAtauPengaturanAplikasi() throws Exception {
        TuanRumah tuan = new TuanRumah();
        shadowOf(app()).checkActivities(true);
        adaLayar(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:id.sylavo.app")));
        // With only app details resolvable, bukaAutostart opens app details.
        data(tuan.panggil("bukaAutostart", "{}"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, layarBerikut().getAction());

        ComponentName vivo = new ComponentName("com.vivo.permissionmanager",
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        // Once a manufacturer's startup-manager component resolves, that screen is opened in
        // preference to app details.
        adaLayar(new Intent().setComponent(vivo));
        data(tuan.panggil("bukaAutostart", "{}"));
        assertEquals(vivo, layarBerikut().getComponent());
    }

    @Test
    public void statusBateraiMelaporkanBebasDanMerek() throws Exception {
        TuanRumah tuan = new TuanRumah();
        // The manufacturer is set in mixed case; statusBaterai reports it in lower case as merek.
        ShadowBuild.setManufacturer("Xiaomi");
        assertFalse(data(tuan.panggil("statusBaterai", "{}")).getBoolean("bebas"));
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations("id.sylavo.app", true);
        JSONObject d = data(tuan.panggil("statusBaterai", "{}"));
        assertTrue(d.getBoolean("bebas"));
        assertEquals("xiaomi", d.getString("merek"));
    }

    @Test
    public void ruteDariNotifikasiDibacaSekali() throws Exception {
        // The route arrives in the intent that launches the activity, as when a notification tap
        // starts the app.
        TuanRumah tuan = new TuanRumah(new Intent(app(), MainActivity.class).putExtra("rute", "/pesan/ruang?u=7"));
        assertEquals("/pesan/ruang?u=7", data(tuan.panggil("ruteTertunda", "{}")).getString("rute"));
        // The route is handed out once; the next call returns an empty string.
        assertEquals("", data(tuan.panggil("ruteTertunda", "{}")).getString("rute"));

        Intent ketuk = new Intent(app(), MainActivity.class).putExtra("rute", "/pesan")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With the activity already running, the tap reaches it through onNewIntent when the host
        // runs.
        app().startActivity(ketuk);
        tuan.putar();
        // A second tap carrying an absolute https address does not replace the stored /pesan.
        app().startActivity(new Intent(ketuk).putExtra("rute", "https://lain.example/"));
        tuan.putar();
        assertEquals("/pesan", data(tuan.panggil("ruteTertunda", "{}")).getString("rute"));
        assertEquals("", data(tuan.panggil("ruteTertunda", "{}")).getString("rute"));
    }
}
