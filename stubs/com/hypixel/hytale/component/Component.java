// Stand-in for the game server's API: marker interface of every ECS component.
package com.hypixel.hytale.component;

public interface Component<ECS> {
}
