// Stand-in for the game server's API: block entity access by world position.
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import org.joml.Vector3i;

/**
 * Returns the component of a valid block entity at a cell, else null; BlockStateInfo turns its
 * section index into a world position through the section component, and gives false when that
 * component is absent.
 */
public final class BlockModule {
    private BlockModule() {
    }

    /** The component of the block entity at that cell, or null. */
    public static <T> T getComponent(ComponentType<ChunkStore, T> type, World world, int x, int y, int z) {
        Ref<ChunkStore> ref = world.getBlockComponentEntity(x, y, z);
        return ref != null && ref.isValid() ? ref.getStore().getComponent(ref, type) : null;
    }

    /** Where a block entity sits: its ChunkUtil.indexBlock index within its section entity. */
    public static class BlockStateInfo implements Component<ChunkStore> {
        private static final ComponentType<ChunkStore, BlockStateInfo> TYPE = new ComponentType<>();

        private final int index;
        private final Ref<ChunkStore> sectionRef;

        public BlockStateInfo(int index, Ref<ChunkStore> sectionRef) {
            this.index = index;
            this.sectionRef = sectionRef;
        }

        public static ComponentType<ChunkStore, BlockStateInfo> getComponentType() {
            return TYPE;
        }

        public int getIndex() {
            return index;
        }

        public Ref<ChunkStore> getSectionRef() {
            return sectionRef;
        }

        public boolean fillWorldPos(CommandBuffer<ChunkStore> commandBuffer, Vector3i out) {
            BlockSection section = sectionRef == null ? null : commandBuffer.getComponent(sectionRef, BlockSection.getComponentType());
            return section != null && section.fillWorldPos(index, out);
        }
    }
}
