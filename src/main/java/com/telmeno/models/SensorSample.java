package com.telmeno.models;

public class SensorSample {
    public long timestamp;
    public float[] position;
    public float[] rotation;
    public float[] velocity;
    public float[] acceleration;
    public float[] magneticField;
    public float[] uncertainties;
    public float hAccuracy;
    public float vAccuracy;
    public float speedAccuracy;

    public SensorSample() {
        timestamp = 0;
        // Each vector has exactly three entries, which SensorSampleBatch reads by index.
        position = new float[3];
        rotation = new float[3];
        velocity = new float[3];
        acceleration = new float[3];
        magneticField = new float[3];
        uncertainties = new float[3];
        hAccuracy = 0;
        vAccuracy = 0;
        speedAccuracy = 0;
    }

    /**
     * Clones every array so the copy shares no storage with the source. The source and all its
     * arrays must be non-null.
     */
    public SensorSample(SensorSample s) {
        timestamp = s.timestamp;
        position = s.position.clone();
        rotation = s.rotation.clone();
        velocity = s.velocity.clone();
        acceleration = s.acceleration.clone();
        magneticField = s.magneticField.clone();
        uncertainties = s.uncertainties.clone();
        hAccuracy = s.hAccuracy;
        vAccuracy = s.vAccuracy;
        speedAccuracy = s.speedAccuracy;
    }
}
