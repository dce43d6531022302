/*
 * Abstract sensor handle made by ISensorProxyFactory.create, which also receives the
 * ISensorObserver that gets the sensor's frames.
 */
package com.telmeno.naosdk.api;

/**
 * A sensor as the core drives it.
 */
public abstract class ISensorProxy {
    public abstract void start();

    public abstract void stop();

    public abstract void reset();

    public abstract void pause();

    public abstract void resume();

    public abstract boolean isActive();

    public abstract boolean isRunning();

    /**
     * Sensors take TSENSORPOWERMODE, whereas the service clients take TPOWERMODE.
     */
    public abstract void setPowerMode(TSENSORPOWERMODE powerMode);

    public abstract void setConfigParam(SensorConfigParam param);
}
