/*
 * Checks the item machines: hopper pipes that change shape to fit their neighbours, a pipe's item
 * filter and its saved file, the ejector, and the incinerator. Each test places blocks and
 * containers, puts items in, and polls container contents or block states until the expected
 * result appears. Filter state is checked through the pipe's page and through the file the plug-in
 * writes.
 */
package de.fenmenex.bluestone;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 9: hopper and pipe with its filter page, ejector, incinerator. */
class ItemMachineTest extends ConsoleTest {
    /**
     * The assertions expect one line per filtered pipe: position, whitelist item, blacklist item,
     * with `-` for an empty side.
     */
    static final Path FILTERS = PLUGINS.resolve("FenmenexBluestone/pipe_filters.txt");
    /**
     * Picks slot 0 of the grid on the open filter page, and the filter becomes the item held
     * there, which is `Rock_Stone` in every test here.
     */
    static final String PICK_FIRST = "click #InvGrid[0] #SlotButton Action=pick Slot=0 Cont=h";

    /**
     * Output is one line per stack, "slot id count"; a bench also prints its section names (input,
     * fuel, output).
     */
    String items(int x, int y, int z) {
        return run("items " + x + " " + y + " " + z);
    }

    void waitForItems(int x, int y, int z, String expected) {
        // Compares exactly, so the wait ends only when the container holds nothing beyond the
        // expected stacks.
        waitFor(x + " " + y + " " + z + " to hold " + expected, () -> items(x, y, z).equals(expected));
    }

    static String filters() throws IOException {
        // Gives "" when the file is absent, so "no filters" compares equal whether the file is
        // deleted or left empty.
        return Files.exists(FILTERS) ? Files.readString(FILTERS) : "";
    }

    @Test
    void hopperIsALyingPipeShapedByItsNeighboursOrADownHopper() {
        // A plain placement, one at yaw 90, and one placed looking down, which becomes the
        // separate `BluestoneHopperDown` block.
        run("place 0 1 5 BluestoneHopper", "place 1 1 5 BluestoneHopper yaw 90", "place 3 1 5 BluestoneHopper look down");
        waitForCell(0, 1, 5, "BluestoneHopper End3");
        waitForCell(1, 1, 5, "BluestoneHopper End0");
        waitForCell(3, 1, 5, "BluestoneHopperDown default");
        // Neighbours at z 4 and z 6 give 0 1 5 three links (T3), and breaking z 4 leaves two
        // (Elbow3).
        run("place 0 1 4 BluestoneHopper", "place 0 1 6 BluestoneHopper");
        waitForCell(0, 1, 5, "BluestoneHopper T3");
        run("break 0 1 4");
        waitForCell(0, 1, 5, "BluestoneHopper Elbow3");
        // A chest docks behind or ahead of a pipe (here behind 1 1 5, making it straight), not at its side.
        run("place -1 1 5 Chest_Wood", "place 2 1 5 Chest_Wood");
        waitForCell(1, 1, 5, "BluestoneHopper default");
        assertEquals("BluestoneHopper Elbow3", cell(0, 1, 5));
    }

    @Test
    void hopperPullsFromTheChestBehindAndPushesIntoAHopperAndABench() {
        // chest -> pipe facing north -> pipe facing west -> furnace (from the side: its fuel)
        run("place 5 1 1 Chest_Wood", "place 5 1 0 BluestoneHopper", "place 5 1 -1 BluestoneHopper yaw 90",
                "place 4 1 -1 Bench_Furnace", "wait 200", "put 5 1 1 Rock_Stone 2");
        // The stone reaches the furnace from its side, so both stones sit in fuel slot 0.
        waitForItems(4, 1, -1, "input\nfuel\n0 Rock_Stone 2\noutput\n");
        // All three upstream cells are empty, so no item is left stuck in the chest or either
        // pipe.
        assertEquals("", items(5, 1, 1) + items(5, 1, 0) + items(5, 1, -1));
    }

