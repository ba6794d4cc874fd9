/*
 * Drives DreamshiftConfig's file handling directly, with no running game. Each test writes its own
 * config file first, then loads or reloads it and checks that out-of-range values are clamped in
 * memory and, on reload, in the file too.
 */
package dev.dorrario.dreamshift.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DreamshiftConfigTest {
    @Test
    void missingFileIsWrittenWithDefaultsAndEditsAreClampedOnReload() throws Exception {
        Path path = DreamshiftConfig.getPath();
        // Deleting the file makes load create it, with 400 as the cooldown default.
        Files.deleteIfExists(path);

        assertTrue(DreamshiftConfig.load());
        assertTrue(Files.exists(path));
        assertEquals(400, read(path).get("slipCooldownTicks").getAsInt());

        JsonObject edited = read(path);
        edited.addProperty("slipCooldownTicks", 1234);
        // 3 is below the allowed minimum for the roll interval; the reload raises it to 20.
        edited.addProperty("randomSlipRollIntervalTicks", 3);
        Files.writeString(path, edited.toString());

        assertTrue(DreamshiftConfig.reload());
        assertEquals(1234, DreamshiftConfig.get().slipCooldownTicks);
        // Out of range: clamped in memory and written back clamped.
        assertEquals(20, DreamshiftConfig.get().randomSlipRollIntervalTicks);
        assertEquals(20, read(path).get("randomSlipRollIntervalTicks").getAsInt());
    }

    @Test
    void outOfRangeValueInAnExistingFileLoadsClamped() throws Exception {
        Path path = DreamshiftConfig.getPath();
        Files.createDirectories(path.getParent());
        // A file with only two keys: 5 is raised to 64 and -7 to 0.
        Files.writeString(path, "{\"complexMaxRememberedChunks\": 5, \"slipCooldownTicks\": -7}");

        // The result of load is not checked here, only the values it leaves in place.
        DreamshiftConfig.load();
        assertEquals(64, DreamshiftConfig.get().complexMaxRememberedChunks);
        assertEquals(0, DreamshiftConfig.get().slipCooldownTicks);
    }

    /**
     * Parses the whole file on every call, so each read sees what was last written.
     */
    private static JsonObject read(Path path) throws Exception {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }
}
