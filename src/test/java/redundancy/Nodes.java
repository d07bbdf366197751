/*
 * Sets up node folders and starts example switches, either inside the test JVM or as child
 * processes driven through standard input. prepare must run before a Switch is built, because the
 * Switch reads its config from the working directory when it is constructed. startHere does both
 * steps for the test JVM's own folder. The polling helpers stop at fixed limits, so a condition
 * that never comes true fails its assertion after about thirty seconds instead of hanging.
 */
package redundancy;

import com.reve.websocket.client.ClientWebsocket;

import example.Switch;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocket;

/**
 * Node folders like the example's, the keystore they share, and example nodes run in a JVM of
 * their own, driven through their commands.
 */
class Nodes {

    /**
     * Resolved from the basedir system property, which must be set when the tests run. The
     * scripts, the database config and the keystore all hang off it.
     */
    static final Path BASE = Paths.get(System.getProperty("basedir")).toAbsolutePath();

    static final Path KEYSTORE = BASE.resolve("target/keystore.jks");

    static final Path HERE = Paths.get("").toAbsolutePath();

    /**
     * Fills a node folder with the example's scripts and database settings. Given settings make
     * config/backup.cfg on top of the defaults; without any, the folder has none.
     */
    static Path prepare(Path dir, String... settings) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The keystore is generated once and shared, so every node uses the same key pair.
        if (!Files.exists(KEYSTORE)) {
            run(BASE, "keytool", "-genkeypair", "-alias", "redundancy", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=redundancy", "-storetype", "JKS", "-keystore", KEYSTORE.toString(), "-storepass", "changeit", "-keypass", "changeit");
        }
        for (String script : List.of("enable_floating_ip.sh", "disable_floating_ip.sh", "disable_remote_floating_ip.sh"))
            Files.copy(BASE.resolve("example/master").resolve(script), dir.resolve(script), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(BASE.resolve("config/database.cfg"), dir.resolve("config/database.cfg"), StandardCopyOption.REPLACE_EXISTING);
        Path backup = dir.resolve(HeartBeatConstant.PROPERTY_FILE_NAME);
        // The old file is removed first, so calling prepare without settings leaves no config from
        // an earlier test.
        Files.deleteIfExists(backup);
        if (settings.length > 0) {
            // Given settings come after the defaults, and in a properties file a later key
            // replaces an earlier one. So responseTimeoutToChangeMasterSlaveInSec=3 overrides the
            // default 1. The final empty string ends the file with a newline.
            Files.writeString(backup, String.join("\n", "localIP=127.0.0.1", "remoteIP=127.0.0.1", "responseTimeoutToChangeMasterSlaveInSec=1",
                    "keystoreFile=" + KEYSTORE, "keystoreFilePass=changeit", "keystoreKeyPass=changeit", String.join("\n", settings), ""));
        }
        return dir;
    }

    /**
     * The example switch in this JVM, in its working directory.
     */
    static Switch startHere(String... settings) throws Exception {
        prepare(HERE, settings);
        return new Switch();
    }

    static void run(Path dir, String... command) throws Exception {
        // Blocks until the command exits, and the exit code is not checked.
        new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor();
    }

    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // 300 tries 100 ms apart, about 30 seconds in all.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(100);
        }
        return false;
    }

    static boolean threadAlive(String namePrefix) {
        // Matches by name prefix across all threads of this JVM, as DialogSender[ does for every
        // dialog sender.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith(namePrefix) && thread.isAlive());
    }

    static boolean floatingIPUp(String ip) throws IOException {
        // A non-null interface means the address is currently assigned on this host.
        return NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null;
    }

    /**
     * A TLS connection to a master's port, as a slave makes it.
     */
    static SSLSocket connect(int port) throws Exception {
        ClientWebsocket client = new ClientWebsocket(InetAddress.getByName("127.0.0.1"), port, HeartBeatConstant.sslConfiguration);
        client.connect();
        return client.getSocket();
    }

    /**
     * An example switch in a JVM of its own, with its output in node.log of its folder.
     */
    static class Node implements AutoCloseable {
        final Path dir;
        final Process process;
        private final OutputStream commands;

        Node(Path dir) throws IOException {
            this.dir = dir;
            // Runs example.Switch with the test's own Java and classpath in the node's folder,
            // merging error output into node.log.
            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "example.Switch")
                    .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("node.log").toFile()).start();
            commands = process.getOutputStream();
        }

        void send(String command) throws IOException {
            // The newline ends the command for the node's readLine, and the flush delivers it at
            // once.
            commands.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            commands.flush();
        }

        List<String> lines() throws IOException {
            return Files.readAllLines(dir.resolve("node.log"));
        }

        long count(String regex) throws IOException {
            // The regex is wrapped in .* because matches must cover the whole line.
            return lines().stream().filter(line -> line.matches(".*" + regex + ".*")).count();
        }

        boolean await(String regex) throws InterruptedException {
            return eventually(() -> {
                try {
                    return count(regex) > 0;
                } catch (IOException e) {
                    return false;
                }
            });
        }

        /**
         * Sends show until a line it prints matches.
         */
        boolean show(String regex) throws Exception {
            for (int i = 0; i < 60; i++) {
                // Only lines written after this show are checked, so output from earlier commands
                // cannot match. 60 rounds of 500 ms give up after about 30 seconds.
                int seen = lines().size();
                send("show");
                Thread.sleep(500);
                List<String> lines = lines();
                if (lines.subList(seen, lines.size()).stream().anyMatch(line -> line.matches(".*" + regex + ".*")))
                    return true;
            }
            return false;
        }

        boolean exits() throws InterruptedException {
            return process.waitFor(60, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws InterruptedException {
            // Kills the process and waits until it has ended before returning.
            process.destroyForcibly().waitFor();
        }
    }
}
