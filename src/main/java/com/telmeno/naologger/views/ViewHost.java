package com.telmeno.naologger.views;

import android.content.Context;

/**
 * Host contract: a callback for a changed selection plus the Context to work in.
 */
public interface ViewHost {
    void onSelectionChanged();

    Context getHostContext();
}
