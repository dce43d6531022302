/*
 * asInterface turns an IBinder into an ObjectWrapper. It returns null for a null binder, and the
 * local object when queryLocalInterface with the descriptor gives an ObjectWrapper. Otherwise it
 * returns a new ObjectWrapperProxy around the binder. The stub constructor passes that same
 * descriptor.
 */
package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import app.binder.BinderStub;

public interface ObjectWrapper extends IInterface {
    public static abstract class ObjectWrapperStub extends BinderStub implements ObjectWrapper {
        public static ObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) queryLocalInterface;
            }
            return new ObjectWrapperProxy(iBinder);
        }

        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }
    }
}
