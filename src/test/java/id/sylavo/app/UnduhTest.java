/*
 * Tests the update download against a local HTTPS host that serves a fixed 3 MiB file. pasangApk
 * downloads it into the cache, reports progress through the "unduh" event and opens the package
 * installer when install permission is granted, answering "izin" otherwise. pasangUlang reopens
 * the saved file. A non-HTTPS URL, a missing file and a second download started while one runs are
 * rejected.
 */
package id.sylavo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.HostHttps;

/** The update download: pasangApk and pasangUlang against the HTTPS file host stand-in. */
public class UnduhTest extends UjiDasar {
    private HostHttps host;
    private final byte[] apk = new byte[3 * 1024 * 1024];
    private TuanRumah tuan;

    @Before
    public void mulai() throws Exception {
        Path folder = Files.createTempDirectory("apk");
        // The fixed seed gives the same bytes on every run, which the byte-for-byte check of the
        // saved file compares against.
        new Random(7).nextBytes(apk);
        Files.write(folder.resolve("sylavo.apk"), apk);
        // Port 0 lets the system pick a free port, read back through host.port() when building
        // URLs.
        host = new HostHttps(System.getProperty("stub.kunci"), System.getProperty("stub.sandi"), 0, folder);
        tuan = new TuanRumah();
    }

    @After
    public void selesai() { host.henti(); }

    private String pasang(String berkas) {
        return "{\"url\":\"https://localhost:" + host.port() + "/" + berkas + "\"}";
    }

    @Test
    public void unduhMembukaPemasangLewatFileProvider() throws Exception {
        // This runs first because nothing has been saved yet; later steps create the file.
        assertEquals("Berkas pembaruan belum diunduh", galat(tuan.panggil("pasangUlang", "{}")));
        // With install permission granted the result is "pemasang", not the "izin" of the next
        // test.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Listening starts before the call so its progress events are collected.
        String unduh = tuan.dengar("unduh");
        assertEquals("pemasang", data(tuan.panggil("pasangApk", pasang("sylavo.apk"))).getString("status"));
        JSONObject ev = null;
        // A zero timeout drains the events already queued; each percent must exceed the previous
        // one, and ev ends as the last event.
        for (JSONObject e; (e = tuan.tunggu(unduh, 0)) != null; ev = e) {
            if (ev != null) assertTrue(e.getJSONObject("data").getInt("persen") > ev.getJSONObject("data").getInt("persen"));
        }
        assertEquals(100, ev.getJSONObject("data").getInt("persen"));
        assertEquals(apk.length, ev.getJSONObject("data").getLong("bytes"));
        assertArrayEquals(apk, Files.readAllBytes(new File(app().getCacheDir(), "update/sylavo-update.apk").toPath()));

        Intent i = layarBerikut();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The cached file update/sylavo-update.apk is exposed as a content URI of the file
        // provider.
        assertEquals("content://id.sylavo.app.fileprovider/update/sylavo-update.apk", i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("pemasang", data(tuan.panggil("pasangUlang", "{}")).getString("status"));
        assertEquals(i.getData(), layarBerikut().getData());
    }

    @Test
    public void tanpaIzinPasangBerkasDisimpanDanStatusIzin() throws Exception {
        assertEquals("izin", data(tuan.panggil("pasangApk", pasang("sylavo.apk"))).getString("status"));
        assertTrue(new File(app().getCacheDir(), "update/sylavo-update.apk").exists());
        assertEquals("izin", data(tuan.panggil("pasangUlang", "{}")).getString("status"));
        assertEquals(null, layarBerikut());
    }

    @Test
    public void urlBukanHttpsGagalDanUnduhanKeduaDitolak() throws Exception {
        assertEquals("URL APK tidak valid", galat(tuan.panggil("pasangApk", "{\"url\":\"http://localhost/a.apk\"}")));
        assertTrue(galat(tuan.panggil("pasangApk", pasang("takada.apk"))).contains("404"));
        // kirim sends without waiting for the answer, so the call below overlaps the first
        // download and is refused.
        String pertama = tuan.kirim("{\"pluginId\":\"LifeNative\",\"methodName\":\"pasangApk\",\"options\":" + pasang("sylavo.apk") + "}");
        assertEquals("Unduhan sedang berjalan", galat(tuan.panggil("pasangApk", pasang("sylavo.apk"))));
        assertEquals("izin", data(tuan.tunggu(pertama, 10_000)).getString("status"));
    }
}
