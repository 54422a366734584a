// Stand-in for the game server's API: a processing bench's block component with input, fuel and output containers.
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class ProcessingBenchBlock implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, ProcessingBenchBlock> TYPE = new ComponentType<>();

    private final ItemContainer inputContainer;
    private final ItemContainer fuelContainer;
    private final ItemContainer outputContainer;

    public ProcessingBenchBlock(short inputSlots, short fuelSlots, short outputSlots) {
        inputContainer = new SimpleItemContainer(inputSlots);
        fuelContainer = new SimpleItemContainer(fuelSlots);
        outputContainer = new SimpleItemContainer(outputSlots);
    }

    public static ComponentType<ChunkStore, ProcessingBenchBlock> getComponentType() {
        return TYPE;
    }

    public ItemContainer getInputContainer() {
        return inputContainer;
    }

    public ItemContainer getFuelContainer() {
        return fuelContainer;
    }

    public ItemContainer getOutputContainer() {
        return outputContainer;
    }

    @Override
    public Component<ChunkStore> clone() {
        ProcessingBenchBlock copy = new ProcessingBenchBlock(inputContainer.getCapacity(), fuelContainer.getCapacity(),
                outputContainer.getCapacity());
        copySlots(inputContainer, copy.inputContainer);
        copySlots(fuelContainer, copy.fuelContainer);
        copySlots(outputContainer, copy.outputContainer);
        return copy;
    }

    private static void copySlots(ItemContainer from, ItemContainer to) {
        for (short s = 0; s < from.getCapacity(); s++) to.setItemStackForSlot(s, from.getItemStack(s));
    }
}
