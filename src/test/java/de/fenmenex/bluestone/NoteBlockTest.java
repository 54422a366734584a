/*
 * Checks the note block. The tests cover its pitch states, playing on a rising edge of power, the
 * instrument chosen by the block below, the tuning page with its sliders, raising the pitch on
 * use, ownership, and what is kept across a break or a restart. Sounds are read from the shared
 * static `SoundUtil.PLAYED` list, which is cleared before each test. `tracked` checks the saved
 * data and the live circuit map against each other.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import org.joml.Vector3i;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoteBlockTest extends ConsoleTest {
    static final String NOTE = "BluestoneNoteBlock";

    @BeforeEach
    void clearSounds() {
        // `PLAYED` is static and outlives each server, so without this, sounds from an earlier
        // test would satisfy the waits and break the counts.
        SoundUtil.PLAYED.clear();
    }

    void waitForSound(String sound) {
        // Entries take the form "sound vol=volume", e.g. "FenmenexBluestone_Note_Harp_00 vol=1.0".
        waitFor(sound, () -> SoundUtil.PLAYED.contains(sound));
    }

    String page() {
        return server.currentPage().describe();
    }

    /** Persisted as a note block, and a part of the circuit. */
    boolean tracked(int x, int y, int z) {
        FenmenexBluestone plugin = (FenmenexBluestone) server.plugin;
        var circuit = plugin.redComponents.get("default");
        boolean inCircuit = circuit != null && circuit.containsKey(FenmenexBluestone.posKey(x, y, z));
        boolean persisted = plugin.isTracked("noteblock", new Vector3i(x, y, z));
        // Fails if the saved entry and the "default" circuit map disagree, so the result reflects
        // both.
        assertEquals(persisted, inCircuit, "persisted and in the circuit differ");
        return persisted;
    }

    @Test
    void placingRegistersAndShowsItsPitchState() {
        // Placed in state A7, it settles to N7 and keeps pitch 7.
        run("place 0 2 0 *BluestoneNoteBlock_State_Definitions_A7");
        waitForCell(0, 2, 0, NOTE + " N7");
        assertTrue(tracked(0, 2, 0));
    }

    @Test
    void powerPlaysTheNoteOnItsRisingEdgeOnly() {
        // The stone below selects the bass drum, and pitch 7 gives the sound suffix `_07`.
        run("place 0 1 0 Rock_Stone", "place 1 2 0 BluestoneLever", "place 0 2 0 *BluestoneNoteBlock_State_Definitions_N7",
                "wait 200", "use 1 2 0");
        waitForSound("FenmenexBluestone_Note_Bassdrum_07 vol=1.0");
        // While it plays the block shows A7, then it returns to N7.
        waitForCell(0, 2, 0, NOTE + " A7");
        waitForCell(0, 2, 0, NOTE + " N7");
        // Switching the lever off and waiting plays nothing more; the count stays at 1.
        run("wait 300", "use 1 2 0", "wait 300");
        assertEquals(1, SoundUtil.PLAYED.size(), "played again while powered or on power loss");
        run("use 1 2 0");
        waitFor("second note", () -> SoundUtil.PLAYED.size() == 2);
    }

    @Test
    void instrumentComesFromTheBlockBelow() {
        // The lever at 0 2 0 powers all four blocks. Planks give Bass, sand gives Snare, iron
        // gives Bell, and 0 2 -1, with nothing below it, gives Harp, all at pitch 00.
        run("place 1 1 0 Wood_Oak_Planks", "place -1 1 0 Soil_Sand", "place 0 1 1 Metal_Iron_Block",
                "place 1 2 0 " + NOTE, "place -1 2 0 " + NOTE, "place 0 2 1 " + NOTE, "place 0 2 -1 " + NOTE,
                "place 0 2 0 BluestoneLever", "wait 200", "use 0 2 0");
        for (String s : List.of("Bass", "Snare", "Bell", "Harp")) waitForSound("FenmenexBluestone_Note_" + s + "_00 vol=1.0");
    }

    @Test
    void pageRetunesSetsVolumeAndPlays() {
        run("place 0 1 0 Wood_Oak_Planks", "place 0 2 0 " + NOTE, "wait 200", "use 0 2 0");
        assertTrue(page().contains("#NbInstr.Text = Instrument: Bass"), page());
        // Pitch 0 of 24 is shown as F#3, and pitch 12 later reads F#4, one octave up.
        assertTrue(page().contains("#NbNote.Text = Note: F#3   (0 / 24)"), page());
        // Moving the pitch slider plays the new note and stores it in the block state (N12).
        run("click #NbPitch @Val=12");
        waitForSound("FenmenexBluestone_Note_Bass_12 vol=1.0");
        waitForCell(0, 2, 0, NOTE + " N12");
        run("click #NbVol @Val=55");
        // The volume slider value 55 is played as 0.55.
        waitForSound("FenmenexBluestone_Note_Bass_12 vol=0.55");
        assertTrue(page().contains("#NbNote.Text = Note: F#4   (12 / 24)") && page().contains("#NbVolText.Text = Volume: 55 %"), page());
        run("click #NbPlaySlot[0]");
        // The Play button is the third sound after the pitch and volume changes.
        waitFor("the Play button's note", () -> SoundUtil.PLAYED.size() == 3);
    }

    @Test
    void useWithoutPlayerComponentRaisesPitchAndWraps() {
        // Bot is created as an npc; its use raises the pitch by one, and 24 wraps to 0.
        run("player Bot 2 1 2 npc", "as Bot", "place 0 2 0 *BluestoneNoteBlock_State_Definitions_N24", "wait 200", "use 0 2 0");
        waitForSound("FenmenexBluestone_Note_Harp_00 vol=1.0");
        waitForCell(0, 2, 0, NOTE + " N0");
        waitFor("chat", () -> server.messages().contains("Note block: F#3 (0/24), instrument: Harp (set by the block below)"));
        run("use 0 2 0");
        waitForCell(0, 2, 0, NOTE + " N1");
    }

    @Test
    void breakingTakesItOutAndForgetsItsVolume() {
        run("place 1 2 0 BluestoneLever", "place 0 2 0 " + NOTE, "wait 200", "use 0 2 0", "click #NbVol @Val=55");
        waitForSound("FenmenexBluestone_Note_Harp_00 vol=0.55");
        run("break 0 2 0");
        waitFor("unregistered", () -> !tracked(0, 2, 0));
        run("place 0 2 0 " + NOTE, "wait 200", "use 1 2 0");
        waitForSound("FenmenexBluestone_Note_Harp_00 vol=1.0");
    }

    @Test
    void protectedBlockIgnoresOtherUsersAndBreakers() {
        // Alex and Bot are not the placing player, so neither can open the page, break the block,
        // or play it.
        run("place 0 2 0 " + NOTE, "wait 200", "player Alex 2 1 2", "player Bot 3 1 3 npc", "as Alex", "use 0 2 0");
        assertNull(server.currentPage());
        run("break 0 2 0", "as Bot", "use 0 2 0", "wait 300");
        assertEquals(NOTE + " default", cell(0, 2, 0));
        assertTrue(tracked(0, 2, 0));
        assertTrue(SoundUtil.PLAYED.isEmpty() && server.messages().isEmpty());
    }

    @Test
    void slidersClampAndTheVolumeSurvivesARestart() {
        // Pitch 30.2 is clamped to 24 (N24), and volume 5 is raised to 10 %.
        run("place 0 2 0 " + NOTE, "wait 200", "use 0 2 0", "click #NbPitch @Val=30.2", "click #NbVol @Val=5");
        waitForCell(0, 2, 0, NOTE + " N24");
        run("restart", "wait 300", "use 0 2 0");
        // After the restart the page still shows 10 %, so the clamped volume was saved rather than
        // reset to 100.
        assertTrue(page().contains("#NbVolText.Text = Volume: 10 %") && page().contains("(24 / 24)"), page());
        assertFalse(page().contains("Volume: 100"));
    }
}
