/*
 * Checks the piston and the sticky piston: pushing and pulling rows of blocks, honey dragging the
 * blocks it touches, pushing entities, breaking fragile blocks, and refusing power from its face.
 * It also covers stopping on immovable blocks or rows over twelve, and moved lamps and power
 * blocks that keep working. Each test builds rigs along x at separate z values, toggles their
 * levers, then waits for the expected block states.
 */
package de.fenmenex.bluestone;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PistonTest extends ConsoleTest {

    /** Lever at (0,1,z), piston at (1,1,z) facing east (+x). */
    void rig(int z, String piston) {
        run("place 0 1 " + z + " BluestoneLever", "place 1 1 " + z + " " + piston + " yaw 270");
    }

    /**
     * Both ends are included, so `stones(2, 14, …)` places 13 blocks.
     */
    void stones(int x1, int x2, int y, int z) {
        for (int x = x1; x <= x2; x++) run("place " + x + " " + y + " " + z + " Rock_Stone");
    }

    @Test
    void pistonPushesColumnAndRetracts() {
        rig(0, "BluestonePiston");
        // Extending moves the stones at x 2 and 3 to x 3 and 4, and the head takes x 2.
        stones(2, 3, 1, 0);
        run("wait 200", "use 0 1 0");
        waitForCell(1, 1, 0, "BluestonePiston Extended");
        assertEquals("BluestonePistonHead_E default", cell(2, 1, 0));
        assertEquals("Rock_Stone default", cell(3, 1, 0));
        assertEquals("Rock_Stone default", cell(4, 1, 0));
        run("use 0 1 0");
        waitForCell(1, 1, 0, "BluestonePiston default");
        // A plain piston leaves the pushed blocks in place when it retracts.
        assertNull(cell(2, 1, 0));
        assertEquals("Rock_Stone default", cell(4, 1, 0));
    }

    @Test
    void stickyPistonPullsBlockBack() {
        rig(0, "BluestoneStickyPiston");
        stones(2, 2, 1, 0);
        run("wait 200", "use 0 1 0");
        waitForCell(2, 1, 0, "BluestoneStickyPistonHead_E default");
        assertEquals("Rock_Stone default", cell(3, 1, 0));
        run("use 0 1 0");
        // The sticky piston pulls the stone at x 3 back to x 2 and leaves x 3 empty.
        waitForCell(2, 1, 0, "Rock_Stone default");
        assertNull(cell(3, 1, 0));
        assertEquals("BluestoneStickyPiston default", cell(1, 1, 0));
    }

    @Test
    void usingVerticalPistonSwapsUpDownForOwnerOnly() {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestonePiston look up", "place 1 0 0 Rock_Stone");
        waitForCell(1, 1, 0, "BluestonePistonUp default");
        // The owner's use turns Up into Down; Alex's use afterwards changes nothing.
        run("use 1 1 0");
        waitForCell(1, 1, 0, "BluestonePistonDown default");
        run("player Alex 3 1 3", "as Alex", "use 1 1 0", "wait 150", "as Steve");
        assertEquals("BluestonePistonDown default", cell(1, 1, 0));
        run("use 0 1 0");
        // Facing down, the head goes to 1 0 0 and pushes the stone there one block lower.
        waitForCell(1, 0, 0, "BluestonePistonHead_D default");
        assertEquals("Rock_Stone default", cell(1, -1, 0));
    }

    @Test
    void honeyDragsTouchingBlocks() {
        rig(0, "BluestonePiston");
        // The stone above and the planks beside the honey move with it, each by one block in +x.
        run("place 2 1 0 FenmenexHoneyBlock", "place 2 2 0 Rock_Stone", "place 2 1 1 Wood_Oak_Planks");
        run("wait 200", "use 0 1 0");
        waitForCell(3, 1, 0, "FenmenexHoneyBlock default");
        assertEquals("Rock_Stone default", cell(3, 2, 0));
        assertEquals("Wood_Oak_Planks default", cell(3, 1, 1));
        assertNull(cell(2, 2, 0));
        assertNull(cell(2, 1, 1));
    }

    @Test
    void pushesEntitiesAndPlayers() {
        rig(0, "BluestonePiston");
        stones(2, 2, 1, 0);
        // Alex stands one block ahead of the stone at x 2 and is moved from 3.5 to 4.5; the item
        // in front of the second piston's head cell moves from 2.5 to 3.5.
        run("player Alex 3.5 1 0.5", "spawn Rock_Stone 2.5 1 4.5");
        rig(4, "BluestonePiston");
        run("wait 200", "use 0 1 0", "use 0 1 4");
        waitFor("entities pushed", () -> {
            String e = run("entities");
            return e.contains("player Alex at 4.50 1.00 0.50") && e.contains("item Rock_Stone 1 at 3.50 1.00 4.50");
        });
    }

    @Test
    void fragileBlocksBreakWithDrops() {
        rig(0, "BluestonePiston");
        // The stone pushed into the wheat crop breaks it and drops seeds, and the door in front of
        // the second head breaks into a door item.
        run("place 2 1 0 Rock_Stone", "place 3 1 0 Plant_Crop_Wheat_Block");
        rig(3, "BluestonePiston");
        run("place 2 1 3 Door_Wood");
        run("wait 200", "use 0 1 0", "use 0 1 3");
        waitForCell(3, 1, 0, "Rock_Stone default");
        waitForCell(2, 1, 3, "BluestonePistonHead_E default");
        waitFor("drops", () -> {
            String e = run("entities");
            return e.contains("item Plant_Seeds_Wheat 1 at 3.50") && e.contains("item Door_Wood 1 at 2.50");
        });
    }

    @Test
    void pistonRefusesPowerFromItsFace() {
        // The power block at x 2 touches the piston's face and is ignored; the one behind at x 0
        // extends the other piston.
        run("place 1 1 0 BluestonePiston yaw 270", "place 2 1 0 BluestonePowerBlock");
        run("place 1 1 2 BluestonePiston yaw 270", "place 0 1 2 BluestonePowerBlock");
        waitForCell(1, 1, 2, "BluestonePiston Extended");
        run("wait 300");
        assertEquals("BluestonePiston default", cell(1, 1, 0));
        assertEquals("BluestonePowerBlock default", cell(2, 1, 0));
    }

    @Test
    void immovableBlockOrOverTwelveStopsThePush() {
        // Each blocker sits behind a stone, so the push would have to move it.
        String[] blockers = {"Rock_Bedrock", "Chest_Wood", "Bench_Workbench", "BluestoneObserver"};
        for (int k = 0; k < blockers.length; k++) {
            rig(2 * k, "BluestonePiston");
            run("place 2 1 " + 2 * k + " Rock_Stone", "place 3 1 " + 2 * k + " " + blockers[k]);
        }
        rig(8, "BluestonePiston");
        // 13 stones (x 2 to 14) is more than the limit, and 12 stones (x 2 to 13) may be pushed,
        // which puts the last one at x 14.
        stones(2, 14, 1, 8);
        rig(10, "BluestonePiston");
        stones(2, 13, 1, 10);
        run("wait 200");
        for (int z = 0; z <= 10; z += 2) run("use 0 1 " + z);
        waitForCell(14, 1, 10, "Rock_Stone default");
        run("wait 300");
        // z 0 to 6 are the four blockers, and z 8 is the 13-stone row; none of them moved.
        for (int z = 0; z <= 8; z += 2) {
            assertEquals("BluestonePiston default", cell(1, 1, z), "piston at z=" + z);
            assertEquals("Rock_Stone default", cell(2, 1, z), "stone at z=" + z);
        }
    }

    @Test
    void movedLampAndPowerBlockKeepWorking() {
        rig(0, "BluestonePiston");
        // On row 0 the lamp is pushed from x 2 to x 3, next to the power block at x 4. On row 3
        // the power block is pushed to x 3, next to the lamp at x 4.
        run("place 2 1 0 BluestoneLamp", "place 4 1 0 BluestonePowerBlock");
        rig(3, "BluestonePiston");
        run("place 2 1 3 BluestonePowerBlock", "place 4 1 3 BluestoneLamp");
        run("wait 200", "use 0 1 0", "use 0 1 3");
        waitForCell(3, 1, 0, "BluestoneLampOn default");
        waitForCell(4, 1, 3, "BluestoneLampOn default");
        assertEquals("BluestonePowerBlock default", cell(3, 1, 3));
    }

    @Test
    void honeyVerbundOverLimitOrBlockedIsRefused() {
        rig(0, "BluestonePiston");
        // Four honey blocks with stones above and below, plus the stone at 2 1 1, make 13 blocks
        // in the group, one over the limit.
        for (int x = 2; x <= 5; x++) run("place " + x + " 1 0 FenmenexHoneyBlock");
        stones(2, 5, 2, 0);
        stones(2, 5, 0, 0);
        run("place 2 1 1 Rock_Stone");
        rig(4, "BluestonePiston");
        // Here the stone carried above the honey would hit the bedrock at 3 2 4, so the whole
        // group is refused.
        run("place 2 1 4 FenmenexHoneyBlock", "place 2 2 4 Rock_Stone", "place 3 2 4 Rock_Bedrock");
        rig(8, "BluestonePiston");
        run("wait 200", "use 0 1 0", "use 0 1 4", "use 0 1 8");
        // The free piston at z 8 is the signal that the levers have had their effect.
        waitForCell(1, 1, 8, "BluestonePiston Extended");
        run("wait 300");
        assertEquals("BluestonePiston default", cell(1, 1, 0));
        assertEquals("FenmenexHoneyBlock default", cell(2, 1, 0));
        assertEquals("BluestonePiston default", cell(1, 1, 4));
        assertEquals("FenmenexHoneyBlock default", cell(2, 1, 4));
    }

    @Test
    void stickyPistonLeavesBedrockInPlace() {
        rig(0, "BluestoneStickyPiston");
        run("place 3 1 0 Rock_Bedrock");
        run("wait 200", "use 0 1 0");
        waitForCell(2, 1, 0, "BluestoneStickyPistonHead_E default");
        run("use 0 1 0");
        waitForCell(1, 1, 0, "BluestoneStickyPiston default");
        run("wait 200");
        // The bedrock touching the head is not pulled back, so x 2 is left empty.
        assertNull(cell(2, 1, 0));
        assertTrue(cell(3, 1, 0).startsWith("Rock_Bedrock"));
    }
}
