package id.renvetia.lobbysystems;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.impl.launch.Launch;

/**
 * The stand-in server started in its own process in a folder, as the README's start command
 * does, driven through its console.
 */
final class TestServer implements AutoCloseable {
    private static final long TIMEOUT_MILLIS = 20_000;

    private final Process process;
    private final Writer console;
    private final List<String> output = new ArrayList<>();
    private int cursor;
    private int barriers;
    private long waitedMillis;

    TestServer(Path folder) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String agent = Path.of(Launch.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        process = new ProcessBuilder(java, "-javaagent:" + agent, "-cp", System.getProperty("java.class.path"),
                Launch.class.getName()).directory(folder.toFile()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (output) {
                        output.add(line);
                        output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
        expect("Done (");
        cursor = 0;
    }

    /**
     * Writes a file of the server folder before the start, such as {@code config/lobby/auth/config.json}.
     */
    static void write(Path folder, String file, String text) throws IOException {
        Path path = folder.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /**
     * Turns the mod's local login off, for tests of what players do once logged in.
     */
    static void withoutAuth(Path folder) throws IOException {
        write(folder, "config/lobby/auth/config.json", "{\"enabled\": false}");
    }

    void send(String... lines) throws IOException {
        for (String line : lines) {
            console.write(line + "\n");
            if (line.startsWith("@wait ")) {
                waitedMillis += Long.parseLong(line.substring(6).trim()) * 50;
            }
        }
        console.flush();
    }

    /**
     * Waits for the next line that contains the text, and returns it; later expectations look
     * after it. The time allowed grows by the ticks that the lines sent since wait.
     */
    String expect(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS + waitedMillis;
        waitedMillis = 0;
        synchronized (output) {
            while (true) {
                for (int i = cursor; i < output.size(); i++) {
                    if (output.get(i).contains(text)) {
                        cursor = i + 1;
                        return output.get(i);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive() && cursor >= output.size()) {
                    fail("No line with '" + text + "' in:\n" + String.join("\n", output.subList(Math.max(0, output.size() - 60), output.size())));
                }
                output.wait(Math.max(1, left));
            }
        }
    }

    /**
     * Sends the lines, then returns every line printed until the server has run them all.
     */
    List<String> run(String... lines) throws Exception {
        int from;
        synchronized (output) {
            from = output.size();
        }
        String barrier = "barrier-" + ++barriers;
        send(lines);
        send("@show " + barrier);
        expect("No player named " + barrier);
        synchronized (output) {
            return new ArrayList<>(output.subList(Math.min(from, cursor - 1), cursor - 1));
        }
    }

    /**
     * Stops the server and waits until it has exited.
     */
    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            send("stop");
        }
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
