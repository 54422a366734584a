package de.fenmenex.bluestone;

import org.junit.jupiter.api.Test;

class SignalTest extends ConsoleTest {

    @Test
    void leverLightsLampOverWires() {
        run("place 0 1 0 BluestoneLever", "place 1 1 0 BluestoneWire", "place 2 1 0 BluestoneWire",
                "place 3 1 0 BluestoneWire", "place 4 1 0 BluestoneLamp", "wait 200", "use 0 1 0");
        waitForCell(4, 1, 0, "BluestoneLampOn default");
        waitForCell(2, 1, 0, "BluestoneWire P10");
        run("use 0 1 0");
        waitForCell(4, 1, 0, "BluestoneLamp default");
        waitForCell(2, 1, 0, "BluestoneWire C10");
    }
}
