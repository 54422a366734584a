// Stand-in for the game server's API: marker component for entities that are not saved.
package com.hypixel.hytale.component;

public class NonSerialized<ECS> implements Component<ECS> {
    private static final NonSerialized<?> INSTANCE = new NonSerialized<>();

    @SuppressWarnings("unchecked")
    public static <ECS> NonSerialized<ECS> get() {
        return (NonSerialized<ECS>) INSTANCE;
    }
}
