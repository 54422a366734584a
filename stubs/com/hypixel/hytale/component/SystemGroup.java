// Stand-in for the game server's API: a system group (ordering is not modelled).
package com.hypixel.hytale.component;

public class SystemGroup<ECS> {
}
