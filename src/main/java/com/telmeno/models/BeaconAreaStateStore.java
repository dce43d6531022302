package com.telmeno.models;

import android.content.Context;

/**
 * The region-trigger state store under the name the wake-up code uses; Bluespot holds it.
 */
public class BeaconAreaStateStore extends Bluespot {
    public BeaconAreaStateStore(Context ctx) {
        super(ctx);
    }
}
