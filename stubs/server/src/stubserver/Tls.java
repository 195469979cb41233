/*
 * Part of the replacement for the real file-sharing server, for tests and tries on this machine
 * (see stubs/server/README.md). This file: the server's TLS material. A self-signed certificate
 * for localhost (CN=localhost, SAN DNS:localhost only, so 127.0.0.1 does not match it) is made with the JDK's keytool
 * the first time it is needed, into a key store (server.p12), and exported into a trust store
 * (truststore.p12) that the app's JVM is pointed at with -Djavax.net.ssl.trustStore.
 */
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Tls {

    /** Password of both the key store and the trust store. */
    static final String PASSWORD = "changeit";
    static final String KEY_STORE = "server.p12";
    static final String TRUST_STORE = "truststore.p12";
    /** The certificate in PEM, e.g. for curl --cacert. */
    static final String CERT_PEM = "localhost.pem";

    private Tls() {
    }

    /**
     * The folder that holds the stores: the system property stubserver.tlsDir, else
     * ${java.io.tmpdir}/stubserver-tls.
     */
    static Path tlsDir() {
        String dir = System.getProperty("stubserver.tlsDir");
        if (dir == null || dir.isEmpty()) {
            dir = Paths.get(System.getProperty("java.io.tmpdir"), "stubserver-tls").toString();
        }
        return Paths.get(dir).toAbsolutePath();
    }

    /** Makes the stores when they are missing and returns the folder that holds them. */
    static synchronized Path ensureStores() throws IOException {
        Path dir = tlsDir();
        if (complete(dir)) {
            return dir;
        }
        Path parent = dir.getParent();
        Files.createDirectories(parent);
        // Both stores are made in a fresh folder that is then renamed into place in one step, so
        // a second process starting at the same time never sees a half-made pair.
        Path work = Files.createTempDirectory(parent, dir.getFileName() + ".new");
        try {
            Path ks = work.resolve(KEY_STORE);
            runKeytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-sigalg", "SHA256withRSA", "-validity", "3650",
                    "-dname", "CN=localhost, OU=Test, O=Stub Server, C=US",
                    "-ext", "SAN=dns:localhost",
                    "-keystore", ks.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            Path cer = work.resolve(CERT_PEM);
            runKeytool("-exportcert", "-alias", "localhost", "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-rfc", "-file", cer.toString());
            runKeytool("-importcert", "-noprompt", "-alias", "localhost", "-file", cer.toString(),
                    "-keystore", work.resolve(TRUST_STORE).toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD);
            if (!complete(dir)) {
                if (Files.isDirectory(dir)) {
                    // An empty or incomplete folder from an earlier failed start is replaced.
                    deleteTree(dir);
                }
                try {
                    Files.move(work, dir, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(work, dir);
                }
            }
        } catch (FileAlreadyExistsException | DirectoryNotEmptyException e) {
            // Another process made the stores first; theirs are used.
        } finally {
            if (Files.exists(work)) {
                deleteTree(work);
            }
        }
        if (!Files.isRegularFile(dir.resolve(TRUST_STORE))) {
            throw new IOException("could not make the TLS stores in " + dir);
        }
        return dir;
    }

    private static boolean complete(Path dir) {
        return Files.isRegularFile(dir.resolve(KEY_STORE)) && Files.isRegularFile(dir.resolve(TRUST_STORE));
    }

    static SSLContext serverContext() throws Exception {
        Path dir = ensureStores();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve(KEY_STORE).toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void runKeytool(String... args) throws IOException {
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        List<String> cmd = new ArrayList<>();
        cmd.add(Files.isExecutable(keytool) ? keytool.toString() : "keytool");
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        try {
            if (!p.waitFor(120, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("keytool timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool");
        }
        if (p.exitValue() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + new String(out));
        }
    }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            List<Path> paths = new ArrayList<>();
            walk.sorted(Comparator.reverseOrder()).forEach(paths::add);
            for (Path p : paths) {
                Files.deleteIfExists(p);
            }
        }
    }
}
