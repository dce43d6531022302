/*
 * Tracks one beacon's signal strength and turns it into a proximity class with two damping steps.
 * A border margin shifts borderline readings, and a steady counter accepts a new class only after
 * several readings in a row agree. Thresholds are read from ConfigParams on every call, so updates
 * take effect at once.
 */
package com.telmeno.models;

public class ProximityTracker {

    private Beacon beacon;
    private int lastRssi;
    private ranging.Proximity state = ranging.Proximity.NRProximityUnknown;
    private int steadyCount = 0;
    private ranging.Proximity candidateState = state;

    /**
     * With the default thresholds of -40 and -70, a reading of -30 is immediate, -55 is near, -80
     * is far, and a positive reading is unknown.
     */
    private ranging.Proximity classifyProximity(int dbm) {
        if (dbm > ConfigParams.getInstance().getInt("NAO_RANGING_NEAR_THRES") && dbm <= 0)
            return ranging.Proximity.NRProximityImmediate;

        if (dbm > ConfigParams.getInstance().getInt("NAO_RANGING_FAR_THRES") && dbm <= ConfigParams.getInstance().getInt("NAO_RANGING_NEAR_THRES"))
            return ranging.Proximity.NRProximityNear;

        if (dbm <= ConfigParams.getInstance().getInt("NAO_RANGING_FAR_THRES"))
            return ranging.Proximity.NRProximityFar;

        return ranging.Proximity.NRProximityUnknown;
    }
    /**
     * When the raw class differs from the current one, the reading is classified again after a
     * shift of RSSI_BORDER_MAGIN. The shift is down when the raw level is higher and up when it is
     * lower. The second test is a separate if, so it also sees the result of the first shift.
     */
    private ranging.Proximity classifyWithHysteresis(int dbm) {
        ranging.Proximity newState = classifyProximity(dbm);
        if (state.getLevel() == newState.getLevel())
            return newState;


        if (newState.getLevel() > state.getLevel()) {
           newState = classifyProximity(dbm - ConfigParams.getInstance().getInt("RSSI_BORDER_MAGIN"));


        } if (newState.getLevel() < state.getLevel()) {
            newState = classifyProximity(dbm + ConfigParams.getInstance().getInt("RSSI_BORDER_MAGIN"));


        }

        return newState;
    }

    public int getRssi() {
        return lastRssi;
    }

    public ranging.Proximity getProximity() {
        return state;
    }

    public boolean isSteady()
    {

        return (this.steadyCount == ConfigParams.getInstance().getInt("NAO_RANGING_STEADY_THRES"));
    }

    public void updateRssi (int dBm) {

        // The first reading is accepted at once, and setting the counter to the threshold makes
        // isSteady true immediately.
        if (state == ranging.Proximity.NRProximityUnknown) {
            state = classifyProximity(dBm);
            this.steadyCount = ConfigParams.getInstance().getInt("NAO_RANGING_STEADY_THRES");


        } else {
            ranging.Proximity newState = classifyWithHysteresis(dBm);

            // Counts readings in a row of one candidate class. A different candidate restarts the
            // count at 1, and a reading matching the current state resets it to 0. With a
            // threshold of 4, four readings in a row of the same new class switch the state on the
            // fourth.
            if((state.getLevel() != newState.getLevel()) &&  this.steadyCount == 0){
                candidateState = newState;
                steadyCount ++;

            }else if((state.getLevel() != newState.getLevel()) && steadyCount > 0 && newState.getLevel() == candidateState.getLevel()){
                candidateState = newState;
                steadyCount ++;

            }else if(state.getLevel() != newState.getLevel() && this.steadyCount > 0 && newState.getLevel() != candidateState.getLevel()){
                candidateState = newState;
                steadyCount = 1;
            }else{
                steadyCount = 0;
            }

            if (isSteady()) {
                state = newState;
            }
        }
        lastRssi = dBm;
    }
    public ProximityTracker(Beacon beacon) {
        this.beacon = beacon;
        state = ranging.Proximity.NRProximityUnknown;
        steadyCount = 0;
        candidateState = state;
    }


}
