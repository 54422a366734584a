package de.fenmenex.bluestone;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joml.Vector3i;

/**
 * The signal engine of one world. Only tick() and refreshVisual() read the world or call the
 * Host's mutators; every other method only queues work or reads concurrent state, so it may be
 * called from any thread and from inside Host callbacks.
 */
final class RedstoneEngine {

    /** The world as the engine sees it. */
    public interface Host {
        Iterable<Vector3i> components();                          // copy of the registered cells
        int role(Vector3i p);                                     // 0 none, 1 wire, 2 repeater, 3 torch, 4 source, 5 consumer, 6 counter, 7 timer/toggle
        int sourceLevel(Vector3i p);
        List<Vector3i> neighbors(Vector3i p);                     // the 6 face neighbours
        Vector3i repeaterBack(Vector3i p);
        Vector3i repeaterFront(Vector3i p);
        Vector3i torchInput(Vector3i p);
        boolean isPlainSolidBlock(Vector3i p);
        int repeaterDelay(Vector3i p);
        int counterTarget(Vector3i p);
        void counterCountChanged(Vector3i p, int count);
        int timerTicks(Vector3i p);
        void timerStateChanged(Vector3i p, int state);
        boolean timerIsToggle(Vector3i p);
        boolean timerMayTick(Vector3i p);
        long chunkKey(int x, int z);
        boolean chunkLoaded(long key);
        void setLit(Vector3i p, boolean lit, int role, boolean locked);
        void setConsumerPowered(Vector3i p, boolean pow);
        boolean sourceFeeds(Vector3i s, Vector3i nb);
        boolean consumerAccepts(Vector3i c, Vector3i nb);
        String key(Vector3i p);
    }

    static final int MAX_LEVEL = 15;   // a signal loses 1 per wire, so it reaches at most 15 wires
    static final int TIMER_REPORT_TICKS = 10;

    /** State of one cell. Fields read from other threads are volatile. */
    private static final class Cell {
        final Vector3i pos;
        long seen = -1;                // tick in which role and directions were last read
        int role = -1;                 // -1 until read
        boolean toggle;
        Vector3i front, back, torchIn;
        int level;                     // wire level or source level
        boolean lastIn, locked;
        final ArrayDeque<long[]> fifo = new ArrayDeque<>();   // pending outputs {due tick, 0/1}
        volatile boolean out;          // repeater, torch, counter, timer or toggle output
        volatile int count, remaining;
        volatile Boolean visLit;
        volatile boolean visLocked;
        Cell(Vector3i pos) { this.pos = pos; }
    }

    private final Host host;

    // Inboxes, filled from any thread and drained by tick().
    private final Queue<Vector3i> marks = new ConcurrentLinkedQueue<>();
    private final Queue<Vector3i> touches = new ConcurrentLinkedQueue<>();
    private final Queue<Vector3i> forgets = new ConcurrentLinkedQueue<>();
    private final Queue<Vector3i> pulses = new ConcurrentLinkedQueue<>();

    private final Set<Vector3i> bootEdge = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<String, Boolean> consumerPowered = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Vector3i, Cell> cells = new ConcurrentHashMap<>();
    private volatile Set<Vector3i> near = ConcurrentHashMap.newKeySet();
    private volatile boolean reindex = true;

    // World thread only.
    private Map<Vector3i, Vector3i> index = new HashMap<>();   // registered cells
    private long now;
    private final Map<Long, Boolean> chunks = new HashMap<>();  // per tick
    private final Map<Vector3i, Boolean> solids = new HashMap<>();
    private final Map<Vector3i, Integer> strongs = new HashMap<>();

    RedstoneEngine(Host host) { this.host = host; }   // no Host calls: this runs inside computeIfAbsent

    // ---- calls from any thread ----

    void markDirty(Vector3i pos) {
        Vector3i p = new Vector3i(pos);
        near.add(p);
        marks.add(p);
    }

    void forget(Vector3i pos) {
        Vector3i p = new Vector3i(pos);
        cells.remove(p);
        near.remove(p);
        bootEdge.remove(p);
        consumerPowered.remove(host.key(p));
        forgets.add(p);
    }

    void touchNeighborhood(Vector3i pos) { touches.add(new Vector3i(pos)); }

