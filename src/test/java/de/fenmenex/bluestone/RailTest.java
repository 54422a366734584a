/*
 * Drives rail and cart behaviour end to end through console commands, then polls entity positions,
 * cell states and container contents until the expected result shows. Cart positions are matched
 * as text from the entities listing, so a cart resting on the rail cell x, y, z reads as x.50 y.10
 * z.50. The helpers rails, waitForCart and chestCartWithBuckets build shared layouts along the row
 * y=1, z=2. Tests that start a cart place a booster with a lever at x=0 and set the cart with yaw
 * 270, so it runs toward increasing x. They then wait and use the lever.
 */
package de.fenmenex.bluestone;

import org.junit.jupiter.api.Test;
import standin.Server;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 12: rails and carts, driven from the console. */
class RailTest extends ConsoleTest {

    /** Rails along z=2 from x1 to x2 at y=1. */
    void rails(int x1, int x2) {
        // Inclusive at both ends: rails(1, 3) places three rails at x = 1, 2 and 3, and with x1
        // greater than x2 nothing is placed.
        for (int x = x1; x <= x2; x++) run("place " + x + " 1 2 Rail");
    }

    void waitForCart(String at) {
        // Matches by substring, so a prefix such as "3." succeeds for any cart whose x starts with
        // 3; the queue test uses this to catch a cart in motion.
        waitFor("a cart at " + at, () -> run("entities").contains("cart at " + at));
    }

    /** A chest cart parked on a rail at 3 1 2, loaded with buckets by a Down hopper above it, which is then broken. */
    void chestCartWithBuckets(int n) {
        // The cart is aimed at the air cell above the rail but becomes an entity, which leaves 3 2
        // 2 free for the hopper placed there next.
        run("place 3 1 2 Rail", "place 3 2 2 BluestoneCartChest");
        waitForCart("3.50 1.10 2.50");
        run("place 3 2 2 BluestoneHopper look down");
        // The Down state is awaited before items go in, so the hopper already points into the
        // cart.
        waitForCell(3, 2, 2, "BluestoneHopperDown default");
        run("put 3 2 2 Container_Bucket " + n);
        // Breaking the hopper only after it is empty leaves exactly n buckets in the cart.
        waitFor("the hopper to empty into the cart", () -> run("items 3 2 2").isEmpty());
        run("break 3 2 2");
    }

    @Test
    void cartPlacesOnRailOnlyAndOncePerCell() {
        run("place 1 1 2 Rail", "place 1 2 2 BluestoneCart");
        waitForCart("1.50 1.10 2.50");
        // A placed cart is an entity, not a block, so its target cell stays empty.
        assertEquals(null, cell(1, 2, 2));
        // Both placements are refused, one because the rail cell already has a cart and one
        // because 5 2 5 has no rail under it.
        run("place 1 2 2 BluestoneCartChest", "place 5 2 5 BluestoneCartHopper");
        waitFor("both refusals", () -> server.messages().size() == 2);
        assertTrue(server.messages().contains("Hier steht schon eine Lore."));
        assertTrue(server.messages().contains("Loren lassen sich nur auf Schienen platzieren."));
        // Neither refused cart is consumed: the inventory still lists one of each.
        assertEquals("0 BluestoneCartChest 1\n1 BluestoneCartHopper 1\n", run("inventory"));
        assertEquals(null, cell(5, 2, 5));
    }

    @Test
    void startedCartRunsUpAndDownSlopesAtFiveBlocksPerSecondAndParksAtDeadEnd() {
        run("place 0 1 2 BluestoneRailBooster", "place 0 1 3 BluestoneLever");
        rails(1, 3);
        // The steps 3→4, 4→5, 6→7 and 7→8 each climb or drop one block, giving the four slope
        // cells of the timing estimate; 0→1, 1→2, 2→3, 5→6 and 8→9 are the five flat ones.
        run("place 4 2 2 Rail", "place 5 3 2 Rail", "place 6 3 2 Rail", "place 7 2 2 Rail");
        rails(8, 9);
        run("place 0 2 2 BluestoneCart yaw 270");
        waitForCart("0.50 1.10 2.50");
        long t0 = System.currentTimeMillis();
        run("use 0 1 3");
        waitForCart("9.50 1.10 2.50");
        // 5 flat cells and 4 slope cells (about 1.41 each) make 10.7 blocks: a little over 2 s at 5 blocks/s
        assertTrue(System.currentTimeMillis() - t0 >= 1700, "ran faster than 5 blocks/s");
        // The cart is still at x=9 after 200 ms more, so the end of the track parks it rather than
        // sending it back.
        run("wait 200");
        assertTrue(run("entities").contains("cart at 9.50 1.10 2.50"));
    }

