package com.cymevia.sdk.ads.internal.uniqueplacement;

import java.util.UUID;

/**
 * A placement's unique id, new for each instance.
 */
public class UniquePlacementId {
    /**
     * Random per instance; placements of the same ad type still get different ids.
     */
    private final String mId = UUID.randomUUID().toString();

    public String getId() {
        return mId;
    }
}
