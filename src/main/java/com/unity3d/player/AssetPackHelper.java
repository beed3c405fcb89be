/*
 * Empty final class with only a public no-argument constructor and no state.
 */
package com.unity3d.player;

public final class AssetPackHelper
{
    public AssetPackHelper() {
    }
}
