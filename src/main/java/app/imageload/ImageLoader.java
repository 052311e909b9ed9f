/*
 * Contract for loading an asset into a target and for cancelling that target's load.
 */
package app.imageload;

import android.content.Context;

import b0.LoadTarget;

import t.AssetReference;

public interface ImageLoader {
    void load(Context context, AssetReference asset, LoadTarget target);

    void cancel(LoadTarget target);
}
