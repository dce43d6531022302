package app.json;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics report: positions and events of a logging session, of one report type. The
 * service that would collect them is not known here, so send() writes the report to the log.
 */
public class Reporter {

    private final Context context;
    private final JSONArray positions = new JSONArray();
    private final JSONArray events = new JSONArray();
    private int type;

    public Reporter(Context context) {
        this.context = context;
    }

    public void addPosition(int code, long time, String tag, double lat, double lon, double elevation) {
        try {
            positions.put(new JSONObject().put("code", code).put("time", time).put("tag", tag)
                    .put("lat", lat).put("lon", lon).put("alt", elevation));
        } catch (JSONException e) {
            LogHelper.logError("Reporter", e.getMessage());
        }
    }

    public void addEvent(int code, long time, String name, String sessionTag) {
        try {
            events.put(new JSONObject().put("code", code).put("time", time).put("name", name).put("session", sessionTag));
        } catch (JSONException e) {
            LogHelper.logError("Reporter", e.getMessage());
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void send() {
        try {
            JSONObject report = new JSONObject().put("type", type).put("positions", positions).put("events", events);
            LogHelper.logInfo("Reporter", report.toString());
        } catch (JSONException e) {
            LogHelper.logError("Reporter", e.getMessage());
        }
    }
}
