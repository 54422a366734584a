// Stand-in for the game server's API: a system ordering dependency (ordering is not modelled).
package com.hypixel.hytale.component.dependency;

public abstract class Dependency<ECS> {
}
