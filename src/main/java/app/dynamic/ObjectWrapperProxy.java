package app.dynamic;

import android.os.IBinder;

/**
 * Remote side of an ObjectWrapper: wraps a binder from another process.
 */
final class ObjectWrapperProxy implements ObjectWrapper {
    private final IBinder remote;

    ObjectWrapperProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
