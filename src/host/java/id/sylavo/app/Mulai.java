package id.sylavo.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host and sends the web page's calls given in the file named by -Dpanggilan,
 * one JSON message a line, as the page's JS posts them to the bridge. Every answer and event is
 * printed. -Dizin lists the permissions that the user grants when asked (comma-separated);
 * -Dlokasi=LAT,LNG gives the device a GPS fix.
 * Run: mvn test -Dtest=Mulai -Dpanggilan=contoh.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Mulai {
    @Test
    public void jalan() throws Exception {
        TuanRumah tuan = new TuanRumah();
        tuan.cetak = true;
        for (String izin : System.getProperty("izin", "").split(",")) {
            if (!izin.isEmpty()) tuan.setujuiIzin.add(izin.contains(".") ? izin : "android.permission." + izin);
        }
        String lokasi = System.getProperty("lokasi");
        if (lokasi != null) TuanRumah.beriLokasi(Double.parseDouble(lokasi.split(",")[0]), Double.parseDouble(lokasi.split(",")[1]));
        for (String baris : Files.readAllLines(Paths.get(System.getProperty("panggilan")))) {
            if (baris.isBlank()) continue;
            String id = tuan.kirim(baris);
            if (!baris.contains("\"addListener\"")) tuan.tunggu(id, 15_000);
        }
        tuan.sampai(() -> false, Long.getLong("tunggu", 1000));
    }
}
