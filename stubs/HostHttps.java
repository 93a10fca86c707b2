package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the two HTTPS hosts that the app reaches, JDK only:
 *  - the APK host of `pasangApk`: GET /NAME answers the file NAME of the given folder (404 if none);
 *  - the map tile host that LokasiService.ambilUbin names (tile.openstreetmap.org): GET /Z/X/Y.png
 *    answers a plain solid 256x256 PNG for any tile.
 * Its certificate is a keystore made by keytool (the build makes target/stubs/kunci.p12); the app's
 * JVM trusts it through javax.net.ssl.trustStore and finds tile.openstreetmap.org on this machine
 * through jdk.net.hosts.file (stubs/hosts), both set in the pom's surefire argLine.
 * Run (port 443 for the tile host): java stubs/HostHttps.java KEYSTORE PASSWORD PORT FOLDER
 */
public class HostHttps {
    private final HttpsServer server;
    private final Path folder;
    private final byte[] ubin;

    public HostHttps(String keystore, String sandi, int port, Path folder) throws Exception {
        this.folder = folder;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, sandi.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, sandi.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        BufferedImage gambar = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) gambar.setRGB(x, y, 0xCFE3C8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(gambar, "png", png);
        ubin = png.toByteArray();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::layani);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void henti() { server.stop(0); }

    private void layani(HttpExchange x) throws IOException {
        String jalur = x.getRequestURI().getPath();
        System.out.println("GET " + x.getRequestHeaders().getFirst("Host") + jalur);
        Path berkas = folder.resolve(jalur.substring(1)).normalize();
        byte[] isi = jalur.matches("/\\d+/\\d+/\\d+\\.png") ? ubin
            : berkas.startsWith(folder) && Files.isRegularFile(berkas) ? Files.readAllBytes(berkas) : null;
        x.sendResponseHeaders(isi == null ? 404 : 200, isi == null ? -1 : isi.length);
        try (OutputStream o = x.getResponseBody()) { if (isi != null) o.write(isi); }
    }

    public static void main(String[] a) throws Exception {
        HostHttps h = new HostHttps(a[0], a[1], Integer.parseInt(a[2]), Path.of(a[3]).toAbsolutePath().normalize());
        System.out.println("https host on port " + h.port());
    }
}
