/*
 * Drives the app's alarm methods through a TuanRumah host and checks what reaches Android's
 * services: AlarmManager's scheduled alarms, AdzanService's foreground notification and
 * MediaPlayer, the Vibrator's repeat index and the saved audio file. Each test gets a fresh host,
 * built in @Before after the MediaPlayer shadow hooks are set, so every player the service creates
 * is recorded in pemutar. An alarm is fired by sending its PendingIntent by hand and then pumping
 * the host, which starts the service and later destroys it. Whether sound is still on is read back
 * through the bridge as alarmStatus's berbunyi flag.
 */
package id.sylavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Prayer alarms and the adzan: through the bridge, the alarm's broadcast and the boot broadcast. */
public class AlarmTest extends UjiDasar {
    /**
     * Players in the order they were created; index 0 belongs to the first ring of a test, and a
     * later ring that makes a new player appears at index 1.
     */
    private final List<MediaPlayer> pemutar = new ArrayList<>();
    private TuanRumah tuan;

    /** The phone plays any audio for a minute; each player it makes is kept for a look. */
    @Before
    public void perangkat() {
        // Every data source reports a 60 000 ms duration and no preparation delay, so a player
        // started by the service is still playing when the test looks.
        ShadowMediaPlayer.setMediaInfoProvider(sumber -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> pemutar.add(p));
        // The host comes after both hooks, so the create listener is already in place when the app
        // first makes a player.
        tuan = new TuanRumah();
    }

    private static ShadowAlarmManager alarm() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static Vibrator getar() { return (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE); }

    /**
     * Builds one list entry per offset, each at now plus that many ms, all with the same title,
     * text and maks; a negative offset gives a time already past.
     */
    private JSONObject jadwalkan(String suara, long maks, long... dariSekarang) throws Exception {
        JSONArray daftar = new JSONArray();
        for (long d : dariSekarang) {
            daftar.put(new JSONObject().put("at", System.currentTimeMillis() + d).put("judul", "Subuh")
                .put("isi", "Waktunya salat subuh").put("maks", maks));
        }
        // suara sits beside the list rather than in each entry, so one call sets the sound mode
        // for all its alarms; the method returns the answer's data.
        return data(tuan.panggil("alarmJadwalkan", new JSONObject().put("daftar", daftar).put("suara", suara).toString()));
    }

    /** The next alarm goes off: AlarmManager sends its broadcast, the host runs what it starts. */
    private void bunyikan() throws Exception {
        // Sending the PendingIntent delivers the alarm's broadcast at once, without waiting for
        // its trigger time.
        alarm().getNextScheduledAlarm().operation.send();
        // putar lets the receiver run and starts AdzanService through the host's handling of
        // started services.
        tuan.putar();
    }

    private boolean berbunyi() throws Exception {
        // Each check is a full alarmStatus call through the bridge, which also pumps the host
        // before the answer is read.
        return data(tuan.panggil("alarmStatus", "{}")).getBoolean("berbunyi");
    }

    private void simpanAudio(String jenis) throws Exception {
        // The saved file is checked below to be 4 bytes long.
        data(tuan.panggil("alarmSimpanAudio", "{\"data\":\"AAECAw==\",\"jenis\":\"" + jenis + "\"}"));
    }

    @Test
    public void alarmIzinMembukaLayarHanyaSaatDimintaDanBelumBoleh() throws Exception {
        // Without minta the app only reports: exact alarms are not allowed yet, so tepat is false
        // and no screen is opened.
        assertFalse(data(tuan.panggil("alarmIzin", "{}")).getBoolean("tepat"));
        assertNull(layarBerikut());
        assertFalse(data(tuan.panggil("alarmIzin", "{\"minta\":true}")).getBoolean("tepat"));
        Intent i = layarBerikut();
        // With minta and no permission, the exact-alarm settings screen opens for this package.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        assertEquals("package:id.sylavo.app", i.getDataString());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Once exact alarms are allowed, the same request answers true and opens nothing.
        assertTrue(data(tuan.panggil("alarmIzin", "{\"minta\":true}")).getBoolean("tepat"));
        assertNull(layarBerikut());
    }

    @Test
    public void audioDisimpanDenganBatasUkuran() throws Exception {
        simpanAudio("sendiri");
        // The audio is stored as alarm_audio.bin in the files dir, the file AdzanService plays
        // later.
        assertEquals(4, new File(app().getFilesDir(), "alarm_audio.bin").length());
        JSONObject s = data(tuan.panggil("alarmStatus", "{}"));
        assertEquals(4, s.getInt("ukuranAudio"));
        assertEquals("sendiri", s.getString("jenisAudio"));
        // A call with no data is refused with "data kosong".
        assertEquals("data kosong", galat(tuan.panggil("alarmSimpanAudio", "{\"jenis\":\"nada\"}")));
        // 12 × 1024 × 1024 + 1 = 12 582 913 bytes, one byte over 12 MiB, is refused as too large.
        String besar = Base64.encodeToString(new byte[12 * 1024 * 1024 + 1], Base64.NO_WRAP);
        assertEquals("audio terlalu besar", galat(tuan.panggil("alarmSimpanAudio", "{\"data\":\"" + besar + "\"}")));
        // A refused save leaves the earlier 4-byte file and its status in place.
        assertEquals(4, data(tuan.panggil("alarmStatus", "{}")).getInt("ukuranAudio"));
    }

