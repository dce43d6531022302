/*
 * Nordic DfuBaseService subclass matching DfuService. It points the notification at MainView when
 * that class resolves, and it reports debug mode as always on.
 */
package com.telmeno.naosdk.gatt;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService3 extends DfuBaseService {

    @Override
    protected Class getNotificationTarget() {
        try {
            // Returns null when the activity class is not available
            return Class.forName("com.telmeno.naologger.views.MainView");
        } catch (ClassNotFoundException e) {
            return null;

        }
    }

    @Override
    protected boolean isDebug() {
        return true;
    }

}
