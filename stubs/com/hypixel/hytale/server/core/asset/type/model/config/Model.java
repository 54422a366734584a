// Stand-in for the game server's API: a model instance of an entity (nothing is rendered).
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.math.shape.Box;

public class Model {
    private final ModelAsset asset;

    private Model(ModelAsset asset) {
        this.asset = asset;
    }

    /** The stand-in does not scale models. */
    public static Model createRandomScaleModel(ModelAsset asset) {
        return new Model(asset);
    }

    /** The reference saved with the entity: the model asset's id. */
    public String toReference() {
        return asset.getId();
    }

    public Box getBoundingBox() {
        return asset.getBoundingBox();
    }
}