    @Test
    void poweredBoosterStartsParkedCartUnpoweredBoosterStopsIt() {
        run("place 0 1 2 BluestoneRailBooster", "place 0 1 3 BluestoneLever", "place 4 1 2 BluestoneRailBooster",
                "place 4 1 3 BluestoneLever");
        rails(1, 3);
        rails(5, 7);
        // The cart is placed on the still unpowered booster and moves only once the lever turns
        // the booster On.
        run("place 0 2 2 BluestoneCart yaw 270", "wait 200", "use 0 1 3");
        waitForCell(0, 1, 2, "BluestoneRailBooster On");
        waitForCart("4.50 1.10 2.50");
        // The unpowered booster at x=4 holds the cart: after 300 ms it has not moved, and powering
        // that booster sends it on to the end of the track at x=7.
        run("wait 300");
        assertTrue(run("entities").contains("cart at 4.50 1.10 2.50"));
        run("use 4 1 3");
        waitForCell(4, 1, 2, "BluestoneRailBooster On");
        waitForCart("7.50 1.10 2.50");
    }

    @Test
    void poweredSwitchDivertsCartsUnpoweredLetsThemStraight() {
        // Without power the switch at x=4 lets the first cart run straight to x=6; the rails at
        // z=1 and z=0 are the branch it diverts onto.
        run("place 0 1 2 BluestoneRailBooster", "place 0 1 3 BluestoneLever", "place 4 1 2 BluestoneRailSwitch",
                "place 4 1 1 Rail", "place 4 1 0 Rail");
        rails(1, 3);
        rails(5, 6);
        run("place 0 2 2 BluestoneCart yaw 270", "wait 200", "use 0 1 3");
        waitForCart("6.50 1.10 2.50");
        // The power block beside the switch keeps it On for the second cart, which ends on the
        // branch at 4 1 0.
        run("place 4 1 3 BluestonePowerBlock");
        waitForCell(4, 1, 2, "BluestoneRailSwitch On");
        // a cart placed on the powered booster starts at once
        run("place 0 2 2 BluestoneCart yaw 270");
        waitForCart("4.50 1.10 0.50");
    }

    @Test
    void poweredActivatorStopsHopperCartLoading() {
        run("place 0 1 2 BluestoneRailBooster", "place 0 1 3 BluestoneLever", "place 1 1 2 BluestoneRailActivator",
                "place 1 1 3 BluestonePowerBlock", "place 2 2 2 Chest_Wood", "put 2 2 2 Rock_Stone 20");
        rails(2, 3);
        waitForCell(1, 1, 2, "BluestoneRailActivator On");
        run("place 0 2 2 BluestoneCartHopper yaw 270", "wait 200", "use 0 1 3");
        waitForCart("3.50 1.10 2.50");
        // The chest above the rail at x=2 still holds all 20 stones, so the hopper cart that
        // crossed the powered activator at x=1 loaded nothing.
        assertEquals("0 Rock_Stone 20\n", run("items 2 2 2"));
    }

    @Test
    void sensorRailIsOnAndPowersWhileACartIsOnIt() {
        run("place 3 1 2 BluestoneRailSensor", "place 3 1 3 BluestoneLamp", "place 3 2 2 BluestoneCart");
        waitForCell(3, 1, 2, "BluestoneRailSensor On");
        waitForCell(3, 1, 3, "BluestoneLampOn default");
        run("hit 2");
        waitForCell(3, 1, 2, "BluestoneRailSensor default");
        waitForCell(3, 1, 3, "BluestoneLamp default");
    }

    @Test
    void hopperCartUnloadsAndLoadsSixteenAtStations() {
        // The chest above the rail at x=2 is the loading station and the chest below the rail at
        // x=4 the unloading one. Of 20 stones, 16 go into the cart and 4 stay behind; the lower
        // chest then receives all 16.
        run("place 0 1 2 BluestoneRailBooster", "place 0 1 3 BluestoneLever", "place 2 2 2 Chest_Wood",
                "place 4 0 2 Chest_Wood", "put 2 2 2 Rock_Stone 20");
        rails(1, 5);
        run("place 0 2 2 BluestoneCartHopper yaw 270", "wait 200", "use 0 1 3");
        waitForCart("5.50 1.10 2.50");
        assertEquals("0 Rock_Stone 4\n", run("items 2 2 2"));
        assertEquals("0 Rock_Stone 16\n", run("items 4 0 2"));
    }

