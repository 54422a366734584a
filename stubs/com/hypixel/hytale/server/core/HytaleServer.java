// Stand-in for the game server's API: the server's shared scheduler (real time, one daemon thread).
package com.hypixel.hytale.server.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "server-scheduler");
        t.setDaemon(true);
        return t;
    });

    private HytaleServer() {
    }
}
