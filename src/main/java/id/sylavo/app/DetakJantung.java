/*
 * Reads heart rate from Bluetooth LE sensors that expose the standard Heart Rate Service. cari
 * gathers candidate sensors (bonded non-Classic devices plus a filtered LE scan) and hands back
 * address/name pairs. hubung connects to one address, enables notifications on the measurement
 * characteristic, and reports connection states and decoded bpm values to a Pendengar. Only one
 * connection is held at a time, in gatt, because hubung calls putus before connecting.
 */
package id.sylavo.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Detak jantung lewat sensor Heart Rate standar — protokol SIG Heart Rate Service
 * (0x180D / 0x2A37). Sensor apa pun yang memakai layanan ini dibaca dengan cara
 * yang sama.
 */
class DetakJantung {
  /**
   * The 16-bit SIG identifiers are expanded with the Bluetooth base UUID. CCCD is the descriptor
   * written to switch notifications on.
   */
  static final UUID LAYANAN = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
  static final UUID UKUR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * Status strings sent are "tidak-ada", "alamat-salah", "terhubung", "terputus", "tanpa-layanan"
   * and "siap". detak only receives values that passed the range check in kirim.
   */
  interface Pendengar {
    void detak(int bpm);
    void status(String keadaan);
  }

  private final Context ctx;
  /**
   * Used only to stop the scan after 6000 ms, so a scan's result callback runs on the main thread.
   */
  private final Handler h = new Handler(Looper.getMainLooper());
  /**
   * Current connection, or null when there is none.
   */
  private BluetoothGatt gatt;

  DetakJantung(Context ctx) {
    this.ctx = ctx.getApplicationContext();
  }

  private BluetoothAdapter adapter() {
    BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
    // A null result is treated by callers as no Bluetooth at all.
    return bm == null ? null : bm.getAdapter();
  }

  boolean aktif() {
    BluetoothAdapter a = adapter();
    return a != null && a.isEnabled();
  }

  /** Mengumpulkan perangkat yang sudah dipasangkan (selain Bluetooth Classic) ditambah
   * hasil pindaian BLE berlayanan 180D selama 6 detik. Hasil: daftar {alamat, nama}
   * lewat callback. */
  void cari(Consumer<List<String[]>> kembali) {
    BluetoothAdapter a = adapter();
    // Keyed by address, so a device both bonded and found by the scan appears once. It keeps its
    // first position, but the scan's name replaces the "(terpasang)" label.
    Map<String, String> hasil = new LinkedHashMap<>();
    // Every path through cari calls kembali exactly once. Here it is called immediately with an
    // empty list.
    if (a == null || !a.isEnabled()) { kembali.accept(new ArrayList<>()); return; }
    // Perangkat terpasang disaring menurut tipe saja, tanpa memeriksa layanannya.
    try {
      for (BluetoothDevice d : a.getBondedDevices()) {
        if (d.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) continue;
        hasil.put(d.getAddress(), nama(d) + " (terpasang)");
      }
    } catch (Exception e) { /* OS menolak */ }
    BluetoothLeScanner sc = a.getBluetoothLeScanner();
    // Without an LE scanner, only the bonded devices are returned, right away.
    if (sc == null) { kembali.accept(daftar(hasil)); return; }
    ScanCallback cb = new ScanCallback() {
      @Override public void onScanResult(int callbackType, ScanResult r) {
        // Repeated results for the same device just overwrite its entry.
        hasil.put(r.getDevice().getAddress(), nama(r.getDevice()));
      }
    };
    List<ScanFilter> filter = new ArrayList<>();
    filter.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(LAYANAN)).build());
    try {
      sc.startScan(filter, new ScanSettings.Builder()
          .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb);
    } catch (Exception e) { kembali.accept(daftar(hasil)); return; }
    h.postDelayed(() -> {
      try { sc.stopScan(cb); } catch (Exception e) { /* abaikan */ }
      kembali.accept(daftar(hasil));
    }, 6000);
  }

  private static String nama(BluetoothDevice d) {
    String n = null;
    // getName bisa ditolak OS; kalau begitu atau kosong, pakai nama umum.
    try { n = d.getName(); } catch (Exception e) { /* OS menolak nama */ }
    // Both null and "" fall back to the generic name.
    return n == null || n.isEmpty() ? "Sensor detak jantung" : n;
  }

  private static List<String[]> daftar(Map<String, String> m) {
    List<String[]> out = new ArrayList<>();
    for (Map.Entry<String, String> e : m.entrySet()) out.add(new String[]{e.getKey(), e.getValue()});
    return out;
  }

  void hubung(String alamat, Pendengar pendengar) {
    putus();
    BluetoothAdapter a = adapter();
    if (a == null) { pendengar.status("tidak-ada"); return; }
    final BluetoothDevice dev;
    // A malformed address throws here and is reported as "alamat-salah".
    try { dev = a.getRemoteDevice(alamat); } catch (Exception e) { pendengar.status("alamat-salah"); return; }
    BluetoothGattCallback cb = new BluetoothGattCallback() {
      @Override public void onConnectionStateChange(BluetoothGatt g, int status, int baru) {
        if (baru == BluetoothProfile.STATE_CONNECTED) {
          pendengar.status("terhubung");
          // Service discovery starts only once connected. Its result arrives in
          // onServicesDiscovered.
          g.discoverServices();
        } else if (baru == BluetoothProfile.STATE_DISCONNECTED) {
          pendengar.status("terputus");
        }
      }
      @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattCharacteristic c = null;
        BluetoothGattService s = g.getService(LAYANAN);
        if (s != null) c = s.getCharacteristic(UKUR);
        if (c == null) { pendengar.status("tanpa-layanan"); return; }
        // This enables delivery on the phone side. The CCCD write below asks the sensor to send,
        // using the value-taking overload from API 33 and setValue beforehand on older versions.
        g.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        if (d != null) {
          if (Build.VERSION.SDK_INT >= 33) {
            g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          } else {
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(d);
          }
        }
        // Reported right after requesting the write, without waiting for its result, and even when
        // the descriptor is missing.
        pendengar.status("siap");
      }
      @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] isi) {
        kirim(isi, pendengar);
      }
      @SuppressWarnings("deprecation")
      @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        // On older versions readings arrive only through this overload. From API 33 it is ignored
        // and the byte-array overload handles them.
        if (Build.VERSION.SDK_INT < 33) kirim(c.getValue(), pendengar);
      }
    };
    gatt = dev.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE);
  }

  // Format pengukuran 0x2A37: byte flag; bit 0 = nilai 16-bit (selain itu satu byte).
  private static void kirim(byte[] isi, Pendengar pendengar) {
    // A payload needs at least the flag byte and one value byte.
    if (isi == null || isi.length < 2) return;
    int flag = isi[0] & 0xFF, bpm;
    // Little-endian: flag 0x01 followed by 0x48 0x00 gives 72. With bit 0 set but only two bytes,
    // the single-byte branch is used.
    if ((flag & 0x01) != 0 && isi.length >= 3) bpm = (isi[1] & 0xFF) | ((isi[2] & 0xFF) << 8);
    else bpm = isi[1] & 0xFF;
    // For example, 72 is passed on, while 0, 25 and 250 are silently dropped.
    if (bpm > 25 && bpm < 250) pendengar.detak(bpm);
  }

  void putus() {
    try {
      // Exceptions are swallowed and the field is cleared regardless, so putus can be called when
      // nothing is connected.
      if (gatt != null) { gatt.disconnect(); gatt.close(); }
    } catch (Exception e) { /* abaikan */ }
    gatt = null;
  }
}