    @Test
    void cartInventoriesHaveTheirSizesAndReachHoppersAndComparators() {
        // a hopper cart takes 9 single buckets of 12
        run("place 0 1 2 BluestoneRailBooster", "place 0 1 3 BluestonePowerBlock", "place 1 1 2 Rail",
                "place 1 2 2 Chest_Wood", "put 1 2 2 Container_Bucket 12", "place 0 2 2 BluestoneCartHopper yaw 270");
        waitForCart("1.50 1.10 2.50");
        // 12 buckets minus the 9 taken leaves 3, one per slot, so the chest lists three lines.
        assertEquals(3, run("items 1 2 2").lines().count());
        // a chest cart holding 1 of its 27 slots gives the comparator level 1: one wire lit, not two
        run("place 3 1 1 BluestoneComparator", "place 3 1 0 BluestoneWire", "place 3 1 -1 BluestoneWire");
        chestCartWithBuckets(1);
        waitForCell(3, 1, 0, "BluestoneWire P5");
        run("wait 300");
        // After 300 ms the second wire still reads C, so a level of 1 does not carry past the
        // first wire.
        assertTrue(cell(3, 1, -1).startsWith("BluestoneWire C"), cell(3, 1, -1));
        // a Down hopper below the cart's cell pulls it out
        run("place 3 0 2 BluestoneHopper look down");
        waitFor("the bucket in the lower hopper", () -> run("items 3 0 2").equals("0 Container_Bucket 1\n"));
        // Once the lower hopper has the bucket, the cart is empty and the first wire falls to C as
        // well.
        waitFor("the comparator to read an empty cart", () -> cell(3, 1, 0).startsWith("BluestoneWire C"));
    }

    @Test
    void onlyTheOwnerBreaksACartAndItSpillsItsContents() {
        chestCartWithBuckets(2);
        // A second player hits first: the hit produces no output and only the ownership refusal
        // message, and switching back to the owner lets the same hit break the cart.
        run("player Alex 2 1 2", "as Alex");
        assertEquals("", run("hit 2"));
        assertEquals("[Diese Lore gehoert dir nicht.]", server.messages().toString());
        run("as Steve");
        assertEquals("hit 2\nbroke 2\n", run("hit 2"));
        // Splitting on the exact spilled-item text gives n+1 pieces for n matches, so a length of
        // 3 means exactly two single-bucket items at the cart's spot.
        waitFor("two spilled buckets", () -> run("entities").split("item Container_Bucket 1 at 3.50 1.50 2.50", -1).length == 3);
        assertFalse(run("entities").contains("cart"));
    }

    @Test
    void cartsComeBackWithTheirContentsAfterARestart() throws Exception {
        chestCartWithBuckets(1);
        run("restart");
        waitForCart("3.50 1.10 2.50");
        server.stop();
        // The server is stopped before carts.json is read and edited, so the file is not rewritten
        // while the test changes it.
        Path carts = PLUGINS.resolve("FenmenexBluestone/carts.json");
        String saved = Files.readString(carts);
        assertTrue(saved.contains("Container_Bucket"));
        // a malformed record beside it is dropped alone
        Files.writeString(carts, saved.substring(0, saved.lastIndexOf(']')) + ",{\"id\": \"bad\", \"world\": \"default\", \"x\": \"far\"}]");
        // A new server on the same plugin folder loads the edited file.
        server = new Server(PLUGINS, new PrintStream(System.out, true));
        waitForCart("3.50 1.10 2.50");
        run("place 3 0 2 BluestoneHopper look down");
        waitFor("the bucket in the hopper below", () -> run("items 3 0 2").equals("0 Container_Bucket 1\n"));
    }

    @Test
    void cartsQueueAndStopWhereARemovedRailEndsTheirPath() {
        run("place 0 1 2 BluestoneRailBooster", "place 0 1 3 BluestoneLever");
        rails(1, 12);
        // Both carts face +x, but only the one at x=0 stands on the booster.
        run("place 0 2 2 BluestoneCart yaw 270", "place 1 2 2 BluestoneCart yaw 270", "wait 200", "use 0 1 3");
        // the neighbour of the cart on the booster starts with it
        waitForCart("3.");
        // Breaking the rail at x=9 ends the track at x=8. The leading cart stops there and the
        // following one stops behind it at x=7 rather than sharing its cell.
        run("break 9 1 2");
        waitForCart("8.50 1.10 2.50");
        waitForCart("7.50 1.10 2.50");
        run("wait 300");
        String list = run("entities");
        assertTrue(list.contains("cart at 8.50 1.10 2.50") && list.contains("cart at 7.50 1.10 2.50"), list);
    }
}
