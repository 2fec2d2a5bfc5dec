// Stand-in for VK's API server (api.vk.com, oauth.vk.com), used only for runs and tests of the app.
// Not VK's code and not a client of VK: it answers from in-memory state seeded from seed.json.
package vkapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Launch modes: {@code setup <dir>} makes the certificate, truststore and hosts file; {@code serve <dir>} runs. */
public final class Main {
    /** The loopback address it serves on (-Dvkapi.address), so that several runs on one machine can each have one. */
    static final String ADDRESS = System.getProperty("vkapi.address", "127.0.0.1");

    static final String PASSWORD = "changeit";
    static final String KEYSTORE = "keystore.p12";
    static final String TRUSTSTORE = "truststore.p12";
    static final long MAX_RUN_MS = 60L * 60 * 1000;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 2) {
            System.err.println("usage: java -jar vkapi.jar setup <dir> | serve <dir> [--parent-pid=N] [--port=N]");
            System.exit(2);
        }
        Path dir = Path.of(args[1]).toAbsolutePath();
        switch (args[0]) {
            case "setup" -> setup(dir);
            case "serve" -> serve(dir, args);
            default -> {
                System.err.println("unknown mode " + args[0]);
                System.exit(2);
            }
        }
    }

    /** Creates keystore.p12 (self-signed, CN=api.vk.com, SAN api.vk.com + oauth.vk.com), truststore.p12 and hosts. */
    static void setup(Path dir) throws Exception {
        Files.createDirectories(dir);
        for (String f : new String[]{KEYSTORE, TRUSTSTORE, "vkapi.crt", "hosts", "ready"}) Files.deleteIfExists(dir.resolve(f));
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        run(dir, keytool, "-genkeypair", "-alias", "vkapi", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=api.vk.com", "-ext", "SAN=dns:api.vk.com,dns:oauth.vk.com",
                "-keystore", dir.resolve(KEYSTORE).toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        run(dir, keytool, "-exportcert", "-rfc", "-alias", "vkapi", "-keystore", dir.resolve(KEYSTORE).toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-file", dir.resolve("vkapi.crt").toString());
        run(dir, keytool, "-importcert", "-noprompt", "-alias", "vkapi", "-file", dir.resolve("vkapi.crt").toString(),
                "-keystore", dir.resolve(TRUSTSTORE).toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        Files.writeString(dir.resolve("hosts"), ADDRESS + " api.vk.com oauth.vk.com\n", StandardCharsets.US_ASCII);
        System.out.println("vkapi: setup done in " + dir);
    }

    private static void run(Path dir, String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", cmd) + "\n" + out);
    }

    static void serve(Path dir, String[] args) throws Exception {
        Files.deleteIfExists(dir.resolve("ready"));
        Long parentPid = Long.getLong("vkapi.parentPid");
        int port = Integer.getInteger("vkapi.port", 443);
        List<String> rest = new ArrayList<>(List.of(args).subList(2, args.length));
        for (String a : rest) {
            if (a.startsWith("--parent-pid=")) parentPid = Long.parseLong(a.substring(13));
            if (a.startsWith("--port=")) port = Integer.parseInt(a.substring(7));
        }
        ProcessHandle parent = parentPid != null ? ProcessHandle.of(parentPid).orElse(null)
                : ProcessHandle.current().parent().orElse(null);
        if (parent == null) {
            System.err.println("vkapi: parent process not found, not starting");
            System.exit(1);
        }
        State state = State.load();
        Front front = new Front(state, new Methods(state));
        front.start(dir.resolve(KEYSTORE), PASSWORD, port);
        Files.writeString(dir.resolve("ready"), Long.toString(ProcessHandle.current().pid()), StandardCharsets.US_ASCII);
        System.out.println("vkapi: listening on " + ADDRESS + ":" + port + ", parent pid " + parent.pid());
        long start = System.currentTimeMillis();
        while (true) {
            Thread.sleep(1000);
            if (!parent.isAlive()) {
                System.out.println("vkapi: parent " + parent.pid() + " gone, exiting");
                break;
            }
            if (System.currentTimeMillis() - start > MAX_RUN_MS) {
                System.out.println("vkapi: 60 minutes up, exiting");
                break;
            }
        }
        Files.deleteIfExists(dir.resolve("ready"));
        Runtime.getRuntime().halt(0); // no graceful stop: the socket closes with the process
    }
}
