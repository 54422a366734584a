/*
 * Exercises the circuit blocks end to end: levers, buttons, power blocks, wires, lamps, repeaters,
 * torches, doors, counters, timers, toggles and pulse generators. Each is placed by console
 * command, and its cell state is polled until the expected state shows. Wire states start with P
 * when powered and C when not, followed by a suffix that changes with the neighbouring
 * connections, as the broken-wire test shows. Repeaters, counters, timers and pulsers step through
 * their settings on use and report each step as a chat message, which the tests compare in order.
 * pulse drives the lever-and-wire pair at the origin, and persisted reads saved block positions
 * back from disk.
 */
package de.fenmenex.bluestone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SignalTest extends ConsoleTest {

    static final String LAMP_ON = "BluestoneLampOn default", LAMP_OFF = "BluestoneLamp default";

    @Test
    void leverLightsLampOverWires() {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestoneWire", "place 2 1 0 BluestoneWire",
                "place 3 1 0 BluestoneWire", "place 4 1 0 BluestoneLamp", "wait 200", "use 0 1 0");
        waitForCell(4, 1, 0, "BluestoneLampOn default");
        waitForCell(2, 1, 0, "BluestoneWire P10");
        run("use 0 1 0");
        waitForCell(4, 1, 0, "BluestoneLamp default");
        // The second use leaves the wire's suffix as it was but switches it from P to C.
        waitForCell(2, 1, 0, "BluestoneWire C10");
    }

    @Test
    void wireShapeFollowsNeighboursAndABrokenWireLeavesTheCircuit() {
        // A lone wire with no neighbours to join stays default.
        run("place 0 1 5 BluestoneWire");
        run("place 0 1 0 BluestonePowerBlock", "place 1 1 0 BluestoneWire", "place 2 1 0 BluestoneWire",
                "place 3 1 0 BluestoneWire", "place 4 1 0 BluestoneLamp");
        waitForCell(0, 1, 5, "BluestoneWire default");
        waitForCell(2, 1, 0, "BluestoneWire P10");
        waitForCell(4, 1, 0, LAMP_ON);
        // Breaking the middle wire changes both neighbours' suffixes and cuts power to the far
        // wire and the lamp.
        run("break 2 1 0");
        waitForCell(1, 1, 0, "BluestoneWire P8");
        waitForCell(3, 1, 0, "BluestoneWire C2");
        waitForCell(4, 1, 0, LAMP_OFF);
    }

    @Test
    void leverPowersWhilePressedAndIsPersistedOnlyThen() throws Exception {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestoneLamp", "wait 200", "use 0 1 0");
        waitForCell(0, 1, 0, "BluestoneLever Pressed");
        waitForCell(1, 1, 0, LAMP_ON);
        run("wait 200", "restart");
        // The restart saves state; the lever's position is listed only while it is pressed, and
        // after its release the list is empty.
        assertEquals(List.of("0,1,0"), persisted("lever"));
        run("use 0 1 0");
        waitForCell(1, 1, 0, LAMP_OFF);
        run("wait 200", "restart");
        assertEquals(List.of(), persisted("lever"));
    }

    @Test
    void buttonPowersForOneAndAHalfSecondsThenReleasesItself() {
        run("place 0 1 0 BluestoneButton", "place 1 1 0 BluestoneLamp", "wait 200", "use 0 1 0");
        long pressed = System.currentTimeMillis();
        waitForCell(1, 1, 0, LAMP_ON);
        waitForCell(0, 1, 0, "BluestoneButton default");
        // At least 1400 ms pass between the use and the release, a margin under the 1.5 s hold.
        assertTrue(System.currentTimeMillis() - pressed >= 1400, "released too early");
        waitForCell(1, 1, 0, LAMP_OFF);
    }

    @Test
    void powerBlockIsAConstantSourceUntilBroken() {
        run("place 1 1 0 BluestoneLamp", "place 0 1 0 BluestonePowerBlock");
        waitForCell(1, 1, 0, LAMP_ON);
        run("break 0 1 0");
        waitForCell(1, 1, 0, LAMP_OFF);
    }

    @Test
    void repeaterDelaysCyclesAndIsLockedByASideRepeater() {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestoneRepeater yaw 270", "place 2 1 0 BluestoneLamp");
        waitForCell(1, 1, 0, "BluestoneRepeaterEW CloseDoorOut");
        // A player's use of the repeater is cancelled as an action but still steps its delay.
        // Three uses reach D4, with messages for 2, 3 and 4 ticks, so the default is one tick.
        for (int i = 0; i < 3; i++) assertTrue(run("use 1 1 0").contains("use cancelled"));
        waitForCell(1, 1, 0, "BluestoneRepeaterEWD4 CloseDoorOut");
        waitFor("delay messages", () -> server.messages().equals(List.of("Repeater delay: 2 ticks (0.2s)",
                "Repeater delay: 3 ticks (0.3s)", "Repeater delay: 4 ticks (0.4s)")));
        run("use 0 1 0");
        long on = System.currentTimeMillis();
        waitForCell(2, 1, 0, LAMP_ON);
        // The message gives 4 ticks as 0.4 s, or 0.1 s per tick; 240 ms is the lower bound allowed
        // for timing slack.
        assertTrue(System.currentTimeMillis() - on >= 240, "a 4-tick repeater passed the signal early");
        assertEquals("BluestoneRepeaterEWD4 OpenDoorOut", cell(1, 1, 0));
        // A side repeater pointing into it holds its output.
        run("place 1 1 1 BluestoneRepeater", "place 1 1 2 BluestoneLever", "wait 200", "use 1 1 2");
        // OpenDoorIn marks the locked repeater: with the lever released and 700 ms gone, output
        // and lamp stay on.
        waitForCell(1, 1, 0, "BluestoneRepeaterEWD4 OpenDoorIn");
        run("use 0 1 0", "wait 700");
        assertEquals("BluestoneRepeaterEWD4 OpenDoorIn", cell(1, 1, 0));
        assertEquals(LAMP_ON, cell(2, 1, 0));
        run("use 1 1 2");
        // Releasing the side lever unlocks the repeater, and its input, off by then, takes over.
        waitForCell(1, 1, 0, "BluestoneRepeaterEWD4 CloseDoorOut");
        waitForCell(2, 1, 0, LAMP_OFF);
    }

    @Test
    void torchIsLitUntilItsInputIsPowered() {
        run("place 0 1 0 BluestoneTorch", "place 0 1 1 BluestoneLever", "place 1 1 0 BluestoneLamp",
                "place 5 1 0 BluestoneTorch look up", "place 5 1 3 BluestoneTorch look down");
        waitForCell(0, 1, 0, "BluestoneTorch CloseDoorOut");
        waitForCell(1, 1, 0, LAMP_ON);
        waitForCell(5, 1, 3, "BluestoneTorchDown CloseDoorOut");
        // Powering a torch's input turns it OpenDoorOut, its unlit state, and the lamp off; the
        // power block above the Up torch does the same for that torch.
        run("use 0 1 1", "place 5 2 0 BluestonePowerBlock");
        waitForCell(0, 1, 0, "BluestoneTorch OpenDoorOut");
        waitForCell(1, 1, 0, LAMP_OFF);
        waitForCell(5, 1, 0, "BluestoneTorchUp OpenDoorOut");
        run("use 0 1 1");
        waitForCell(1, 1, 0, LAMP_ON);
    }

    @Test
    void colouredLampLightsWhilePowered() {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestoneLamp_Blue", "wait 200", "use 0 1 0");
        waitForCell(1, 1, 0, "BluestoneLamp_Blue_On default");
        run("use 0 1 0");
        waitForCell(1, 1, 0, "BluestoneLamp_Blue default");
    }

    @Test
    void doorJoinsTheCircuitAndOpensAwayFromTheSignal() {
        // A lever placed in front of a door; a door placed next to a lever behind it.
        run("place 0 1 0 Door_Wood", "place 0 1 -1 BluestoneLever", "place 5 1 1 BluestoneLever", "wait 200",
                "place 5 1 0 Door_Wood", "wait 300", "use 0 1 -1", "use 5 1 1");
        // The two doors open toward different sides, depending on where the lever stands relative
        // to each door.
        waitForCell(0, 1, 0, "Door_Wood OpenDoorIn");
        waitForCell(5, 1, 0, "Door_Wood OpenDoorOut");
        run("use 0 1 -1", "use 5 1 1");
        waitForCell(0, 1, 0, "Door_Wood CloseDoorIn");
        waitForCell(5, 1, 0, "Door_Wood CloseDoorOut");
    }

    @Test
    void counterFiresOnEveryNthPulseAndKeepsItsCountThroughARestart() {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestoneWire", "place 2 1 0 BluestoneCounter yaw 270",
                "place 3 1 0 BluestoneLamp");
        waitForCell(2, 1, 0, "BluestoneCounterEW CloseDoorOut");
        run("use 2 1 0");
        // One use sets the target from the default to 2 pulses, shown by the C2 suffix.
        waitForCell(2, 1, 0, "BluestoneCounterEWC2 CloseDoorOut");
        waitFor("target message", () -> server.messages().equals(List.of("Counter target: 2 pulses")));
        pulse();
        run("wait 300");
        // One pulse is below the target of 2, so the lamp stays off.
        assertEquals(LAMP_OFF, cell(3, 1, 0));
        // After the restart, the next rising edge completes the second pulse and lights the lamp,
        // so the count of 1 was kept.
        run("restart", "wait 500", "use 0 1 0");
        waitForCell(3, 1, 0, LAMP_ON);
        run("use 0 1 0");
        waitForCell(3, 1, 0, LAMP_OFF);
    }

    @Test
    void timerCyclesItsTiersAndHoldsItsOutputForFifteenSeconds() {
        run("place 0 1 0 BluestoneButton", "place 1 1 0 BluestoneTimer yaw 270", "place 2 1 0 BluestoneLamp");
        waitForCell(1, 1, 0, "BluestoneTimerEW CloseDoorOut");
        // Eight uses run from 30 s around to 15 s, the starting value, and leave the cell
        // unchanged.
        for (int i = 0; i < 8; i++) run("use 1 1 0");
        waitFor("timer messages", () -> server.messages().size() == 8);
        assertEquals(List.of("Timer: 30 s", "Timer: 45 s", "Timer: 60 s (1 min)", "Timer: 120 s (2 min)",
                "Timer: 180 s (3 min)", "Timer: 300 s (5 min)", "Timer: 600 s (10 min)", "Timer: 15 s"), server.messages());
        assertEquals("BluestoneTimerEW CloseDoorOut", cell(1, 1, 0));
        run("use 0 1 0");
        long start = System.currentTimeMillis();
        waitForCell(2, 1, 0, LAMP_ON);
        waitForCell(0, 1, 0, "BluestoneButton default");
        long end = start + 22000;
        // Polls every 100 ms for up to 22 s after the press; the lamp must not go off before 12 s,
        // a margin under the 15 s hold.
        while (!LAMP_OFF.equals(cell(2, 1, 0))) {
            assertTrue(System.currentTimeMillis() < end, "timer still on after 22 s");
            run("wait 100");
        }
        assertTrue(System.currentTimeMillis() - start >= 12000, "timer ended early");
        assertEquals("BluestoneTimerEW CloseDoorOut", cell(1, 1, 0));
    }

    @Test
    void toggleFlipsOnEachPulseAndRefusesAPlayersUse() {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestoneWire", "place 2 1 0 BluestoneToggle yaw 270",
                "place 3 1 0 BluestoneLamp");
        waitForCell(2, 1, 0, "BluestoneToggleEW CloseDoorOut");
        // The toggle refuses a player's use, so only a signal flips it.
        assertTrue(run("use 2 1 0").contains("use cancelled"));
        pulse();
        waitForCell(3, 1, 0, LAMP_ON);
        run("wait 300");
        // After one full pulse the toggle stays OpenDoorOut although its input has fallen; the
        // lever's next rising edge flips it back.
        assertEquals("BluestoneToggleEW OpenDoorOut", cell(2, 1, 0));
        run("use 0 1 0");
        waitForCell(2, 1, 0, "BluestoneToggleEW CloseDoorOut");
        waitForCell(3, 1, 0, LAMP_OFF);
    }

    @Test
    void pulseGeneratorPulsesAndCyclesItsPeriodToOff() {
        run("place 0 1 0 BluestonePulseUp", "place 1 1 0 BluestoneToggle yaw 270", "place 2 1 0 BluestoneLamp");
        // The cell is checked only by the prefix "BluestonePulse ", since the Up name given at
        // placement is not what the cell shows.
        waitFor("the plain pulse block", () -> cell(0, 1, 0) != null && cell(0, 1, 0).startsWith("BluestonePulse "));
        waitForCell(2, 1, 0, LAMP_ON);
        // The lamp behind the toggle going on and then off shows that two pulses passed.
        waitForCell(2, 1, 0, LAMP_OFF);
        for (int i = 0; i < 6; i++) run("use 0 1 0");
        waitFor("pulser messages", () -> server.messages().size() == 6);
        // Six uses step the period by 0.5 s from 1.0 s to 3.0 s, then switch the pulser off.
        assertEquals(List.of("Pulser: every 1.0 s", "Pulser: every 1.5 s", "Pulser: every 2.0 s", "Pulser: every 2.5 s",
                "Pulser: every 3.0 s", "Pulser: off"), server.messages());
        waitForCell(0, 1, 0, "BluestonePulse CloseDoorOut");
        String toggle = cell(1, 1, 0);
        run("wait 1000");
        // With the pulser off, the toggle's state does not change within one second.
        assertEquals(toggle, cell(1, 1, 0));
    }

    @Test
    void breakingASourceOrGateLeavesNoPowerBehind() {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestoneLamp",
                "place 0 1 2 BluestoneButton", "place 1 1 2 BluestoneLamp",
                "place 0 1 4 BluestonePowerBlock", "place 1 1 4 BluestoneRepeater yaw 270", "place 2 1 4 BluestoneLamp",
                "place 0 1 6 BluestoneTorch", "place 1 1 6 BluestoneLamp",
                "place 0 1 8 BluestonePowerBlock", "place 1 1 8 BluestoneCounter yaw 270", "place 2 1 8 BluestoneLamp",
                "place 0 1 10 BluestonePowerBlock", "place 1 1 10 BluestoneToggle yaw 270", "place 2 1 10 BluestoneLamp",
                "place 0 1 12 BluestoneButton", "place 1 1 12 BluestoneTimer yaw 270", "place 2 1 12 BluestoneLamp",
                "place 0 1 14 BluestonePulse", "place 1 1 14 BluestoneWire", "place 2 1 14 BluestoneLamp",
                "wait 200", "use 0 1 0", "use 0 1 2", "use 0 1 12");
        // Lamp positions of the first seven rows; the pulser row at z=14 is checked on its own
        // below.
        int[][] lamps = { {1, 0}, {1, 2}, {2, 4}, {1, 6}, {2, 8}, {2, 10}, {2, 12} };
        for (int[] l : lamps) waitForCell(l[0], 1, l[1], LAMP_ON);
        // Each break removes either the source or the gate between the source and its lamp.
        run("break 0 1 0", "break 0 1 2", "break 1 1 4", "break 0 1 6", "break 1 1 8", "break 1 1 10", "break 1 1 12",
                "break 0 1 14");
        for (int[] l : lamps) waitForCell(l[0], 1, l[1], LAMP_OFF);
        run("wait 700");
        // 700 ms after the pulser is broken, the wire reads C2 and its lamp is off, so no pulse is
        // left running.
        assertEquals("BluestoneWire C2", cell(1, 1, 14));
        assertEquals(LAMP_OFF, cell(2, 1, 14));
    }

    @Test
    void signalFadesAfterFifteenWiresAndPassesSolidBlocksAndRepeatersOneWay() {
        run("place 0 1 0 BluestonePowerBlock");
        // Sixteen wires run from the power block at x=0; wire 15 is still powered and wire 16 is
        // not.
        for (int x = 1; x <= 16; x++) run("place " + x + " 1 0 BluestoneWire");
        run("place 17 1 0 BluestoneLamp",
                "place 0 1 3 BluestoneLever", "place 1 1 3 Rock_Stone", "place 2 1 3 BluestoneLamp", "place 1 1 4 BluestoneWire",
                "place 0 1 6 BluestoneLamp", "place 1 1 6 BluestoneRepeater yaw 270", "place 2 1 6 BluestonePowerBlock",
                "wait 200", "use 0 1 3");
        waitForCell(15, 1, 0, "BluestoneWire P10");
        // The lever powers the stone at x=1, which lights the lamp beyond it and powers the wire
        // beside it.
        waitForCell(2, 1, 3, LAMP_ON);
        waitForCell(1, 1, 4, "BluestoneWire P0");
        assertEquals("BluestoneWire C10", cell(16, 1, 0));
        assertEquals(LAMP_OFF, cell(17, 1, 0));
        // The repeater carries signal toward increasing x, so the power block at its output side
        // leaves it off and the lamp at its input dark.
        assertEquals("BluestoneRepeaterEW CloseDoorOut", cell(1, 1, 6));
        assertEquals(LAMP_OFF, cell(0, 1, 6));
    }

    /** One rising and falling edge from the lever at 0 1 0 over the wire at 1 1 0. */
    private void pulse() {
        run("use 0 1 0");
        // Waiting for the wire after each use makes sure that edge has arrived before the next
        // one.
        waitForCell(1, 1, 0, "BluestoneWire P10");
        run("use 0 1 0");
        waitForCell(1, 1, 0, "BluestoneWire C10");
    }

    /** "x,y,z" of each block of a category in the saved autonomous_blocks.json. */
    private List<String> persisted(String category) throws Exception {
        // Reads the file saved in the server's data folder, which the tests call after a restart.
        JsonObject root = JsonParser.parseString(Files.readString(server.dataDir.resolve("autonomous_blocks.json"))).getAsJsonObject();
        // An empty root fails the test, so a missing save is never taken for an empty category.
        assertFalse(root.isEmpty());
        List<String> out = new java.util.ArrayList<>();
        // A category absent from the file gives an empty list.
        if (!root.has(category)) return out;
        for (JsonElement e : root.getAsJsonObject(category).getAsJsonArray("positions")) {
            JsonObject p = e.getAsJsonObject();
            out.add(p.get("x").getAsInt() + "," + p.get("y").getAsInt() + "," + p.get("z").getAsInt());
        }
        return out;
    }
}
