/*
 * Checks what the plug-in writes to its data folder and reads back: lever states, entries whose
 * block is gone, config defaults with the bench recipe pack, block owners, and pasted blocks. Each
 * test changes the world through commands or direct world calls, restarts the server on the same
 * folder, and then checks the files and the world.
 */
package de.fenmenex.bluestone;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.AssetModule;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceTest extends ConsoleTest {
    /**
     * The plug-in's data folder, holding `config.json`, `autonomous_blocks.json` and the owners
     * file.
     */
    static final Path DATA = PLUGINS.resolve("FenmenexBluestone");
    /**
     * The recipe pack folder, which exists only while `benchRecipeEnabled` is true.
     */
    static final Path PACK = PLUGINS.resolve("FenmenexBluestoneRecipes");

    @Test
    void pressedLeverStillPowersAfterRestart() throws Exception {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestoneWire", "wait 200", "use 0 1 0");
        waitForCell(1, 1, 0, "BluestoneWire P8");
        run("wait 300");
        // After the restart a new wire next to the lever lights the lamp, which shows the lever's
        // on state was restored and still gives power.
        run("restart", "wait 1000", "break 1 1 0", "wait 300", "place 1 1 0 BluestoneWire", "place 2 1 0 BluestoneLamp");
        waitForCell(2, 1, 0, "BluestoneLampOn default");
        assertTrue(Files.readString(DATA.resolve("autonomous_blocks.json")).contains("\"lever\""));
    }

    @Test
    void entryWhoseBlockIsGoneIsDropped() throws Exception {
        run("place 0 1 0 BluestoneLamp", "wait 200", "restart");
        assertTrue(Files.readString(DATA.resolve("autonomous_blocks.json")).contains("\"x\": 0"));
        // Removes the lamp straight through the world, so the plug-in is never told about the
        // break.
        server.world.call(() -> { server.world.setBlock(0, 1, 0, "Empty", 0); return null; });
        run("restart", "wait 1000", "restart");
        // After the restarts the saved list no longer has the entry at x 0.
        assertFalse(Files.readString(DATA.resolve("autonomous_blocks.json")).contains("\"x\": 0"));
    }

    @Test
    void configDefaultsAndBenchRecipePack() throws Exception {
        JsonObject config = JsonParser.parseString(Files.readString(DATA.resolve("config.json"))).getAsJsonObject();
        assertTrue(config.get("applicatorToolDurability").getAsBoolean());
        assertTrue(config.get("benchRecipeEnabled").getAsBoolean());
        // The file also contains the underscore-prefixed key next to `benchRecipeEnabled`.
        assertTrue(config.has("_benchRecipeEnabled"));
        JsonObject manifest = JsonParser.parseString(Files.readString(PACK.resolve("manifest.json"))).getAsJsonObject();
        assertEquals("de.fenmenex:FenmenexBluestoneRecipes", manifest.get("Group").getAsString() + ":" + manifest.get("Name").getAsString());
        assertTrue(Files.exists(PACK.resolve("Server/Item/Recipes/FenmenexBluestone/FenmenexBluestoneBench.json")));
        assertNotNull(AssetModule.get().getAssetPack("de.fenmenex:FenmenexBluestoneRecipes"));

        // With the flag false, a restart deletes the pack folder and unregisters the asset pack,
        // and keeps the false value in the config.
        config.addProperty("benchRecipeEnabled", false);
        Files.writeString(DATA.resolve("config.json"), config.toString());
        run("restart");
        assertFalse(Files.exists(PACK));
        assertNull(AssetModule.get().getAssetPack("de.fenmenex:FenmenexBluestoneRecipes"));
        assertFalse(JsonParser.parseString(Files.readString(DATA.resolve("config.json"))).getAsJsonObject()
                .get("benchRecipeEnabled").getAsBoolean());
    }

    @Test
    void ownerProtectsBlocksFromOtherPlayers() {
        // Ownership survives the restart: Alex can neither break nor use the repeater, so it keeps
        // its default delay.
        run("place 0 1 0 BluestoneRepeater", "wait 200", "restart", "player Alex 2 1 2", "as Alex", "break 0 1 0", "use 0 1 0", "wait 200");
        assertEquals("BluestoneRepeater", cell(0, 1, 0).split(" ")[0]);
        // The owner's use moves the repeater to delay 2, and the owner's break then removes it.
        run("as Steve", "use 0 1 0");
        waitFor("delay 2", () -> cell(0, 1, 0).startsWith("BluestoneRepeaterD2 "));
        run("break 0 1 0");
        assertNull(cell(0, 1, 0));
    }

    @Test
    void pastedBlockIsAdoptedWithItsDataForItsPasterAndRemovedOneForgotten() throws Exception {
        run("place 0 1 3 BluestonePulse", "wait 200", "use 0 1 3", "wait 200", "player Alex 2 1 2", "player Bob 4 1 2",
                "as Alex", "paste 6 1 3 0 1 3");
        // Waiting for both pulse states shows the pasted copy runs on its own.
        waitFor("pasted pulser to pulse", () -> "BluestonePulse CloseDoorOut".equals(cell(6, 1, 3)));
        waitFor("pasted pulser to pulse", () -> "BluestonePulse OpenDoorOut".equals(cell(6, 1, 3)));
        // The copy keeps its 1.0 s and is Alex's: his use moves it on, Steve's does nothing.
        assertTrue(run("use 6 1 3", "wait 200", "messages").contains("every 1.5 s"));
        assertEquals("Pulser: every 1.0 s\n", run("as Steve", "use 6 1 3", "wait 200", "messages"));
        // Bob pastes Alex's copy, which is now 1.5 s; his use moves it to 2.0 s, so the paste
        // keeps the data and gives ownership to the paster.
        run("as Bob", "paste 9 1 3 6 1 3", "wait 1200");
        assertTrue(run("use 9 1 3", "wait 200", "messages").contains("every 2.0 s"));
        run("restart");
        assertTrue(Files.readString(DATA.resolve("autonomous_blocks.json")).contains("\"x\": 6"));
        assertTrue(Files.readString(PLUGINS.resolve("FenmenexBluestone/block_owners.properties")).contains("6,1,3="));
        // Pasting from 9 9 9, where nothing was placed, empties 6 1 3, and after the restart its
        // entry is gone.
        run("paste 6 1 3 9 9 9", "wait 1200", "restart");
        assertFalse(Files.readString(DATA.resolve("autonomous_blocks.json")).contains("\"x\": 6"));
    }
}
