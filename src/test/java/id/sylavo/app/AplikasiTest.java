package id.sylavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The start: the app launched, its plugin registered by the app and answering through the bridge. */
public class AplikasiTest extends UjiDasar {
    @Test
    public void infoDijawabLewatJembatan() throws Exception {
        TuanRumah tuan = new TuanRumah();
        JSONObject j = tuan.panggil("info", "{}");
        assertTrue(j.toString(), j.getBoolean("success"));
        JSONObject d = j.getJSONObject("data");
        assertEquals("1.0", d.getString("versi"));
        assertEquals(1, d.getInt("kode"));
        assertEquals(5, d.getInt("plugin"));
    }

    @Test
    public void pluginTakDikenalDitolakMetodeTakDikenalTakDijawab() throws Exception {
        TuanRumah tuan = new TuanRumah();
        String id = tuan.kirim("{\"pluginId\":\"TakAda\",\"methodName\":\"info\",\"options\":{}}");
        assertFalse(tuan.tunggu(id, 3000).getBoolean("success"));
        // Capacitor logs an unknown method and answers nothing; the bridge goes on answering.
        assertNull(tuan.tunggu(tuan.kirim("{\"pluginId\":\"LifeNative\",\"methodName\":\"takAda\",\"options\":{}}"), 500));
        assertTrue(tuan.panggil("lokasiStatus", "{}").getBoolean("success"));
    }
}