    /** True if a known component lies within Manhattan distance 2 of pos. */
    boolean hasComponentsNear(Vector3i pos) {
        Set<Vector3i> s = near;
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++)
                    if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) <= 2
                            && s.contains(new Vector3i(pos.x + dx, pos.y + dy, pos.z + dz))) return true;
        return false;
    }

    boolean isConsumerPowered(String key) {
        return key != null && Boolean.TRUE.equals(consumerPowered.get(key));
    }

    /** The source at pos emits 15 for the next tick only. */
    void pulseSource(Vector3i pos) { pulses.add(new Vector3i(pos)); }

    Boolean lastVisualLit(Vector3i pos) {
        Cell c = cells.get(pos);
        return c == null ? null : c.visLit;
    }

    boolean lastVisualLocked(Vector3i pos) {
        Cell c = cells.get(pos);
        return c != null && c.visLocked;
    }

    /** Take the input seen at the first evaluation without acting on it. */
    void adoptBootEdge(Vector3i pos) { bootEdge.add(new Vector3i(pos)); }

    void seedCounterCount(Vector3i pos, int count) { cell(pos).count = count; }

    boolean isTimerRunning(Vector3i pos) {
        Cell c = cells.get(pos);
        return c != null && (c.remaining > 0 || c.out);
    }

    /** Timer: running with n ticks left. Toggle: on (resolved when the role is read). */
    void seedTimerRemaining(Vector3i pos, int remaining) {
        Cell c = cell(pos);
        c.remaining = remaining;
        c.out = remaining > 0;
    }

    void clear() {
        marks.clear(); touches.clear(); forgets.clear(); pulses.clear();
        bootEdge.clear(); consumerPowered.clear(); cells.clear();
        near = ConcurrentHashMap.newKeySet();
        reindex = true;
    }

    private Cell cell(Vector3i pos) { return cells.computeIfAbsent(new Vector3i(pos), Cell::new); }

    // ---- world thread ----

    /** Re-applies the engine's output of pos onto its block (the block was just reset). */
    void refreshVisual(Vector3i pos) {
        Vector3i p = new Vector3i(pos);
        if (!host.chunkLoaded(host.chunkKey(p.x, p.z))) return;
        int role = host.role(p);
        if (role != 1 && role != 2 && role != 3 && role != 6 && role != 7) return;
        Cell c = cell(p);
        if (role == 7 && host.timerIsToggle(p)) c.remaining = 0;
        boolean lit = role == 1 ? c.level > 0 : c.out;
        boolean lk = role == 2 && c.locked;
        c.visLit = lit;
        c.visLocked = lk;
        host.setLit(p, lit, role, lk);
        markDirty(p);
    }

    void tick() {
        now++;
        chunks.clear(); solids.clear(); strongs.clear();
        List<Vector3i> gone = drain(forgets), marked = drain(marks);
        if (reindex || !gone.isEmpty() || !marked.isEmpty()) {
            reindex = false;
            Map<Vector3i, Vector3i> newIndex = new HashMap<>();
            Set<Vector3i> newNear = ConcurrentHashMap.newKeySet();
            for (Vector3i v : host.components()) { Vector3i k = new Vector3i(v); newIndex.put(k, k); newNear.add(k); }
            index = newIndex;
            near = newNear;
        }
        // state re-created for a forgotten cell during the last tick is dropped unless it came back
        for (Vector3i p : gone) if (!index.containsKey(p)) { cells.remove(p); consumerPowered.remove(host.key(p)); }
        Set<Vector3i> seeds = new LinkedHashSet<>(gone);
        seeds.addAll(marked);
        seeds.addAll(drain(touches));
        Set<Vector3i> pulsed = new HashSet<>(drain(pulses));

        // Sources, due outputs and timers; changes seed the region.
        for (Vector3i p : index.values()) {
            try { step(p, pulsed, seeds); } catch (Exception e) { /* one bad cell must not stop the tick */ }
        }

        // Region: seeds and their neighbours, whole wire nets, and one step through solid blocks.
        Set<Vector3i> region = new LinkedHashSet<>(seeds), grown = new HashSet<>(seeds);
        ArrayDeque<Vector3i> work = new ArrayDeque<>(seeds);
        while (!work.isEmpty()) {
            Vector3i p = work.poll();
            boolean viaSolid = solid(p);
            for (Vector3i n : host.neighbors(p)) {
                region.add(n);
                Cell c = at(n);
                if ((c != null ? c.role == 1 : !viaSolid && solid(n)) && grown.add(n)) work.add(n);
            }
        }

        // Wire levels: the strongest input, minus one per wire.
        Map<Vector3i, Integer> lv = new HashMap<>();
        ArrayDeque<Vector3i> q = new ArrayDeque<>();
        for (Vector3i p : region) {
            Cell c = at(p);
            if (c == null || c.role != 1) continue;
            int l = 0;
            try {
                for (Vector3i n : host.neighbors(p)) {
                    Cell s = at(n);
                    l = Math.max(l, s != null ? emit(s, p) : solid(n) ? strong(n) : 0);
                }
            } catch (Exception e) { l = 0; }
            lv.put(p, l);
            if (l > 1) q.add(p);
        }
        while (!q.isEmpty()) {
            Vector3i p = q.poll();
            int l = lv.get(p) - 1;
            for (Vector3i n : host.neighbors(p)) {
                Integer o = lv.get(n);
                if (o != null && o < l) { lv.put(n, l); if (l > 1) q.add(n); }
            }
        }
        for (Map.Entry<Vector3i, Integer> e : lv.entrySet()) at(e.getKey()).level = e.getValue();

        // Receivers. Calls re-entering from Host callbacks only queue for the next tick.
        for (Vector3i p : region) {
            try { Cell c = at(p); if (c != null) receive(c); } catch (Exception e) { /* next cell */ }
        }
    }

    private void step(Vector3i p, Set<Vector3i> pulsed, Set<Vector3i> seeds) {
        if (!loaded(p)) return;
        Cell c = cells.get(p);
        if (c == null || c.role < 0) c = at(p);
        if (c.role == 4) {
            int l = Math.max(Math.max(0, Math.min(MAX_LEVEL, host.sourceLevel(p))), pulsed.contains(p) ? MAX_LEVEL : 0);
            if (l != c.level) { c.level = l; seeds.add(p); }
        }
        for (long[] e; (e = c.fifo.peek()) != null && e[0] <= now; ) {
            c.fifo.poll();
            output(c, e[1] != 0, seeds);
        }
        if (c.role == 7 && !c.toggle && c.remaining > 0 && host.timerMayTick(p)) {
            int r = c.remaining - 1;
            c.remaining = r;
            if (r == 0) {
                c.fifo.clear();
                output(c, false, seeds);
                host.timerStateChanged(p, 0);
            } else if (r % TIMER_REPORT_TICKS == 0) host.timerStateChanged(p, r);
        }
    }

    private void output(Cell c, boolean v, Set<Vector3i> seeds) {
        if (v == c.out) return;
        c.out = v;
        show(c, v);
        seeds.add(c.pos);
    }

    private void show(Cell c, boolean lit) {
        boolean lk = c.role == 2 && c.locked;
        c.visLit = lit;
        c.visLocked = lk;
        host.setLit(c.pos, lit, c.role, lk);
    }

    private void push(Cell c, int delay, boolean v) { c.fifo.add(new long[] { now + delay, v ? 1 : 0 }); }

    private void receive(Cell c) {
        Vector3i p = c.pos;
        if (c.role == 1) {
            boolean lit = c.level > 0;
            if (c.visLit == null || c.visLit != lit) show(c, lit);
            return;
        }
        if (c.role == 5) {
            boolean pow = false;
            for (Vector3i n : host.neighbors(p))
                if (host.consumerAccepts(p, n) && delivers(n, p)) { pow = true; break; }
            String k = host.key(p);
            boolean was = Boolean.TRUE.equals(consumerPowered.get(k));
            consumerPowered.put(k, pow);   // before the call: pistons read it inside
            if (!bootEdge.remove(p) && pow != was) host.setConsumerPowered(p, pow);
            return;
        }
        if (c.role != 2 && c.role != 3 && c.role != 6 && c.role != 7) return;
        if (c.visLit == null) show(c, c.out);   // unknown block visual: make it match
        boolean in = delivers(c.role == 3 ? c.torchIn : c.back, p);
        boolean last = c.fifo.isEmpty() ? c.out : c.fifo.peekLast()[1] != 0;
        if (c.role == 3) {
            if (!in != last) push(c, 1, !in);
            return;
        }
        if (c.role == 2) {
            // Locked while a side repeater points its lit output into this one.
            boolean locked = false;
            for (Vector3i n : host.neighbors(p)) {
                if (n.equals(c.back) || n.equals(c.front)) continue;
                Cell s = at(n);
                if (s != null && s.role == 2 && s.out && p.equals(s.front)) locked = true;
            }
            if (locked != c.locked) { c.locked = locked; show(c, c.out); }
            if (locked) c.fifo.clear();
            else if (in != last) push(c, Math.max(1, host.repeaterDelay(p)), in);
            return;
        }
        // Counter, timer and toggle act on input edges.
        boolean rise = in && !c.lastIn, fall = !in && c.lastIn;
        c.lastIn = in;
        if (bootEdge.remove(p)) return;
        if (c.role == 6) {
            if (rise) {
                int old = c.count, n = old + 1;
                if (n >= Math.max(1, host.counterTarget(p))) { n = 0; if (!last) push(c, 1, true); }
                c.count = n;
                if (n != old) host.counterCountChanged(p, n);
            } else if (fall && last) push(c, 1, false);
        } else if (c.toggle) {
            if (rise) { push(c, 1, !last); host.timerStateChanged(p, last ? 0 : 1); }
        } else if (rise && c.remaining == 0) {
            // One-shot: on while counting down; a rising edge while running is ignored.
            c.remaining = Math.max(1, host.timerTicks(p));
            push(c, 1, true);
            host.timerStateChanged(p, c.remaining);
        }
    }

    /** The registered cell at p with its role read this tick; null if none or its chunk is not loaded. */
    private Cell at(Vector3i p) {
        Vector3i k = index.get(p);
        if (k == null || !loaded(k)) return null;
        Cell c = cells.computeIfAbsent(k, Cell::new);
        if (c.seen == now) return c;
        c.seen = now;
        try {
            c.role = host.role(k);
            if (c.role == 2 || c.role == 6 || c.role == 7) {
                c.front = new Vector3i(host.repeaterFront(k));
                c.back = new Vector3i(host.repeaterBack(k));
            }
            if (c.role == 3) c.torchIn = new Vector3i(host.torchInput(k));
            c.toggle = c.role == 7 && host.timerIsToggle(k);
            if (c.toggle) c.remaining = 0;
        } catch (Exception e) { c.role = 0; }
        return c;
    }

    private boolean loaded(Vector3i p) {
        long k = host.chunkKey(p.x, p.z);
        Boolean b = chunks.get(k);
        if (b == null) { b = host.chunkLoaded(k); chunks.put(k, b); }
        return b;
    }

    /** A plain solid block (never a registered cell) in a loaded chunk. */
    private boolean solid(Vector3i p) {
        Boolean b = solids.get(p);
        if (b == null) {
            try { b = !index.containsKey(p) && loaded(p) && host.isPlainSolidBlock(p); }
            catch (Exception e) { b = false; }
            solids.put(p, b);
        }
        return b;
    }

    /** Level a non-wire component sends into its neighbour `to`. */
    private int emit(Cell c, Vector3i to) {
        switch (c.role) {
            case 4: return c.level > 0 && host.sourceFeeds(c.pos, to) ? c.level : 0;
            case 2: case 6: case 7: return c.out && to.equals(c.front) ? MAX_LEVEL : 0;
            case 3: return c.out && !to.equals(c.torchIn) ? MAX_LEVEL : 0;
            default: return 0;
        }
    }

    /** Strong power of a solid block: from adjacent sources, outputs and torches (feeds wires). */
    private int strong(Vector3i b) {
        Integer s = strongs.get(b);
        if (s == null) {
            int m = 0;
            for (Vector3i n : host.neighbors(b)) { Cell c = at(n); if (c != null) m = Math.max(m, emit(c, b)); }
            strongs.put(b, s = m);
        }
        return s;
    }

    /** Weak power of a solid block: an adjacent lit wire (does not feed wires). */
    private boolean weak(Vector3i b) {
        for (Vector3i n : host.neighbors(b)) { Cell c = at(n); if (c != null && c.role == 1 && c.level > 0) return true; }
        return false;
    }

    private boolean delivers(Vector3i from, Vector3i to) {
        if (from == null) return false;
        Cell c = at(from);
        if (c != null) return c.role == 1 ? c.level > 0 : emit(c, to) > 0;
        return solid(from) && (strong(from) > 0 || weak(from));
    }

    private static List<Vector3i> drain(Queue<Vector3i> q) {
        List<Vector3i> out = new ArrayList<>();
        for (Vector3i p; (p = q.poll()) != null; ) out.add(p);
        return out;
    }
}
