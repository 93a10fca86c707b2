/*
 * Tests periodic and live location sharing against two local servers started for each test:
 * ServerAplikasi collects periodic points, live points and ended sessions, and HostHttps serves on
 * port 443 from a temporary directory. A GPS position at −6.2, 106.8 is set before the host
 * launches the app. Each test then calls lokasiMulai, liveTambah or liveHapus, or sends an action
 * of the live card, and lets the host's sampai pump the device until the server shows the effect.
 * Live points are decrypted here with the same AES key the app is given, to check what the server
 * really receives. Both servers are stopped after each test.
 */
package id.sylavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.HostHttps;
import stubs.ServerAplikasi;

/** Periodic and live location against the app server and tile host stand-ins; fixes from the LocationManager. */
public class LokasiTest extends UjiDasar {
    /**
     * 16 ASCII bytes form an AES-128 key; it goes to the app base64-encoded in opsiLive and is
     * used again here to decrypt what the server received.
     */
    private static final byte[] KUNCI = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private ServerAplikasi server;
    private HostHttps ubin;
    private TuanRumah tuan;
    private String api;

    @Before
    public void mulai() throws Exception {
        // Port 0 is passed and the real port is read back through port(); "tok" is the device
        // token used below, and s1–s3 with t1–t3 are the session ids and tokens that opsiLive
        // pairs.
        server = new ServerAplikasi(0, Set.of("tok"), Map.of("s1", "t1", "s2", "t2", "s3", "t3"));
        api = "http://127.0.0.1:" + server.port();
        // Its key and password are read from the stub.kunci and stub.sandi system properties.
        ubin = new HostHttps(System.getProperty("stub.kunci"), System.getProperty("stub.sandi"), 443,
            Files.createTempDirectory("ubin"));
        // Setting the position before the host launches the app means a location is ready from the
        // first call.
        TuanRumah.beriLokasi(-6.2, 106.8);
        tuan = new TuanRumah();
    }

    @After
    public void selesai() {
        server.henti();
        ubin.henti();
    }

    private JSONObject status() {
        try { return data(tuan.panggil("lokasiStatus", "{}")); } catch (Exception e) { throw new AssertionError(e); }
    }

    private String opsiLive(String sid, String token, String viewer) throws Exception {
        // Options for one live session: server, session id, its token, the viewer's id, the base64
        // key and an end time one hour ahead.
        return new JSONObject().put("api", api).put("sid", sid).put("token", token).put("viewer", viewer)
            .put("kunci", Base64.encodeToString(KUNCI, Base64.NO_WRAP))
            .put("sampai", System.currentTimeMillis() + 3_600_000).toString();
    }

    private Notification kartu() {
        // The live card is read as the notification posted under id 4721.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4721);
    }

    @Test
    public void berkalaMengirimLokasiDenganTokenDanMenyimpanGalat() throws Exception {
        String opsi = "{\"api\":\"" + api + "\",\"token\":\"tok\",\"menit\":2}";
        // Without a token the call is refused before anything starts.
        assertEquals("api dan token wajib", galat(tuan.panggil("lokasiMulai", "{\"api\":\"" + api + "\"}")));
        // Without fine location permission lokasiMulai fails with IZIN.
        assertEquals("IZIN", galat(tuan.panggil("lokasiMulai", opsi)));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The requested 2 minutes comes back as 5, the shortest interval the app answers with.
        assertEquals(5, data(tuan.panggil("lokasiMulai", opsi)).getInt("menit"));
        // Waits up to 5 s of real time for the first upload, seen in status as a nonzero terakhir.
        assertTrue(tuan.sampai(() -> status().optLong("terakhir") > 0, 5000));
        JSONObject titik = new JSONObject(server.lokasi.get(0));
        assertEquals(-6.2, titik.getDouble("lat"), 1e-9);
        assertEquals(106.8, titik.getDouble("lng"), 1e-9);
        assertTrue(status().getBoolean("berjalan"));

        data(tuan.panggil("lokasiKirimSekarang", "{}"));
        // lokasiKirimSekarang sends one extra point at once, so the server holds two.
        assertTrue(tuan.sampai(() -> server.lokasi.size() == 2, 5000));
        // Restarting with a token the server does not accept still answers success; the rejection
        // shows up later as galat in status.
        data(tuan.panggil("lokasiMulai", opsi.replace("\"tok\"", "\"salah\"")));
        assertTrue(tuan.sampai(() -> status().optString("galat").startsWith("Token perangkat tidak berlaku"), 5000));

        // Stopping turns off the periodic job, and with no live session left the service is
        // destroyed.
        JSONObject st = data(tuan.panggil("lokasiBerhenti", "{}"));
        assertFalse(st.getBoolean("berkala"));
        assertNull(tuan.layanan(LokasiService.class));
        assertFalse(status().getBoolean("berjalan"));
    }