    @Test
    void downHopperPicksUpDroppedItemsWithinTenAndAHalfBlocks() {
        // hopper centre 8.5 2.5 0.5: the first drop is 10.4 away, the second 10.7
        run("place 8 2 0 BluestoneHopper look down", "wait 200",
                "spawn Ingredient_Stick 8.5 2.5 10.9 2", "spawn Ingredient_Stick 8.5 2.5 -10.2");
        // Both sticks of the first drop (count 2, 10.4 away) arrive, while the single stick 10.7
        // away is outside the 10.5 reach and stays an entity.
        waitForItems(8, 2, 0, "0 Ingredient_Stick 2\n");
        String entities = run("entities");
        assertFalse(entities.contains("at 8.50 2.50 10.90"), entities);
        assertTrue(entities.contains("item Ingredient_Stick 1 at 8.50 2.50 -10.20"), entities);
    }

    @Test
    void filterPageSetsSwitchesAndClearsTheFilterWhichGatesPullsAndIsSaved() throws IOException {
        run("place 5 1 1 Chest_Wood", "place 5 1 -1 Chest_Wood", "place 5 1 0 BluestoneHopper", "wait 200",
                "give Rock_Stone 4", "use 5 1 0");
        // Using the pipe without an item argument opens no page; the next use with a stick does.
        assertEquals("no page\n", run("page"));
        run("use 5 1 0 Ingredient_Stick");
        assertTrue(run("page").contains("Activating #InvGrid[0] #SlotButton {Action=pick, Slot=0, Cont=h}"));
        run(PICK_FIRST);
        String page = run("page");
        assertTrue(page.contains("#FilterItem.ItemId = Rock_Stone") && page.contains("Mode: Whitelist"), page);
        // The filter is written to the file as soon as it is picked, on the whitelist side.
        assertEquals("5,1,0|Rock_Stone|-\n", filters());
        // The stick comes first in the chest, so the stone passing alone shows the stick was held back.
        run("put 5 1 1 Ingredient_Stick 1", "put 5 1 1 Rock_Stone 1");
        waitForItems(5, 1, -1, "0 Rock_Stone 1\n");
        assertEquals("0 Ingredient_Stick 1\n", items(5, 1, 1));

        run("click #ModeButton Action=togglemode");
        // Toggling the mode moves the same item from the whitelist column to the blacklist column.
        assertEquals("5,1,0|-|Rock_Stone\n", filters());
        // Restarting and reopening checks that both the item and the mode are read back from the
        // file.
        run("restart", "use 5 1 0 Ingredient_Stick");
        page = run("page");
        assertTrue(page.contains("#FilterItem.ItemId = Rock_Stone") && page.contains("Mode: Blacklist"), page);
        // The blacklisted stone sits before the wheat, so the wheat passing shows the stone was held back.
        run("put 5 1 1 Rock_Stone 1", "put 5 1 1 Ingredient_Wheat 1");
        waitFor("wheat through", () -> items(5, 1, -1).contains("Ingredient_Wheat"));
        // The stick left from the whitelist phase is not blacklisted and passes too, so only the
        // stone remains, in slot 1.
        assertEquals("1 Rock_Stone 1\n", items(5, 1, 1));

        run("click #FilterSlot Action=clear");
        assertEquals("", filters());
        assertFalse(run("page").contains("#FilterItem.ItemId"));
        // With the filter cleared, the held-back stone is pulled as well and the source chest
        // empties.
        waitForItems(5, 1, 1, "");
    }

    @Test
    void breakingAHopperDeletesItsFilterOnly() throws IOException {
        run("place 5 1 1 Chest_Wood", "place 5 1 -1 Chest_Wood", "place 5 1 0 BluestoneHopper", "place 9 1 0 BluestoneHopper",
                "wait 200", "use 5 1 0 Rock_Stone", PICK_FIRST, "use 9 1 0 Rock_Stone", PICK_FIRST);
        assertTrue(filters().contains("5,1,0|Rock_Stone|-") && filters().contains("9,1,0|Rock_Stone|-"), filters());
        run("break 5 1 0");
        // Only the broken pipe's line is removed, and the other pipe's filter stays as it was.
        assertEquals("9,1,0|Rock_Stone|-\n", filters());
        // A new hopper in its place passes everything.
        run("place 5 1 0 BluestoneHopper", "wait 200", "put 5 1 1 Ingredient_Stick 1");
        waitForItems(5, 1, -1, "0 Ingredient_Stick 1\n");
    }

