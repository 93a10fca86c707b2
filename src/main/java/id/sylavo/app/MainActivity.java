package id.sylavo.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Daftarkan plugin SEBELUM super.onCreate() agar ikut dimuat Bridge.
        registerPlugin(LifeNativePlugin.class);
        super.onCreate(savedInstanceState);
        simpanRute(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        simpanRute(intent);
    }

    /**
     * Notifikasi membawa extra "rute". Catat ke pref dan biarkan webview yang
     * membaca lewat {@code LifeNative.ruteTertunda()}.
     */
    private void simpanRute(Intent intent) {
        if (intent == null) return;
        String rute = intent.getStringExtra("rute");
        if (rute == null || !rute.startsWith("/")) return;
        getSharedPreferences(LifeNativePlugin.PREF, MODE_PRIVATE)
            .edit().putString("rute", rute).apply();
        // Sekali pakai: rotasi (yang memicu onCreate ulang) tidak boleh
        // mengirim ulang navigasi yang sama.
        intent.removeExtra("rute");
    }
}
