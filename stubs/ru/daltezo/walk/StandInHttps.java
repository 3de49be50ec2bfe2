package ru.daltezo.walk;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTPS server the local stand-ins (NpcChatStandIn, ReleaseServerStandIn) answer on: the
 * JDK's HttpsServer on 127.0.0.1 at a free port, with a self-signed certificate that the JDK's
 * keytool makes. The certificate is written to NAME.cer in the directory, the file StandInTrust
 * trusts.
 */
final class StandInHttps {
    private static final String PASSWORD = "stand-in";

    private StandInHttps() {}

    /** The server is not started yet, so the caller adds its contexts first. */
    static HttpsServer create(File directory, String name)
            throws IOException, GeneralSecurityException {
        File keys = new File(directory, name + ".p12");
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        byte[] output = keytool.getInputStream().readAllBytes();
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: "
                        + new String(output, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException(error);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            store.load(input, PASSWORD.toCharArray());
        }
        Files.write(new File(directory, name + ".cer").toPath(),
                store.getCertificate("server").getEncoded());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }
}
