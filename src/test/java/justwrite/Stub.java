/*
 * Starts a Node.js script from the stubs folder with the given arguments and reads its standard
 * output until a name=value line has appeared for every requested name, keeping those pairs for
 * get. Standard error is passed through to the test's own console. close ends the process, so
 * callers hold a Stub in try-with-resources.
 */
package justwrite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs one of the stand-ins in stubs/ and reads the settings it prints ("name=value" lines). */
public final class Stub implements AutoCloseable {

    private final Process process;
    private final Map<String, String> values = new HashMap<>();

    public Stub(List<String> names, String script, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("node", "stubs/" + script));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The loop ends once every wanted name is present; extra keys are kept as well, and a
        // later line for the same name replaces the earlier value.
        while (!values.keySet().containsAll(names)) {
            String line = out.readLine();
            // A null line means the script's output ended before all names were printed.
            if (line == null) throw new IOException(script + " stopped before it started");
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' and lines that start with one; only the first '='
            // splits, so "k=a=b" stores key k with value "a=b".
            if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1));
        }
    }

    public String get(String name) {
        // Returns null for a name the script never printed.
        return values.get(name);
    }

    @Override
    public void close() {
        // destroy does not wait for the process to exit.
        process.destroy();
    }
}