    @Test
    void ejectorMovesOneItemPerRisingEdgeIntoTheContainerAheadOrDropsIt() {
        run("place 10 1 0 BluestoneEjector", "place 10 1 -1 Chest_Wood", "place 11 1 0 BluestoneLever",
                "place 13 1 0 BluestoneEjector look up", "place 13 1 1 BluestoneLever", "place 14 1 0 BluestoneEjector look down");
        // Looking up or down while placing gives the Up and Down ejector variants.
        waitForCell(13, 1, 0, "BluestoneEjectorUp default");
        waitForCell(14, 1, 0, "BluestoneEjectorDown default");
        // Switching the lever on is one rising edge, so exactly one of the three stones moves into
        // the chest at 10 1 -1.
        run("put 10 1 0 Rock_Stone 3", "use 11 1 0");
        waitForItems(10, 1, -1, "0 Rock_Stone 1\n");
        assertEquals("0 Rock_Stone 2\n", items(10, 1, 0));
        // The second use switches the lever off, and the unchanged counts after 300 ms show a
        // falling edge moves nothing.
        run("use 11 1 0", "wait 300");
        assertEquals("0 Rock_Stone 1\n", items(10, 1, -1));
        run("use 11 1 0");
        waitForItems(10, 1, -1, "0 Rock_Stone 2\n");
        // Nothing above the Up ejector: the item drops there.
        run("put 13 1 0 Ingredient_Stick 2", "use 13 1 1");
        // Nothing sits above the Up ejector at 13 1 0, so the stick appears as an entity just
        // above the top face of that block (y 2.30).
        waitFor("a dropped stick", () -> run("entities").contains("item Ingredient_Stick 1 at 13.50 2.30 0.50"));
        assertEquals("0 Ingredient_Stick 1\n", items(13, 1, 0));
    }

    @Test
    void incineratorBurnsWhatHoppersAndEjectorsDeliverGlowsAndCools() {
        run("place 20 1 -1 BluestoneIncinerator", "place 20 1 1 Chest_Wood", "place 20 1 0 BluestoneHopper",
                "place 21 1 -1 BluestoneEjector yaw 90", "place 21 1 -2 BluestoneLever", "wait 200", "put 20 1 1 Rock_Stone 3");
        // While the hopper delivers the three stones, the incinerator shows its G2 state.
        waitForCell(20, 1, -1, "BluestoneIncineratorG2 default");
        waitFor("all burned", () -> (items(20, 1, 1) + items(20, 1, 0) + items(20, 1, -1)).isEmpty());
        // Once everything is burned it cools back to its default state.
        waitForCell(20, 1, -1, "BluestoneIncinerator default");
        // The ejector at 21 1 -1, turned with yaw 90, feeds the incinerator to its west, and a
        // single item shows G1.
        run("put 21 1 -1 Rock_Stone 1", "use 21 1 -2");
        waitForCell(20, 1, -1, "BluestoneIncineratorG1 default");
        assertEquals("", items(21, 1, -1) + items(20, 1, -1));
        waitForCell(20, 1, -1, "BluestoneIncinerator default");
    }

    @Test
    void aFilteredHopperRefusesPushesItsFilterDenies() {
        // chest -> pipe A -> pipe B (whitelist stone) -> chest; A holds the stick first, so the stone passing shows the stick was refused
        run("place 5 1 1 Chest_Wood", "place 5 1 0 BluestoneHopper", "place 5 1 -1 BluestoneHopper", "place 5 1 -2 Chest_Wood",
                "wait 200", "use 5 1 -1 Rock_Stone", PICK_FIRST, "put 5 1 1 Ingredient_Stick 1", "put 5 1 1 Rock_Stone 1");
        waitForItems(5, 1, -2, "0 Rock_Stone 1\n");
        // The stick is still in pipe A, because pipe B refused the push.
        assertEquals("0 Ingredient_Stick 1\n", items(5, 1, 0));
    }
}