    @Test
    public void liveMengirimTitikTerenkripsiDanKartuBerpeta() throws Exception {
        assertEquals("data live tidak lengkap", galat(tuan.panggil("liveTambah", "{\"api\":\"" + api + "\"}")));
        assertEquals("IZIN", galat(tuan.panggil("liveTambah", opsiLive("s1", "t1", "u9"))));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // a session that the server has ended is answered 410 and dropped; with none left the service stops
        server.akhiri("s2");
        // A session the server has ended is still accepted at first, so live is 1 until its first
        // upload is refused.
        assertEquals(1, data(tuan.panggil("liveTambah", opsiLive("s2", "t2", "u9"))).getInt("live"));
        assertTrue(tuan.sampai(() -> tuan.layanan(LokasiService.class) == null, 5000));
        assertEquals(0, status().getInt("live"));

        // A valid session is added once the service has stopped, so the service starts again for
        // it.
        assertEquals(1, data(tuan.panggil("liveTambah", opsiLive("s1", "t1", "u9"))).getInt("live"));
        assertTrue(tuan.sampai(() -> server.titikLive.containsKey("s1"), 5000));
        JSONObject titik = new JSONObject(server.titikLive.get("s1"));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Points are AES-GCM with a 128-bit tag; iv and cipher are base64 fields, and the
        // plaintext is the JSON position.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KUNCI, "AES"),
            new GCMParameterSpec(128, Base64.decode(titik.getString("iv"), Base64.NO_WRAP)));
        JSONObject posisi = new JSONObject(new String(c.doFinal(Base64.decode(titik.getString("cipher"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
        assertEquals(-6.2, posisi.getDouble("lat"), 1e-9);

        // The card's map picture arrives after the card itself, so this waits up to 10 s.
        assertTrue(tuan.sampai(() -> kartu().extras.get(Notification.EXTRA_PICTURE) != null, 10_000));
        Notification n = kartu();
        assertEquals("Kamu sedang membagikan Live Location", n.extras.getString(Notification.EXTRA_TITLE));
        // With one session, tapping the card opens that session's chat route, with u as the viewer
        // and peta as the session id.
        assertEquals("/pesan/ruang?u=u9&peta=s1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("rute"));
        // liveHapus with no sid removes every session.
        assertEquals(0, data(tuan.panggil("liveHapus", "{}")).getInt("live"));
    }

    @Test
    public void hapusJedaDanHentiDariKartu() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        data(tuan.panggil("liveTambah", opsiLive("s1", "t1", "u1")));
        assertEquals(2, data(tuan.panggil("liveTambah", opsiLive("s2", "t2", "u2"))).getInt("live"));
        // With two sessions the card opens the plain /pesan route.
        assertEquals("/pesan", shadowOf(kartu().contentIntent).getSavedIntent().getStringExtra("rute"));
        assertEquals(1, data(tuan.panggil("liveHapus", "{\"sid\":\"s1\"}")).getInt("live"));
        // After s1 is removed only s2 is left, and its points still reach the server.
        assertTrue(tuan.sampai(() -> server.titikLive.containsKey("s2"), 5000));

        // paused: a session added now sends nothing until the card's "Lanjutkan"
        kartu().actions[1].actionIntent.send();
        tuan.putar();
        assertEquals("Live Location dijeda", kartu().extras.getString(Notification.EXTRA_TITLE));
        data(tuan.panggil("liveTambah", opsiLive("s3", "t3", "u3")));
        // 500 ms of running gives s3 time in which it would have sent if sharing were not paused.
        tuan.sampai(() -> false, 500);
        assertFalse(server.titikLive.containsKey("s3"));
        // While paused, the second action is relabelled Lanjutkan, and sending it resumes sharing
        // for every session, s3 included.
        assertEquals("Lanjutkan", kartu().actions[1].title.toString());
        kartu().actions[1].actionIntent.send();
        assertTrue(tuan.sampai(() -> server.titikLive.containsKey("s3"), 5000));

        // The third action stops all sharing: the server is told that s2 and s3 ended, while s1,
        // removed earlier, is not reported again.
        kartu().actions[2].actionIntent.send();
        assertTrue(tuan.sampai(() -> server.sesiBerakhir.containsAll(Set.of("s2", "s3")), 5000));
        assertFalse(server.sesiBerakhir.contains("s1"));
        assertEquals(0, status().getInt("live"));
        assertNull(tuan.layanan(LokasiService.class));
    }
}
