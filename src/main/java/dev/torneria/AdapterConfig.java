/*
 * Loads the mod's JSON settings from the Fabric config directory and works out how to reach the
 * Core service. load() writes defaults on first run, reads the file back, normalizes serviceUrl
 * and rejects out-of-range limits. connection() then takes the URL and bearer token from tokenFile
 * or token in the config or, when both are blank, from a connection file whose location
 * discoveryPath() derives from the OS and environment. Each failure is reported as an IOException
 * with a readable message.
 */
package dev.torneria;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

final class AdapterConfig {
    /**
     * Pretty printing puts each key of the default file written by load() on its own line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DEFAULT_SERVICE_URL = "http://127.0.0.1:8768";
    String serviceUrl = DEFAULT_SERVICE_URL;
    String tokenFile = "";
    String token = "";
    int maxSelectionBlocks = 2_000_000;
    int blocksPerTick = 4_096;
    int pollMilliseconds = 1_000;
    int maxParticleSegments = 96;
    int selectionCubeSize = 30;
    int maxUndoEdits = 16;
    boolean summaryBook = true;

    static AdapterConfig load() throws IOException {
        var path = FabricLoader.getInstance().getConfigDir().resolve("torneria.json");
        if (!Files.exists(path)) {
            Files.createDirectories(path.getParent());
            // A missing file is first filled with the defaults and then read back, so a first run
            // goes through the same parsing and checks as an edited file.
            Files.writeString(path, GSON.toJson(new AdapterConfig()) + "\n");
        }
        // Gson builds the object through the no-argument constructor, so keys absent from the file
        // keep the initial values above; an empty file yields null.
        var config = GSON.fromJson(Files.readString(path), AdapterConfig.class);
        if (config == null) throw new IOException("Empty TorneRia config.");
        config.serviceUrl = normalizeUrl(config.serviceUrl);
        // An explicit JSON null would replace the empty-string default and break the isBlank()
        // checks in connection().
        if (config.tokenFile == null || config.token == null)
            throw new IOException("tokenFile and token must be strings (leave them empty for automatic discovery).");
        // Each limit has a closed range; for example pollMilliseconds 200 or blocksPerTick 70000
        // fails the whole load.
        if (config.maxSelectionBlocks < 1 || config.maxSelectionBlocks > CoreLimits.MAX_BLOCKS
            || config.blocksPerTick < 1 || config.blocksPerTick > 65_536
            || config.pollMilliseconds < 250 || config.pollMilliseconds > 10_000
            || config.maxParticleSegments < 1 || config.maxParticleSegments > 256
            || config.selectionCubeSize < 1 || config.selectionCubeSize > 512
            || config.maxUndoEdits < 1 || config.maxUndoEdits > 256)
            throw new IOException("TorneRia config limits are out of range.");
        return config;
    }

    Connection connection() throws IOException {
        return connection(discoveryPath(System.getProperty("os.name"), System.getenv(),
            Path.of(System.getProperty("user.home"))));
    }

    Connection connection(Path discoveryFile) throws IOException {
        // An explicit token source wins; otherwise the connection file written by Core is used.
        if (!tokenFile.isBlank() || !token.isBlank())
            return new Connection(normalizeUrl(serviceUrl), readToken(tokenFile, token));
        if (!Files.isRegularFile(discoveryFile)) throw new IOException(
            "Start TorneRia Core on this computer first. No connection file at " + discoveryFile
                + ". For a custom setup, set serviceUrl and tokenFile in config/torneria.json.");
        try {
            var discovered = GSON.fromJson(Files.readString(discoveryFile), Discovery.class);
            if (discovered == null || discovered.tokenFile == null || discovered.tokenFile.isBlank())
                throw new IOException("Core connection file has no tokenFile; restart TorneRia Core.");
            var path = Path.of(discovered.tokenFile);
            if (!path.isAbsolute())
                throw new IOException("Core connection tokenFile must be an absolute path.");
            // A serviceUrl changed from the default overrides the URL in the connection file; only
            // the untouched default defers to it.
            var connectedUrl = serviceUrl.equals(DEFAULT_SERVICE_URL) ? discovered.serviceUrl : serviceUrl;
            return new Connection(normalizeUrl(connectedUrl), readToken(discovered.tokenFile, ""));
        } catch (RuntimeException e) {
            throw new IOException("Invalid Core connection file at " + discoveryFile
                + "; restart TorneRia Core.", e);
        }
    }

    static Path discoveryPath(String osName, Map<String, String> environment,
            Path home) {
        // A non-blank TORNERIA_CONNECTION_FILE takes precedence on every OS and is used as given,
        // even if relative.
        var override = environment.getOrDefault("TORNERIA_CONNECTION_FILE", "").strip();
        if (!override.isEmpty()) return Path.of(override);
        if (osName.toLowerCase(Locale.ROOT).startsWith("windows")) {
            var local = environment.getOrDefault("LOCALAPPDATA", "").strip();
            var base = local.isEmpty() ? home.resolve("AppData/Local") : Path.of(local);
            return base.resolve("TorneRia/connection.json");
        }
        var xdg = environment.getOrDefault("XDG_DATA_HOME", "").strip();
        // A relative XDG_DATA_HOME is ignored; e.g. XDG_DATA_HOME=data with home /home/a gives
        // /home/a/.local/share/torneria/connection.json.
        var base = !xdg.isEmpty() && Path.of(xdg).isAbsolute()
            ? Path.of(xdg) : home.resolve(".local/share");
        return base.resolve("torneria/connection.json");
    }

    private static String normalizeUrl(String value) throws IOException {
        try {
            var uri = URI.create(value);
            var scheme = uri.getScheme();
            if (!Set.of("http", "https").contains(scheme) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null)
                throw new IllegalArgumentException();
            return value.replaceAll("/+$", "");
        } catch (RuntimeException e) {
            throw new IOException("serviceUrl must be an HTTP(S) URL without credentials, query or fragment.", e);
        }
    }

    private static String readToken(String file, String inline) throws IOException {
        final String value;
        try {
            // A non-blank file path wins over the inline token; surrounding whitespace such as a
            // trailing newline is stripped.
            value = file.isBlank() ? inline.strip() : Files.readString(Path.of(file)).strip();
        } catch (IOException | RuntimeException e) {
            throw new IOException("Cannot read the Core token file. Start TorneRia Core and check tokenFile.", e);
        }
        if (value.isBlank()) throw new IOException("The Core token is empty; restart TorneRia Core.");
        return value;
    }

    record Connection(String serviceUrl, String bearerToken) {}

    private static final class Discovery {
        String serviceUrl;
        String tokenFile;
    }
}
