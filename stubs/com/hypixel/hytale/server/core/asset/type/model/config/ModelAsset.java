// Stand-in for the game server's API: a model from the stand-in data file; only its bounding box matters here.
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.math.shape.Box;
import standin.Assets;

public class ModelAsset {
    public static final ModelAsset DEBUG = new ModelAsset("Debug", new Box(-0.5, 0, -0.5, 0.5, 1, 0.5));

    private final String id;
    private final Box boundingBox;

    public ModelAsset(String id, Box boundingBox) {
        this.id = id;
        this.boundingBox = boundingBox;
    }

    public static AssetMap<ModelAsset> getAssetMap() {
        return Assets.models();
    }

    public String getId() {
        return id;
    }

    public Box getBoundingBox() {
        return boundingBox;
    }
}
