/*
 * Declares the GATT operations used on a device address: connect, disconnect, service discovery,
 * characteristic read and write by service and characteristic UUID, and clearing. CppProxy
 * implements each one by passing its stored native handle and the arguments to a matching native
 * method, and it returns the native boolean unchanged. The native object is released through
 * destroy, which runs at most once, with finalize as a fallback when the proxy is collected.
 */
package com.telmeno.naosdk.gatt;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract GATT interface; CppProxy forwards each call to a native implementation.
 */
public abstract class GattInterface {

    public abstract boolean connect(String deviceAddress, boolean inMainThread);
    public abstract void disconnect(String deviceAddress);
    public abstract boolean discoverServices(String deviceAddress);

    public abstract boolean read(String deviceAddress, String serviceUUID,String characteristicUUID);
    public abstract boolean write(String deviceAddress, String serviceUUID, String characteristicUUID, byte[] value);

    public abstract void clearGatt();


    private static final class CppProxy extends GattInterface
    {
        /**
         * Opaque handle to the native object, passed as the first argument to every native call
         * and to nativeDestroy.
         */
        private final long nativeRef;
        /**
         * getAndSet makes destroy idempotent across threads because only the first caller sees
         * false. An explicit destroy followed later by finalize therefore calls nativeDestroy
         * once.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected at construction, so no native method ever receives it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        @Override
        public boolean connect(String deviceAddress, boolean inMainThread)
        {
            return native_connect(nativeRef, deviceAddress, inMainThread);
        }

        @Override
        public void disconnect(String deviceAddress)
        {
            native_disconnect(nativeRef, deviceAddress);
        }

        @Override
        public boolean discoverServices(String deviceAddress)
        {
            return native_discoverServices(nativeRef, deviceAddress);
        }

        @Override
        public boolean read(String deviceAddress, String serviceUUID, String characteristicUUID)
        {
            return native_read(nativeRef, deviceAddress, serviceUUID, characteristicUUID);
        }

        @Override
        public boolean write(String deviceAddress, String serviceUUID, String characteristicUUID, byte[] value)
        {
            return native_write(nativeRef , deviceAddress, serviceUUID, characteristicUUID, value);
        }

        @Override
        public void clearGatt(){
            native_clearGatt(nativeRef);
        }

        private native boolean native_connect(long nativeRef, String deviceAddress, boolean inMainThread);
        private native void native_disconnect(long nativeRef, String deviceAddress);
        private native boolean native_discoverServices(long nativeRef, String deviceAddress);
        private native boolean native_read(long nativeRef, String deviceAddress, String serviceUUID,String characteristicUUID);
        private native boolean native_write(long nativeRef, String deviceAddress, String serviceUUID, String characteristicUUID, byte[] value);
        private native void native_clearGatt(long nativeRef);


        public void destroy(){
            if(!destroyed.getAndSet(true)) {
                nativeDestroy(nativeRef);
            }
        
        }
        @Override
        protected void finalize()throws Throwable{
            destroy();
            super.finalize();
        }
    }
}