    @Test
    public void jadwalMemasangAlarmMasaDepanSaja() throws Exception {
        // Of the offsets −1 min, +1 h and +2 h, only the two future times are installed, so
        // terpasang is 2.
        assertEquals(2, jadwalkan("file", 60_000, -60_000, 3_600_000, 7_200_000).getInt("terpasang"));
        List<ShadowAlarmManager.ScheduledAlarm> terpasang = alarm().getScheduledAlarms();
        assertEquals(2, terpasang.size());
        // Without exact-alarm permission the alarm is set to fire even while the device is idle.
        assertTrue(terpasang.get(0).isAllowWhileIdle());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Scheduling again replaces the earlier alarms: the count stays at 2 rather than growing
        // to 4.
        assertEquals(2, jadwalkan("file", 60_000, 3_600_000, 7_200_000).getInt("terpasang"));
        assertEquals(2, alarm().getScheduledAlarms().size());
        // With exact alarms allowed, the alarm is set as an alarm clock and so carries
        // AlarmClockInfo.
        assertNotNull(alarm().getScheduledAlarms().get(0).getAlarmClockInfo());
    }

    @Test
    public void alarmBerbunyiMemutarAudioLaluBerhentiSetelahMaks() throws Exception {
        simpanAudio("nada");
        jadwalkan("file", 1000, 3_600_000);
        bunyikan();
        AdzanService layanan = tuan.layanan(AdzanService.class);
        // The foreground notification takes the alarm's judul as its title and has Hentikan as its
        // first action.
        Notification n = shadowOf(layanan).getLastForegroundNotification();
        assertEquals("Subuh", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hentikan", n.actions[0].title.toString());
        MediaPlayer p = pemutar.get(0);
        assertTrue(p.isPlaying());
        assertTrue(p.isLooping());
        // In nada mode the saved file is the data source and playback loops until stopped.
        assertEquals(DataSource.toDataSource(new File(app().getFilesDir(), "alarm_audio.bin").getAbsolutePath()),
            shadowOf(p).getDataSource());
        // A repeat index of −1 means the vibration pattern plays once, since audio is sounding as
        // well.
        assertEquals(-1, shadowOf(getar()).getRepeat());
        assertTrue(berbunyi());
        // maks 1000 ms is raised to the 5 s floor
        tuan.majukan(4900);
        assertTrue(berbunyi());
        // 4900 + 100 = 5000 ms reaches the floor: ringing stops and the service is destroyed, so
        // layanan returns null.
        tuan.majukan(100);
        assertFalse(berbunyi());
        assertNull(tuan.layanan(AdzanService.class));
    }

    @Test
    public void sendiriSekaliNadaBawaanDanModeGetar() throws Exception {
        simpanAudio("sendiri");
        jadwalkan("file", 60_000, 3_600_000);
        bunyikan();
        // Audio of kind sendiri plays once, without looping.
        assertFalse(pemutar.get(0).isLooping());
        // Ending playback by hand is enough to stop the alarm once the host has run.
        shadowOf(pemutar.get(0)).invokeCompletionListener();
        tuan.putar();
        assertFalse(berbunyi());

        // With the saved file gone, the next ring plays the system's default alarm sound, and that
        // one loops.
        assertTrue(new File(app().getFilesDir(), "alarm_audio.bin").delete());
        jadwalkan("file", 60_000, 3_600_000);
        bunyikan();
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, shadowOf(pemutar.get(1)).getSourceUri());
        assertTrue(pemutar.get(1).isLooping());

        jadwalkan("getar", 60_000, 3_600_000);
        bunyikan();
        // In getar mode no player is made, so the count stays at 2.
        assertEquals(2, pemutar.size());
        // Repeat index 0 makes the vibration pattern repeat from its start, and the alarm keeps
        // ringing.
        assertEquals(0, shadowOf(getar()).getRepeat());
        assertTrue(berbunyi());
    }

    @Test
    public void alarmHentiDanTombolHentikanMenghentikanSuara() throws Exception {
        jadwalkan("file", 60_000, 3_600_000, 7_200_000);
        bunyikan();
        // alarmHenti from the page stops the player that is sounding.
        data(tuan.panggil("alarmHenti", "{}"));
        assertFalse(berbunyi());
        assertFalse(pemutar.get(0).isPlaying());

        // The +2 h alarm rings next, this time stopped by the notification's first action.
        bunyikan();
        Notification n = shadowOf(tuan.layanan(AdzanService.class)).getLastForegroundNotification();
        n.actions[0].actionIntent.send();
        tuan.putar();
        assertFalse(berbunyi());
    }

    @Test
    public void batalMengosongkanDanBootMemasangUlang() throws Exception {
        jadwalkan("file", 60_000, 3_600_000, 7_200_000);
        // the device restarts: AlarmManager forgets every alarm
        for (ShadowAlarmManager.ScheduledAlarm a : alarm().getScheduledAlarms()) {
            ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        }
        assertEquals(0, alarm().getScheduledAlarms().size());
        // The boot broadcast, limited to this package, reinstalls the two future alarms from what
        // the app kept.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        tuan.putar();
        assertEquals(2, alarm().getScheduledAlarms().size());

        // alarmBatal clears both the installed alarms and what a later boot would put back, so the
        // second boot installs nothing.
        data(tuan.panggil("alarmBatal", "{}"));
        assertEquals(0, alarm().getScheduledAlarms().size());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        tuan.putar();
        assertEquals(0, alarm().getScheduledAlarms().size());
    }
}
