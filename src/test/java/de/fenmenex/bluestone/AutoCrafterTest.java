/*
 * Exercises the auto-crafter through the test console and its UI page. Each test places the
 * crafter with a workbench on its east side, picks a recipe by clicking the page, then checks page
 * text, block state, container slots and stored block data. Deposited inputs show up in the low
 * slots and crafted output from slot 9 on. Many checks poll with waitFor, since crafting, rescans
 * and state changes land later than the command that triggers them.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The auto-crafter at 2 1 2, with its workbench at 3 1 2. */
class AutoCrafterTest extends ConsoleTest {
    /**
     * Kept as a string because the stored block data and CrafterData.owner are compared in text
     * form.
     */
    static final String STEVE = UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8)).toString();
    static final Vector3i POS = new Vector3i(2, 1, 2);

    AutoCrafterModule crafters() {
        return ((FenmenexBluestone) server.plugin).autoCrafter;
    }

    /**
     * Reads the stored data of the crafter at POS, in the form recipe=id;owner=uuid; it is null
     * once the block is broken.
     */
    String data() {
        return ((FenmenexBluestone) server.plugin).getBlockData("autocrafter", POS);
    }

    /** Places crafter and workbench, opens the page and picks entry {@code pick} of the picker (0 chest, 1 stick). */
    void crafterWithRecipe(int pick) {
        // The 150 ms wait separates placing the bench from opening the page; the pick index and
        // the Slot value must match, since both name the same picker entry.
        run("place 2 1 2 BluestoneAutoCrafter", "place 3 1 2 Bench_Workbench", "wait 150", "use 2 1 2",
                "click #ChooseBtn Action=choose", "click #PickGrid[" + pick + "] #SlotButton Action=pick Slot=" + pick);
    }

    void waitForPage(String text) {
        waitFor("page to show " + text, () -> server.currentPage().describe().contains(text));
    }

    /** Waits until slot {@code slot} of the container at x y z holds {@code itemId}. */
    void waitForSlot(int x, int y, int z, int slot, String itemId) {
        // Reads the container inside server.world.call and hands the boolean back to the poll.
        waitFor(x + " " + y + " " + z + " slot " + slot + " to hold " + itemId, () -> server.world.call(() -> {
            ItemStack st = server.container(x, y, z).getItemStack((short) slot);
            return st != null && st.getItemId().equals(itemId);
        }));
    }

    @Test
    void placingRegistersWithPlacerAsOwnerAndDocksPipe() {
        run("place 1 1 2 BluestoneHopper yaw 270");
        waitForCell(1, 1, 2, "BluestoneHopper default");
        run("place 2 1 2 BluestoneAutoCrafter");
        // The hopper west of the crafter, facing it at yaw 270, switches to its End0 state once
        // the crafter is placed.
        waitForCell(1, 1, 2, "BluestoneHopper End0");
        // A fresh crafter stores an empty recipe and the placer's id.
        waitFor("owner stored", () -> ("recipe=;owner=" + STEVE).equals(data()));
        assertTrue(crafters().active.containsKey(FenmenexBluestone.posKey(POS)));
    }

    @Test
    void pageChoosesRecipeDepositsAndGivesItemsBack() {
        run("place 2 1 2 BluestoneAutoCrafter", "place 3 1 2 Bench_Workbench", "wait 150", "use 2 1 2");
        assertTrue(run("page").contains("#BenchText.Text = Bench: Work Bench  (tier 1)"));
        run("click #ChooseBtn Action=choose");
        String picker = run("page");
        assertTrue(picker.contains("#PickGrid[0] #ItemSlot.ItemId = Chest_Wood"), picker);
        assertTrue(picker.contains("#PickGrid[1] #ItemSlot.ItemId = Ingredient_Stick"), picker);
        // Typing stick filters the picker to a single entry at index 0.
        run("click #SearchInput @SearchQuery=stick");
        picker = run("page");
        assertTrue(picker.contains("#PickGrid[0] #ItemSlot.ItemId = Ingredient_Stick"), picker);
        assertFalse(picker.contains("#PickGrid[1]"), picker);
        run("click #BackBtn Action=back");
        assertTrue(run("page").contains("#MainPanel.Visible = true"));

        run("click #ChooseBtn Action=choose", "click #PickGrid[0] #SlotButton Action=pick Slot=0");
        assertTrue(run("page").contains("#RecipeName.Text = Chest_Wood"));
        assertTrue(data().startsWith("recipe=Recipe_Chest_Wood;"));
        // Three stacks are given, but the deposit moves only planks and sticks, the inputs of
        // Recipe_Chest_Wood.
        run("give Wood_Oak_Planks 4", "give Ingredient_Stick 2", "give Rock_Stone 3", "click #DepositBtn Action=deposit");
        assertEquals("0 Wood_Oak_Planks 4\n1 Ingredient_Stick 2\n", run("items 2 1 2"));
        assertEquals("2 Rock_Stone 3\n", run("inventory"), "only what the recipe wants is deposited");

        // Taking ingredient 0 back returns the planks to the player and leaves the sticks in slot
        // 1.
        run("click #IngGrid[0] #SlotButton Action=takein Slot=0");
        assertEquals("1 Ingredient_Stick 2\n", run("items 2 1 2"));
        run("click #ClearBtn Action=clear");
        assertTrue(run("page").contains("#RecipeName.Text = No recipe chosen"));
        assertEquals("9 Ingredient_Stick 2\n", run("items 2 1 2"), "a cleared recipe moves stale inputs to the output store");
        run("click #TakeAllBtn Action=takeall");
        assertEquals("", run("items 2 1 2"));
        // Take-all returns both deposited inputs, including the sticks moved to slot 9, next to
        // the stone that never left the inventory.
        assertEquals("0 Wood_Oak_Planks 4\n1 Ingredient_Stick 2\n2 Rock_Stone 3\n", run("inventory"));
    }

    @Test
    void pickerListsOnlyRecipesOfTheBenchTierAndKnownOnes() {
        run("place 2 1 2 BluestoneAutoCrafter", "place 3 1 2 Bench_Workbench", "wait 150", "use 2 1 2",
                "click #ChooseBtn Action=choose");
        String picker = run("page");
        assertTrue(picker.contains("2 recipes"), picker);
        assertFalse(picker.contains("Door_Wood"), "a tier 2 recipe is not offered at a tier 1 bench");
        assertFalse(picker.contains("Bench_Furnace"), "a knowledge-gated recipe is hidden until known");
        // Adds the recipe to the player's known list inside server.world.call; reopening the
        // picker then lists it first.
        server.world.call(() -> server.entities().getComponent(server.actor, Player.getComponentType())
                .getPlayerConfigData().getKnownRecipes().add("Recipe_Bench_Furnace"));
        run("click #ChooseBtn Action=choose");
        picker = run("page");
        assertTrue(picker.contains("#PickGrid[0] #ItemSlot.ItemId = Bench_Furnace"), picker);
        assertFalse(picker.contains("Door_Wood"));
    }

    @Test
    void craftsAfterTheRecipeTimeIntoTheOutputSlots() {
        crafterWithRecipe(1);
        run("put 2 1 2 Wood_Oak_Planks 1");
        waitForCell(2, 1, 2, "BluestoneAutoCrafter Working");
        // Checked right after the Working state shows: the plank is still in slot 0.
        assertEquals("0 Wood_Oak_Planks 1\n", run("items 2 1 2"), "nothing is crafted before the recipe time");
        waitForSlot(2, 1, 2, 9, "Ingredient_Stick");
        // One plank gives four sticks, all in slot 9.
        assertEquals("9 Ingredient_Stick 4\n", run("items 2 1 2"));
        waitForCell(2, 1, 2, "BluestoneAutoCrafter default");
        waitForPage("#StatusText.Text = Waiting for Wood_Oak_Planks x1");
    }

    @Test
    void statusFollowsRecipeBenchAndStore() {
        crafterWithRecipe(1);
        // A use rescans the benches when the last scan is over 500 ms old.
        run("break 3 1 2", "wait 550", "use 2 1 2");
        waitForCell(2, 1, 2, "BluestoneAutoCrafter Blocked");
        waitForPage("#StatusText.Text = No bench touching the crafter");
        run("place 3 1 2 Bench_Carpenter", "wait 550", "use 2 1 2");
        waitForPage("#StatusText.Text = Recipe not available at this bench");
        assertEquals("BluestoneAutoCrafter Blocked", cell(2, 1, 2));
        run("break 3 1 2", "place 3 1 2 Bench_Workbench", "wait 550", "use 2 1 2");
        waitForCell(2, 1, 2, "BluestoneAutoCrafter default");
        waitForPage("#StatusText.Text = Waiting for Wood_Oak_Planks x1");
        // The output store filled up (the player would need hundreds of crafts for this).
        server.world.call(() -> {
            // Slots 9 through 44, 36 slots of 64 sticks each, are filled so no crafted stick has
            // room.
            for (short s = 9; s < 45; s++) server.container(2, 1, 2).setItemStackForSlot(s, new ItemStack("Ingredient_Stick", 64));
            return null;
        });
        run("put 2 1 2 Wood_Oak_Planks 1");
        waitForPage("#StatusText.Text = Output store is full");
        assertEquals("BluestoneAutoCrafter Blocked", cell(2, 1, 2));
        // While blocked, the plank stays unconsumed in slot 0.
        assertTrue(run("items 2 1 2").startsWith("0 Wood_Oak_Planks 1\n"));
    }

    @Test
    void pausesWhilePowered() {
        crafterWithRecipe(1);
        // A lever at 2 1 1 powers the crafter; it stays blocked and keeps its plank through 1300
        // ms, and using the lever again lets the craft finish.
        run("place 2 1 1 BluestoneLever", "wait 200", "use 2 1 1");
        waitForCell(2, 1, 2, "BluestoneAutoCrafter Blocked");
        waitForPage("#StatusText.Text = Paused by Bluestone signal");
        run("put 2 1 2 Wood_Oak_Planks 1", "wait 1300");
        assertEquals("0 Wood_Oak_Planks 1\n", run("items 2 1 2"));
        run("use 2 1 1");
        waitForSlot(2, 1, 2, 9, "Ingredient_Stick");
    }

    @Test
    void hoppersFeedWantedInputsAndPullOutputs() {
        crafterWithRecipe(1);
        // Items flow from chest 0 1 2 through hopper 1 1 2 at yaw 270 into the crafter, then out
        // through hopper 2 1 3 at yaw 180 into chest 2 1 4; the source chest holds a stone and a
        // plank.
        run("place 0 1 2 Chest_Wood", "place 1 1 2 BluestoneHopper yaw 270",
                "place 2 1 3 BluestoneHopper yaw 180", "place 2 1 4 Chest_Wood",
                "put 0 1 2 Rock_Stone 1", "put 0 1 2 Wood_Oak_Planks 1");
        waitForSlot(2, 1, 2, 9, "Ingredient_Stick");
        waitFor("four sticks in the chest", () -> server.world.call(() -> {
            ItemStack st = server.container(2, 1, 4).getItemStack((short) 0);
            return st != null && st.getQuantity() == 4;
        }));
        assertEquals("0 Ingredient_Stick 4\n", run("items 2 1 4"));
        assertEquals("", run("items 2 1 2"));
        // The stone stays in the feeding hopper, and the crafter ends empty after its four sticks
        // are pulled out.
        assertEquals("0 Rock_Stone 1\n", run("items 1 1 2"), "the crafter takes only what its recipe wants");
    }

    @Test
    void breakForgetsItAndRestartBringsRecipeAndOwnerBack() {
        crafterWithRecipe(1);
        run("restart");
        waitFor("crafter restored", () -> crafters().active.containsKey(FenmenexBluestone.posKey(POS)));
        // After the restart, the module's entry holds the recipe chosen before it and the owner.
        AutoCrafterModule.CrafterData m = crafters().active.get(FenmenexBluestone.posKey(POS));
        assertEquals("Recipe_Ingredient_Stick", m.recipeId);
        assertEquals(STEVE, String.valueOf(m.owner));
        run("put 2 1 2 Wood_Oak_Planks 1");
        waitForSlot(2, 1, 2, 9, "Ingredient_Stick");

        run("break 2 1 2");
        // Breaking removes the block, the module entry and the stored data, and a crafter placed
        // on the same cell starts with no recipe.
        assertNull(cell(2, 1, 2));
        assertTrue(crafters().active.isEmpty());
        assertNull(data());
        run("place 2 1 2 BluestoneAutoCrafter", "use 2 1 2");
        assertTrue(run("page").contains("#RecipeName.Text = No recipe chosen"));
    }
}
