/*
 * Drives the applicator end to end through the test console. Each test places applicators with a
 * lever one block east, powers them through that lever, then checks the target block, the
 * container, dropped entities or fluid. Registration is detected by polling the owners file, and
 * items go in only after that. The targets used show the facings: default faces z-1, look down
 * y-1, look up y+1, and yaw 90 drops toward negative x.
 */
package de.fenmenex.bluestone;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApplicatorTest extends ConsoleTest {
    static final Path OWNERS = PLUGINS.resolve("FenmenexBluestone/owners.properties");
    /**
     * Name-based UUID, identical on every run, so the expected owner entry can be built without
     * asking the server.
     */
    static final UUID STEVE = UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8));

    /**
     * Returns an empty string when the file is missing or unreadable, so a waitFor predicate reads
     * false and keeps polling instead of failing on an IOException.
     */
    static String owners() {
        try {
            return Files.exists(OWNERS) ? Files.readString(OWNERS) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /** Places an applicator (how: "", " yaw 90", " look up" or " look down") with a lever east of it; waits until it is registered. */
    void applicator(int x, int y, int z, String how, String... items) {
        run("place " + x + " " + y + " " + z + " BluestoneApplicator" + how, "place " + (x + 1) + " " + y + " " + z + " BluestoneLever");
        // Owner entries read x,y,z=uuid, so applicator(4, 2, 0) waits for 4,2,0= followed by the
        // UUID.
        waitFor("applicator registered", () -> owners().contains(x + "," + y + "," + z + "=" + STEVE));
        for (String item : items) run("put " + x + " " + y + " " + z + " " + item);
    }

    /** Turns the lever east of the applicator off (if on) and on. */
    void powerOn(int x, int y, int z) {
        // If the lever already reads as pressed, it is used once more and given 300 ms, so every
        // call ends with a fresh off-to-on change rather than switching the lever off.
        if ("BluestoneLever Pressed".equals(cell(x + 1, y, z))) run("use " + (x + 1) + " " + y + " " + z, "wait 300");
        run("use " + (x + 1) + " " + y + " " + z);
    }

    void waitItems(int x, int y, int z, String expected) {
        // Exact match, so an extra slot fails; the expected text is one slot, id and count line
        // per stack, or an empty string for an empty container.
        waitFor("items " + expected.trim(), () -> expected.equals(run("items " + x + " " + y + " " + z)));
    }

    void waitOutput(String command, String expected) {
        waitFor(command + " shows " + expected.trim(), () -> run(command).contains(expected));
    }

    @Test
    void placingFacesTheLookAndRecordsThePlacerAsOwner() {
        applicator(0, 1, 0, "");
        applicator(4, 2, 0, " look down");
        applicator(8, 2, 0, " look up");
        // The default placement is checked at once, while the look variants are polled until the
        // cell reads as the Down or Up block.
        assertEquals("BluestoneApplicator default", cell(0, 1, 0));
        waitForCell(4, 2, 0, "BluestoneApplicatorDown default");
        waitForCell(8, 2, 0, "BluestoneApplicatorUp default");
    }

    @Test
    void emptyApplicatorHarvestsCropBackToItsAfterHarvestStage() {
        applicator(0, 1, 0, "");
        run("place 0 0 -1 Soil_Dirt_Tilled", "place 0 1 -1 *Plant_Crop_Wheat_Block_State_Definitions_Stage3");
        powerOn(0, 1, 0);
        // A ripe Stage3 crop goes back to Stage1 and drops two wheat and one seed; the entity
        // listing is kept to prove that nothing more drops below.
        waitForCell(0, 1, -1, "Plant_Crop_Wheat_Block Stage1");
        String ents = run("entities");
        assertTrue(ents.contains("item Ingredient_Wheat 2") && ents.contains("item Plant_Seeds_Wheat 1"), ents);

        // An unripe crop is left as it is.
        applicator(4, 1, 0, "");
        run("place 4 0 -1 Soil_Dirt_Tilled", "place 4 1 -1 *Plant_Crop_Wheat_Block_State_Definitions_Stage1");
        powerOn(4, 1, 0);
        // A fixed wait, since the expected outcome is that nothing changes and there is no event
        // to wait for.
        run("wait 500");
        assertEquals("Plant_Crop_Wheat_Block Stage1", cell(4, 1, -1));
        assertEquals(ents, run("entities"));
    }

    @Test
    void filledBucketPlacesWaterAndEmptyBucketScoopsItBack() {
        applicator(0, 1, 0, " look up", "*Container_Bucket_State_Definitions_Filled_Water 1");
        waitForCell(0, 1, 0, "BluestoneApplicatorUp default");
        powerOn(0, 1, 0);
        waitOutput("show 0 2 0", "0 2 0 fluid Water_Source 8");
        waitItems(0, 1, 0, "0 Container_Bucket 1\n");
        powerOn(0, 1, 0);
        waitItems(0, 1, 0, "0 *Container_Bucket_State_Definitions_Filled_Water 1\n");
        assertEquals("", run("show 0 2 0"));

        // Of a stack of empty buckets one is filled and the rest stay.
        powerOn(0, 1, 0);
        waitOutput("show 0 2 0", "0 2 0 fluid Water_Source 8");
        // The source at 0 2 0 is placed again, then a second applicator above it looks down to
        // scoop it with a stack of three empty buckets.
        applicator(0, 3, 0, " look down", "Fenmenex_Bucket 3");
        powerOn(0, 3, 0);
        waitItems(0, 3, 0, "0 Fenmenex_Bucket 2\n1 *Fenmenex_Bucket_State_Definitions_Filled_Water 1\n");
    }

    @Test
    void seedsPlantOnFarmlandAndSaplingsOnSoil() {
        applicator(0, 1, 0, "", "Plant_Seeds_Wheat 2");
        applicator(4, 1, 0, "", "Plant_Sapling_Oak 1");
        run("place 0 0 -1 Soil_Dirt_Tilled", "place 4 0 -1 Soil_Dirt");
        powerOn(0, 1, 0);
        powerOn(4, 1, 0);
        waitForCell(0, 1, -1, "Plant_Crop_Wheat_Block default");
        waitForCell(4, 1, -1, "Plant_Sapling_Oak default");
        waitItems(0, 1, 0, "0 Plant_Seeds_Wheat 1\n");
        waitItems(4, 1, 0, "");
    }

    @Test
    void blockItemIsPlacedOncePerPowerOn() {
        applicator(0, 2, 0, " look down", "Rock_Stone 3");
        waitForCell(0, 2, 0, "BluestoneApplicatorDown default");
        powerOn(0, 2, 0);
        waitForCell(0, 1, 0, "Rock_Stone default");
        // Waits past the first placement; a remaining stack of 2 proves only one of the three
        // stones left.
        run("wait 400");
        assertEquals("0 Rock_Stone 2\n", run("items 0 2 0"));
    }

    @Test
    void toolBreaksOccupiedCellAndWears() {
        applicator(0, 1, 0, "", "Tool_Pickaxe_Iron 1");
        run("place 0 1 -1 Rock_Stone");
        powerOn(0, 1, 0);
        waitFor("stone broken", () -> cell(0, 1, -1) == null);
        assertTrue(run("entities").contains("item Rock_Stone 1"));
        // One break takes the iron pickaxe from 200 to 198 of 200.
        waitItems(0, 1, 0, "0 Tool_Pickaxe_Iron 1 198/200\n");
    }

    @Test
    void otherItemIsDroppedOneAtATimeAlongTheRotation() {
        applicator(0, 1, 0, " yaw 90", "Ingredient_Wheat 3");
        powerOn(0, 1, 0);
        // With yaw 90 the single wheat appears at x -0.50, the centre of the cell west of the
        // applicator.
        waitOutput("entities", "item Ingredient_Wheat 1 at -0.50 1.30 0.50");
        waitItems(0, 1, 0, "0 Ingredient_Wheat 2\n");
    }

    @Test
    void breakingForgetsOwnerAndRestartRestoresItWithoutFiring() {
        applicator(0, 1, 0, "");
        applicator(4, 1, 0, "", "Ingredient_Wheat 3");
        run("break 0 1 0");
        waitFor("owner forgotten", () -> !owners().contains("0,1,0="));
        powerOn(4, 1, 0);
        waitItems(4, 1, 0, "0 Ingredient_Wheat 2\n");
        run("restart");
        FenmenexBluestone plugin = (FenmenexBluestone) server.plugin;
        waitFor("owner restored", () -> STEVE.equals(plugin.applicatorOwnerMap.get("4,1,0")));
        assertNull(plugin.applicatorOwnerMap.get("0,1,0"));
        // 800 ms after the restart the stack is still 2, so restoring the owner did not fire the
        // applicator.
        run("wait 800");
        assertEquals("0 Ingredient_Wheat 2\n", run("items 4 1 0"));
        powerOn(4, 1, 0);
        waitItems(4, 1, 0, "0 Ingredient_Wheat 1\n");
    }

    @Test
    void toolWearIsOffInConfigAndToolStaysBeforeAnEmptyCell() throws IOException {
        // The config is written before the restart, and the test then expects the pickaxe to stay
        // at 200/200 after a break.
        Files.writeString(PLUGINS.resolve("FenmenexBluestone/config.json"), "{\"applicatorToolDurability\": false}");
        run("restart");
        applicator(0, 1, 0, "", "Tool_Pickaxe_Iron 1");
        run("place 0 1 -1 Rock_Stone");
        powerOn(0, 1, 0);
        waitFor("stone broken", () -> cell(0, 1, -1) == null);
        assertEquals("0 Tool_Pickaxe_Iron 1 200/200\n", run("items 0 1 0"));
        powerOn(0, 1, 0);
        run("wait 400");
        assertEquals("0 Tool_Pickaxe_Iron 1 200/200\n", run("items 0 1 0"));
        // Counts " item " separators: splitting with limit -1 keeps trailing empty parts, so parts
        // minus one is the number of item entities, expected to be the stone alone.
        assertEquals(1, run("entities").split(" item ", -1).length - 1, "only the stone's drop");
    }

    @Test
    void plantItemsNeedTheirGroundAndNeverBreakABlock() {
        applicator(0, 1, 0, "", "Plant_Seeds_Wheat 2");
        applicator(4, 1, 0, "", "Plant_Sapling_Oak 1");
        // The seeds face untilled dirt and the sapling faces a stone block; both are expected to
        // stay in their containers.
        run("place 0 0 -1 Soil_Dirt", "place 4 1 -1 Rock_Stone");
        powerOn(0, 1, 0);
        powerOn(4, 1, 0);
        run("wait 400");
        assertNull(cell(0, 1, -1));
        assertEquals("Rock_Stone default", cell(4, 1, -1));
        assertEquals("0 Plant_Seeds_Wheat 2\n", run("items 0 1 0"));
        assertEquals("0 Plant_Sapling_Oak 1\n", run("items 4 1 0"));
    }

    @Test
    void emptyBucketIsOnlyTheFallbackItem() {
        applicator(0, 1, 0, "", "Container_Bucket 1", "Rock_Stone 1");
        powerOn(0, 1, 0);
        waitForCell(0, 1, -1, "Rock_Stone default");
        waitItems(0, 1, 0, "0 Container_Bucket 1\n");
        // The bucket stays in slot 0 while the stone is placed, and no fluid appears at the
        // target.
        assertFalse(run("show 0 1 -1").contains("fluid"));
    }
}
