/*
 * Runs note blocks. Each block keeps its pitch in its interaction state string, "N" plus the
 * pitch, or "A" plus the pitch while it flashes. Its volume is stored as "vol=" block data in the
 * plugin's per-block store and copied into a cache keyed by position. The place, break and use
 * listeners each move their work onto the world thread. They register or unregister blocks, open a
 * tuning page for players and step the pitch for other users. Playback takes its instrument from
 * the sound set of the block below, looks up a sound-event index cached by instrument and pitch,
 * and plays it at the block centre.
 */
package de.fenmenex.bluestone;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Note-block module: pitch and volume state, sound playback, the tuning page
 * and the ECS listeners for placing, breaking and using note blocks.
 */
final class NoteBlockModule {

    /**
     * Every piece of shared state used here goes through the plugin: registries, both caches,
     * block-data storage and the note constants.
     */
    private final FenmenexBluestone plugin;

    NoteBlockModule(FenmenexBluestone plugin) {
        this.plugin = plugin;
    }

    /** Registers a placed note block and resets a lingering "A" (playing) state to "N". */
    void registerNoteBlock(World world, Vector3i pos) {
        // The position is handed to redRegister before the state check, so it is registered even
        // when the state lookup below throws.
        plugin.redRegister(world, pos);
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            if (bt != null && bt.getId() != null && bt.getId().contains("BluestoneNoteBlock")) {
                // A block left in a flash state is reset to rest with the same pitch, so "A7"
                // becomes "N7".
                String st = bt.getStateForBlock(bt);
                if (st != null && st.startsWith("A"))
                    WorldBlocks.setBlockInteractionState(world, pos, bt, "N" + notePitchFromState(st));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Undoes everything placement set up, including the cached volume. A block placed later at the
     * same position then reads its volume from stored data and not from a stale cache entry.
     */
    void unregisterNoteBlock(Vector3i pos, World world) {
        plugin.redUnregister(world, pos);
        plugin.unregisterAutonomousBlock("noteblock", pos);
        plugin.noteVolumeCache.remove(FenmenexBluestone.posKey(pos));
    }

    /** Volume 10..100 (%). Cached; falls back to the stored block data, else 100. */
    int noteVolumeAt(Vector3i pos) {
        // The cache key is posKey(pos) alone. After the first lookup, every later call is answered
        // from the cache.
        String k = FenmenexBluestone.posKey(pos);
        Integer c = plugin.noteVolumeCache.get(k);
        if (c != null) return c;
        int v = FenmenexBluestone.NOTE_VOL_DEFAULT;
        try {
            String d = plugin.getBlockData("noteblock", pos);
            // Only data in the form "vol=<number>" is used, so "vol=75" gives 75. A non-numeric
            // value throws inside the try and leaves the default in place.
            if (d != null && d.startsWith("vol="))
                v = Integer.parseInt(d.substring("vol=".length()).trim());
        } catch (Exception ignored) {}
        // The parsed value is clamped before it is cached, so "vol=500" becomes NOTE_VOL_MAX. The
        // clamped number is what later calls return.
        v = Math.max(FenmenexBluestone.NOTE_VOL_MIN, Math.min(FenmenexBluestone.NOTE_VOL_MAX, v));
        plugin.noteVolumeCache.put(k, v);
        return v;
    }

    void setNoteVolume(World world, Vector3i pos, int pct) {
        // The value is clamped once, so the cache and the stored data always agree.
        int v = Math.max(FenmenexBluestone.NOTE_VOL_MIN, Math.min(FenmenexBluestone.NOTE_VOL_MAX, pct));
        plugin.noteVolumeCache.put(FenmenexBluestone.posKey(pos), v);
        try {
            // An existing record only has its data replaced. Otherwise the block is registered as
            // an autonomous "noteblock" with the volume as its initial data.
            if (plugin.isTracked("noteblock", pos))
                plugin.updateBlockData("noteblock", pos, "vol=" + v);
            else
                plugin.registerAutonomousBlock("noteblock", world, pos, "BluestoneNoteBlock", null, "vol=" + v);
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing unless the block is a note block. The pitch is clamped to 0..24, so 30 writes
     * "N24" and -3 writes "N0". Writing the "N" form also ends any flash state.
     */
    void setNotePitch(World world, Vector3i pos, int pitch) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            if (bt == null || bt.getId() == null || !bt.getId().contains("BluestoneNoteBlock")) return;
            WorldBlocks.setBlockInteractionState(world, pos, bt, "N" + Math.max(0, Math.min(24, pitch)));
        } catch (Exception ignored) {}
    }

    void openNotePage(Player player, Ref<EntityStore> ref, Store<EntityStore> store, PlayerRef pr, World world, Vector3i pos) {
        try { player.getPageManager().openCustomPage(ref, store, new NotePage(pr, world, pos)); }
        catch (Exception ignored) {}
    }

    /**
     * Parses the state string, for example "N12" to 12, "A7" to 7 and "A30" to 24. "X5", "N" and
     * "Nx" all give 0.
     */
    static int notePitchFromState(String state) {
        if (state == null || state.length() < 2) return 0;
        char c = state.charAt(0);
        if (c != 'N' && c != 'A') return 0;
        try { return Math.max(0, Math.min(24, Integer.parseInt(state.substring(1)))); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Instrument determined by the block BELOW the note block. */
    String noteInstrumentAt(World world, Vector3i pos) {
        try {
            // The instrument comes from the block directly below, at y - 1.
            BlockType below = WorldBlocks.getBlockType(world, new Vector3i(pos.x, pos.y - 1, pos.z));
            // A missing block or sound set id becomes "", which falls to the default case, harp.
            String set = (below != null && below.getBlockSoundSetId() != null) ? below.getBlockSoundSetId() : "";
            switch (set) {
                case "Wood":     return "bass";
                case "Stone":    return "bassdrum";
                case "Sand":
                case "Gravel":
                case "Dirt":
                case "Grass":
                case "Mud":
                case "Snow":     return "snare";
                case "Metal":    return "bell";
                case "Crystal":  return "chime";
                case "Bone":     return "xylophone";
                case "Mushroom": return "guitar";
                case "Ice":      return "hat";
                default:         return "harp";
            }
        } catch (Exception e) { return "harp"; }
    }

    /**
     * Turns an instrument id into its display label. An unknown id shows "Harp", which matches the
     * fallback instrument.
     */
    static String noteInstrumentLabel(String id) {
        switch (id) {
            case "harp":      return "Harp";
            case "bass":      return "Bass";
            case "bassdrum":  return "Bass Drum";
            case "snare":     return "Snare";
            case "hat":       return "Hi-Hat";
            case "bell":      return "Bell";
            case "chime":     return "Chime";
            case "guitar":    return "Guitar";
            case "xylophone": return "Xylophone";
            default:          return "Harp";
        }
    }

    /** Resolves the registered sound-event index for <pitch>+<instrument> (cached; Integer.MIN_VALUE if missing). */
    int noteSoundIndex(String instrument, int pitch) {
        // The cache key joins the instrument and the pitch, so "harp" with 7 gives "harp7".
        String key = instrument + pitch;
        Integer c = plugin.noteSoundIndexCache.get(key);
        if (c == null) {
            int idx = Integer.MIN_VALUE;
            // Pitch is zero-padded to two digits, so ("harp", 7) becomes
            // "FenmenexBluestone_Note_Harp_07" and ("bell", 12) becomes
            // "FenmenexBluestone_Note_Bell_12".
            String id = "FenmenexBluestone_Note_" +
                    Character.toUpperCase(instrument.charAt(0)) + instrument.substring(1) + "_" +
                    (pitch < 10 ? "0" : "") + pitch;
            // If the lookup throws, idx keeps Integer.MIN_VALUE. That marker is cached too, so a
            // failed lookup is not repeated for the same key.
            try { idx = SoundEvent.getAssetMap().getIndex(id); } catch (Exception ignored) {}
            c = idx;
            plugin.noteSoundIndexCache.put(key, c);
        }
        return c;
    }

    /**
     * Plays the note at <pitch> with the instrument of the block below and volume per block.
     * A negative pitch uses the block's current pitch. When {@code animate} is set, switches the
     * note block to the {@code "A"+pitch} state for 150 ms.
     */
    void playNoteBlock(World world, Vector3i pos, int pitch, boolean animate) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            String id = (bt != null) ? bt.getId() : null;
            if (id == null || !id.contains("BluestoneNoteBlock")) return;
            // A non-negative pitch is capped at 24. A negative one reads the current state, so -1
            // on a block in "N5" plays pitch 5.
            final int p = (pitch >= 0) ? Math.min(24, pitch) : notePitchFromState(bt.getStateForBlock(bt));
            String instr = noteInstrumentAt(world, pos);
            int si = noteSoundIndex(instr, p);
            // Without a sound index nothing plays, but the flash below still runs.
            if (si != Integer.MIN_VALUE) {
                // The stored percentage becomes a gain factor, so 75 becomes 0.75.
                float vol = noteVolumeAt(pos) / 100f;
                // The sound plays at the block centre with a fixed pitch factor of 1.0, because
                // the pitch is chosen by picking the asset.
                SoundUtil.playSoundEvent3d(si, com.hypixel.hytale.protocol.SoundCategory.SFX,
                        pos.x + 0.5, pos.y + 0.5, pos.z + 0.5, vol, 1.0f,
                        world.getEntityStore().getStore());
            }
            if (animate) {
                try { WorldBlocks.setBlockInteractionState(world, pos, bt, "A" + p); } catch (Exception ignored) {}
                // A separate copy of the position is captured for the delayed task.
                final Vector3i anchor = new Vector3i(pos.x, pos.y, pos.z);
                // After NOTE_FLASH_MS the scheduler thread hands the revert back to the world
                // thread through world.execute. The block state is never touched from the
                // scheduler thread.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType b = WorldBlocks.getBlockType(world, anchor);
                            // The block may have been broken or replaced while the flash was
                            // running.
                            if (b == null || b.getId() == null || !b.getId().contains("BluestoneNoteBlock")) return;
                            String st = b.getStateForBlock(b);
                            // The block is reverted only if it is still in a flash state. A block
                            // that a pitch change already set back to "N" is left alone. "A9"
                            // reverts to "N9".
                            if (st != null && st.startsWith("A"))
                                WorldBlocks.setBlockInteractionState(world, anchor, b, "N" + notePitchFromState(st));
                        } catch (Exception ignored) {}
                    });
                }, FenmenexBluestone.NOTE_FLASH_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        } catch (Exception ignored) {}
    }

    /** Cycles the pitch +1 (0..24, wraps), plays it and reports it to the player. */
    void cycleNotePitch(World world, Vector3i pos, PlayerRef pr) {
        try {
            BlockType bt = WorldBlocks.getBlockType(world, pos);
            String id = (bt != null) ? bt.getId() : null;
            if (id == null || !id.contains("BluestoneNoteBlock")) return;
            // Moving one step past the highest index wraps back to 0 through the modulo by
            // NOTE_COUNT.
            int np = (notePitchFromState(bt.getStateForBlock(bt)) + 1) % FenmenexBluestone.NOTE_COUNT;
            // The new state is written before playback. The flash then shows "A"+np and reverts to
            // "N"+np.
            WorldBlocks.setBlockInteractionState(world, pos, bt, "N" + np);
            playNoteBlock(world, pos, np, true);
            // The chat report is skipped when no PlayerRef came with the use.
            if (pr != null)
                pr.sendMessage(Message.raw("Note block: " + FenmenexBluestone.NOTE_NAMES[np]
                        + " (" + np + "/24), instrument: " + noteInstrumentLabel(noteInstrumentAt(world, pos))
                        + " (set by the block below)"));
        } catch (Exception ignored) {}
    }

    /** Per-block tuning page for the note block. */
    public class NotePage extends com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage<NoteEventData> {
        /**
         * pitch and vol are page-local copies that are read once when the page is built. They
         * drive the labels and the previews and are not re-read from the block afterwards.
         */
        private final PlayerRef pr;
        private final World world;
        private final Vector3i pos;
        private int pitch;
        private int vol;
        /**
         * The field is volatile because the scheduler thread clears it while event handling reads
         * and sets it.
         */
        private volatile boolean previewPending;

        public NotePage(PlayerRef pr, World world, Vector3i pos) {
            super(pr, com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime.CanDismiss, NoteEventData.CODEC);
            this.pr = pr;
            this.world = world;
            this.pos = pos;
            // If the block lookup fails, the slider starts at pitch 0.
            int p = 0;
            try {
                BlockType bt = WorldBlocks.getBlockType(world, pos);
                if (bt != null) p = notePitchFromState(bt.getStateForBlock(bt));
            } catch (Exception ignored) {}
            this.pitch = p;
            // The call goes through noteVolumeAt, which also fills the cache for this position.
            this.vol = noteVolumeAt(pos);
        }

        @Override
        public void build(@javax.annotation.Nonnull Ref<EntityStore> ref, @javax.annotation.Nonnull UICommandBuilder cmd,
                          @javax.annotation.Nonnull UIEventBuilder ev, @javax.annotation.Nonnull Store<EntityStore> store) {
            // The page layout is appended first, so the selectors bound below exist.
            cmd.append("Pages/BluestoneNotePage.ui");
            // Each slider change sends Action "pitch" with the slider value under "@Val". The
            // codec decodes that value into NoteEventData.value.
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#NbPitch",
                    EventData.of("Action", "pitch").append("@Val", "#NbPitch.Value"), false);
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#NbVol",
                    EventData.of("Action", "vol").append("@Val", "#NbVol.Value"), false);
            // The Play button is appended into the slot and addressed as its first child, [0].
            cmd.append("#NbPlaySlot", "Pages/BasicTextButton.ui");
            cmd.set("#NbPlaySlot[0].TextSpans", Message.raw("Play"));
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#NbPlaySlot[0]",
                    EventData.of("Action", "play"), false);
            cmd.set("#NbHint.Text", "Instrument comes from the block below");
            cmd.set("#NbInstr.Text", "Instrument: " + noteInstrumentLabel(noteInstrumentAt(world, pos)));
            applyLabels(cmd);
            cmd.set("#NbPitch.Value", pitch);
            cmd.set("#NbVol.Value", vol);
        }

        private void applyLabels(UICommandBuilder cmd) {
            // The name index is clamped to the same 0..24 range that handleDataEvent enforces.
            cmd.set("#NbNote.Text", "Note: " + FenmenexBluestone.NOTE_NAMES[Math.max(0, Math.min(24, pitch))] + "   (" + pitch + " / 24)");
            cmd.set("#NbVolText.Text", "Volume: " + vol + " %");
        }

        private void refreshLabels() {
            // Sends a partial update that carries only the two labels and no new bindings.
            try { UICommandBuilder u = new UICommandBuilder(); applyLabels(u); sendUpdate(u, null, false); }
            catch (Exception ignored) {}
        }

        /** Debounced preview so sweeping the slider cannot flood the scheduler (150 ms coalesce). */
        private void schedulePreview() {
            // While a preview is waiting, further changes only update the fields. The pending task
            // reads pitch when it runs, so slider moves from 3 to 4 to 5 within 150 ms give one
            // preview, at 5.
            if (previewPending) return;
            previewPending = true;
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                // The flag is cleared before playback so the next change can schedule a new
                // preview.
                previewPending = false;
                try { world.execute(() -> playNoteBlock(world, pos, pitch, true)); } catch (Exception ignored) {}
            }, 150, java.util.concurrent.TimeUnit.MILLISECONDS);
        }

        @Override
        public void handleDataEvent(@javax.annotation.Nonnull Ref<EntityStore> ref, @javax.annotation.Nonnull Store<EntityStore> store,
                                    @javax.annotation.Nonnull NoteEventData data) {
            try {
                if (data == null || data.action == null) return;
                switch (data.action) {
                    case "pitch": {
                        // The float slider value is rounded and then clamped, so 12.6 becomes 13
                        // and 27 becomes 24.
                        int np = Math.max(0, Math.min(24, Math.round(data.value)));
                        // A repeated value skips the block write, the label refresh and the
                        // preview.
                        if (np == pitch) return;
                        pitch = np;
                        // The block state change runs on the world thread. np is an effectively
                        // final local, so the lambda can capture it.
                        world.execute(() -> setNotePitch(world, pos, np));
                        refreshLabels();
                        schedulePreview();
                        return; // Labels already updated above; no rebuild here.
                    }
                    case "vol": {
                        int nv = Math.max(FenmenexBluestone.NOTE_VOL_MIN, Math.min(FenmenexBluestone.NOTE_VOL_MAX, Math.round(data.value)));
                        if (nv == vol) return;
                        vol = nv;
                        // Unlike pitch, the volume is written straight from the handler, updating
                        // the cache and the stored block data.
                        setNoteVolume(world, pos, nv);
                        refreshLabels();
                        schedulePreview();
                        return; // Labels already updated above; no rebuild here.
                    }
                    case "play": {
                        // Plays the page's current pitch with the flash, and bypasses the
                        // debounce.
                        world.execute(() -> playNoteBlock(world, pos, pitch, true));
                        return;
                    }
                    default: return;
                }
            } catch (Exception ignored) {}
        }
    }

    /** Listener: note-block placed -> register. */
    public class NotePlaceBlockSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public NotePlaceBlockSystem() { super(PlaceBlockEvent.class); }
        /**
         * The empty archetype query means placements by any entity reach this handler.
         */
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb, @Nonnull PlaceBlockEvent event) {
            try {
                // Only placements made with a note-block item in hand are handled.
                ItemStack item = event.getItemInHand();
                if (item == null) return;
                String itemId = item.getItemId();
                if (itemId == null || !itemId.contains("BluestoneNoteBlock")) return;
                Vector3i t = event.getTargetBlock();
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                // A separate copy of the target position is kept for the delayed task.
                Vector3i pos = new Vector3i(t.x, t.y, t.z);
                // Registration in the world thread after the placement has settled.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType bt = WorldBlocks.getBlockType(world, pos);
                            if (bt == null) return;
                            String id = bt.getId();
                            if (id == null || !id.contains("BluestoneNoteBlock")) return;
                            // Register in the central registry, then apply the note-block defaults.
                            plugin.registerAutonomousBlock("noteblock", world, pos,
                                    "BluestoneNoteBlock", null);
                            registerNoteBlock(world, pos);
                        } catch (Exception ignored) {}
                    });
                }, 50, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }
    }

    /** Listener: note-block removed -> unregister. */
    public class NoteBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        public NoteBreakBlockSystem() { super(BreakBlockEvent.class); }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb, @Nonnull BreakBlockEvent event) {
            try {
                // The filter uses the block type carried by the event, which is checked before the
                // block is gone.
                BlockType bt = event.getBlockType();
                if (bt == null) return;
                String id = bt.getId();
                if (id == null || !id.contains("BluestoneNoteBlock")) return;
                Vector3i t = event.getTargetBlock();
                // A blocked break returns early and leaves every registration in place.
                if (plugin.breakIsBlocked(t, id, chunk, idx)) return;
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i pos = new Vector3i(t.x, t.y, t.z);
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            BlockType ck = WorldBlocks.getBlockType(world, pos);
                            // If the position still holds a note block after 50 ms, the break did
                            // not go through, so the registration stays.
                            if (ck != null && ck.getId() != null && ck.getId().contains("BluestoneNoteBlock")) return; // Still a note block.
                            unregisterNoteBlock(pos, world);
                        } catch (Exception ignored) {}
                    });
                }, 50, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception ignored) {}
        }
    }

    /** Listener: note-block use -> tuning page for players, pitch +1 for users without a Player component. */
    public class NoteUsePreSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        public NoteUsePreSystem() { super(UseBlockEvent.Pre.class); }
        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
        @Override
        public void handle(int idx, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> cb, @Nonnull UseBlockEvent.Pre event) {
            try {
                World world = cb.getExternalData().getWorld();
                if (world == null) return;
                Vector3i t = event.getTargetBlock();
                Vector3i pos = new Vector3i(t.x, t.y, t.z);
                // The block type is looked up from the world at the target position, not taken
                // from the event.
                BlockType bt = WorldBlocks.getBlockType(world, pos);
                String id = (bt != null) ? bt.getId() : null;
                if (id == null || !id.contains("BluestoneNoteBlock")) return;
                // A protected block has the use cancelled with no tuning and no pitch change.
                if (plugin.isBlockProtectedFrom(pos, id, chunk, idx)) { event.setCancelled(true); return; }
                PlayerRef pr = chunk.getComponent(idx, PlayerRef.getComponentType());
                // The default use is cancelled for every note block that passes the protection
                // check, whoever uses it.
                event.setCancelled(true);
                Player player = chunk.getComponent(idx, Player.getComponentType());
                // No Player component: cycle the pitch in the world thread.
                if (player == null) { world.execute(() -> cycleNotePitch(world, pos, pr)); return; }
                // The page manager needs the entity reference to open the page for this player.
                Ref<EntityStore> ref = chunk.getReferenceTo(idx);
                // Players always get the tuning page.
                openNotePage(player, ref, store, pr, world, pos);
            } catch (Exception ignored) {}
        }
    }

    /** UI event payload for the note-block tuning page. */
    public static final class NoteEventData {
        public static final BuilderCodec<NoteEventData> CODEC = BuilderCodec.<NoteEventData>builder(NoteEventData.class, NoteEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true), (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("@Val", Codec.FLOAT, true), (d, v) -> d.value = v != null ? v : 0f, d -> d.value).add()
                .build();
        /**
         * The defaults stand when a key is absent. An empty action falls to the handler's default
         * case and is ignored.
         */
        public String action = "";
        public float value = 0f;
    }

}
