/*
 * Callback interface providing an action hook and the host's Context.
 */
package com.telmeno.naologger.views;

import android.content.Context;

public interface ViewHost {
    void onAction();

    Context getContext();
}
