package app.imageload;

import android.content.Context;

import b0.i_2;

import t.e_2;

/**
 * Contract for loading an asset into a target and for cancelling by target.
 */
public interface ImageLoader {
    void load(Context context, e_2 asset, i_2 target);

    void cancel(i_2 target);
}
