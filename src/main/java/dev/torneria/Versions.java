/*
 * Reads the mod's own version from a bundled version.txt when the class initializes, and compares
 * its major.minor with the version the core reports. A missing, unreadable or malformed resource
 * throws IllegalStateException during class initialization, so the first use of Versions fails.
 * coreMismatch returns null when major.minor agree and otherwise returns a message telling which
 * side to install.
 */
package dev.torneria;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Versions {
    static final String CORE_HEADER = "X-TorneRia-Version";
    static final String MOD_HEADER = "X-TorneRia-Mod-Version";
    static final String MISMATCH = "version_mismatch";
    /**
     * Three dot-separated groups of one to nine digits each, with an optional suffix after - or +;
     * only the first two groups are captured.
     */
    private static final Pattern VERSION = Pattern.compile(
            "(\\d{1,9})\\.(\\d{1,9})\\.\\d{1,9}(?:[-+][0-9A-Za-z.+-]{1,64})?");
    static final String MOD = load();

    private Versions() {}

    private static String load() {
        try (InputStream stream = Versions.class.getResourceAsStream("version.txt")) {
            if (stream == null) {
                throw new IllegalStateException("The TorneRia mod jar has no version resource.");
            }
            String version = new String(stream.readAllBytes(), StandardCharsets.UTF_8).strip();
            if (api(version) == null) {
                throw new IllegalStateException("The TorneRia mod has a malformed version: " + version);
            }
            return version;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the TorneRia mod version.", e);
        }
    }

    /** Returns major.minor for a version string, or null when it is missing or does not parse. */
    static String api(String version) {
        Matcher match = version == null ? null : VERSION.matcher(version);
        if (match == null || !match.matches()) return null;
        // parseInt drops leading zeros, so "02.010.3-beta" yields "2.10". Nine digits always fit
        // in an int.
        return Integer.parseInt(match.group(1)) + "." + Integer.parseInt(match.group(2));
    }

    static String coreMismatch(String coreVersion) {
        // mod is never null here because load rejects any version that api cannot parse.
        String mod = api(MOD), core = api(coreVersion);
        if (coreVersion == null) {
            return "TorneRia Core is older than this mod (" + MOD
                    + ") and does not report its version. Install TorneRia Core " + mod + ".x to match the mod.";
        }
        // Only major and minor must match, so any difference in the third number or the suffix is
        // accepted.
        if (mod.equals(core)) return null;
        if (core == null) {
            return "TorneRia Core reports an unreadable version. Install Core " + mod + ".x to match mod " + MOD + ".";
        }
        return "TorneRia Core " + coreVersion + " does not work with mod " + MOD
                + ": the first two version numbers must match. Install Core " + mod + ".x, or mod " + core + ".x.";
    }
}
