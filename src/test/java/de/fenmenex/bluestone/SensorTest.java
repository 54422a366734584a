/*
 * Checks sensing blocks through the console: pressure plates, the block plate, the observer, the
 * comparator, the daylight sensor and the beam sensor pair each change their own cell state and
 * power nearby wires. The tests poll these states until they match. powered treats a wire as on
 * when its state starts with BluestoneWire P, and waitForWireLevel reads four wires in a row as a
 * level counted from the source. edges counts pulses by polling a condition, and beamPackets
 * counts the debug-display packets a player has been sent, which is how a drawn beam is detected.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.protocol.packets.player.DisplayDebug;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import org.junit.jupiter.api.Test;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SensorTest extends ConsoleTest {

    boolean powered(int x, int y, int z) {
        String c = cell(x, y, z);
        // An empty cell and every state without the P prefix count as unpowered.
        return c != null && c.startsWith("BluestoneWire P");
    }

    /** Wires at 2 1 -1 .. 2 1 -4: how many from the source on are powered. */
    void waitForWireLevel(int level) {
        waitFor(level + " powered wires", () -> {
            // Level 2 needs wires 1 and 2 powered and wires 3 and 4 not, so the check also fixes
            // where the signal stops; level 0 needs all four off.
            for (int k = 1; k <= 4; k++) if (powered(2, 1, -k) != (k <= level)) return false;
            return true;
        });
    }

    /** Rising edges of cond seen while polling for ms. */
    static int edges(BooleanSupplier cond, long ms) {
        // Polls about every 2 ms, so a pulse shorter than one poll can be missed. Because was
        // starts false, a condition already true at the first poll counts as one edge.
        long end = System.currentTimeMillis() + ms;
        int n = 0;
        boolean was = false;
        while (System.currentTimeMillis() < end) {
            boolean now = cond.getAsBoolean();
            if (now && !was) n++;
            was = now;
            // An interruption fails the test instead of returning a short count.
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        return n;
    }

    long beamPackets(String player) {
        // Runs on the world thread through world.call, reads the player's PlayerRef component and
        // counts the DisplayDebug entries in its packets list.
        return server.world.call(() -> server.entities().getComponent(server.players.get(player), PlayerRef.getComponentType())
                .packets().stream().filter(p -> p instanceof DisplayDebug).count());
    }

    @Test
    void pressurePlatePowersWhileStoodOn() {
        run("place 2 1 0 BluestonePressurePlate", "place 3 1 0 BluestoneWire", "wait 200", "player Steve 2.5 1 0.5");
        waitForCell(2, 1, 0, "BluestonePressurePlate OpenDoorOut");
        waitFor("wire powered", () -> powered(3, 1, 0));
        // Moving the player off the plate releases it and unpowers the wire.
        run("player Steve 0 1 0");
        waitForCell(2, 1, 0, "BluestonePressurePlate CloseDoorOut");
        waitFor("wire unpowered", () -> !powered(3, 1, 0));
    }

    @Test
    void blockPlateTestsOneHigherAndSleepsWithoutPlayerNear() {
        // The scans see players as of up to 500 ms ago. An item 2.5 above the block plate is on it
        // only when the plate tests one block higher.
        run("place 4 1 0 BluestonePressurePlateBlock", "player Steve 300 1 0", "wait 600", "spawn Rock_Stone 4.5 3.5 0.5", "wait 600");
        // With no player near, the plate stays default after 600 ms although the item rests above
        // it.
        assertEquals("BluestonePressurePlateBlock default", cell(4, 1, 0));
        run("player Steve 0 1 0");
        // Once a player is near, the scan runs again and the item 2.5 above turns the plate on.
        waitForCell(4, 1, 0, "BluestonePressurePlateBlock OpenDoorOut");
    }

    @Test
    void observerPulsesOncePerCropStage() {
        run("set 2 1 1 Plant_Crop_Wheat_Block", "place 2 1 0 BluestoneObserver", "place 2 1 -1 BluestoneWire");
        BooleanSupplier active = () -> "BluestoneObserver Active".equals(cell(2, 1, 0));
        // Placing the observer next to an unchanging crop gives no edge, so only later changes
        // pulse it.
        assertEquals(0, edges(active, 700), "placing fires the observer");
        run("set 2 1 1 Plant_Crop_Wheat_Block Stage3");
        boolean[] wire = {false};
        // Setting the crop to Stage3 gives three edges, one per stage passed. The supplier also
        // records whether the wire behind lit at any point in the window.
        assertEquals(3, edges(() -> { wire[0] |= powered(2, 1, -1); return active.getAsBoolean(); }, 1300));
        assertTrue(wire[0], "the pulse reaches the wire behind");
        run("place 5 1 0 BluestoneObserver look up");
        waitForCell(5, 1, 0, "BluestoneObserverUp default");
        run("use 5 1 0");
        // The look up placement gives the Up form, and one use turns it to Down.
        waitForCell(5, 1, 0, "BluestoneObserverDown default");
    }

    @Test
    void comparatorOutputsContainerFill() {
        run("place 2 1 1 Chest_Wood", "place 2 1 0 BluestoneComparator", "place 3 1 0 BluestoneWire");
        for (int k = 1; k <= 4; k++) run("place 2 1 -" + k + " BluestoneWire");
        run("wait 200", "put 2 1 1 Rock_Stone 5");
        waitForCell(2, 1, 0, "BluestoneComparator OpenDoorOut");
        waitForWireLevel(1); // 1 of 18 slots rounds to 0, raised to 1
        run("put 2 1 1 Soil_Dirt 1", "put 2 1 1 Wood_Oak_Planks 1");
        waitForWireLevel(3); // 3 of 18 slots: round(2.5) = 3
        assertTrue(!powered(3, 1, 0), "only the output side is fed");
        run("break 2 1 1");
        waitForCell(2, 1, 0, "BluestoneComparator CloseDoorOut");
        waitForWireLevel(0);
        run("place 6 1 0 Chest_Wood", "place 6 2 0 BluestoneComparator");
        // A comparator placed on top of a chest takes the Up form.
        waitForCell(6, 2, 0, "BluestoneComparatorUp default");
    }

    @Test
    void daylightSensorFollowsTimeOfDay() {
        run("place 2 1 0 BluestoneDaylightSensor");
        for (int k = 1; k <= 4; k++) run("place 2 1 -" + k + " BluestoneWire");
        waitForCell(2, 1, 0, "BluestoneDaylightSensor On");
        run("time 0.2"); // sky 15 x 0.2 = 3
        waitForWireLevel(3);
        // A solid block above the sensor turns it default and all four wires off.
        run("place 2 2 0 Rock_Stone");
        waitForCell(2, 1, 0, "BluestoneDaylightSensor default");
        waitForWireLevel(0);
    }

    @Test
    void beamSensorPairSeesEntityInBeam() {
        // The two sensors face each other from z=0 to z=4, at yaw 0 and 180.
        run("place 2 1 0 BluestoneBeamSensor yaw 0", "place 2 1 4 BluestoneBeamSensor yaw 180", "place 2 1 -1 BluestoneWire");
        waitForCell(2, 1, 0, "BluestoneBeamSensor Beam");
        waitForCell(2, 1, 4, "BluestoneBeamSensor Beam");
        waitFor("beam drawn", () -> beamPackets("Steve") > 0);
        run("player Steve 2.5 1 2.5");
        // A player in the beam at z=2.5 makes the far sensor Active and powers the wire behind the
        // near one.
        waitForCell(2, 1, 4, "BluestoneBeamSensor Active");
        waitFor("wire behind powered", () -> powered(2, 1, -1));
        run("player Steve 0 1 0");
        waitForCell(2, 1, 0, "BluestoneBeamSensor Beam");
        run("break 2 1 4");
        // Breaking one sensor leaves the other default, without a beam.
        waitForCell(2, 1, 0, "BluestoneBeamSensor default");
    }

    @Test
    void beamBlockedGoesDarkAndIsDrawnOnlyNearby() {
        run("player Alex 100 1 0", "place 2 1 0 BluestoneBeamSensor yaw 0", "place 2 1 4 BluestoneBeamSensor yaw 180");
        waitFor("beam drawn", () -> beamPackets("Steve") > 0);
        // The player 100 blocks away gets no beam packets, while the player near the pair does.
        assertEquals(0, beamPackets("Alex"));
        run("set 2 1 2 Rock_Stone");
        waitForCell(2, 1, 0, "BluestoneBeamSensor default");
        waitForCell(2, 1, 4, "BluestoneBeamSensor default");
    }
}
