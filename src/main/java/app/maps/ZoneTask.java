/*
 * Holds the geofences of one zone, loaded in prepare through JsonHelper.loadGeofencePack, together
 * with a succeeded flag that isModified and setModified also read and write. notifyResult sets the
 * flag before calling the listener, so the listener already sees it.
 */
package app.maps;

import com.telmeno.helpers.Log;

import app.beacon.Geofence;
import app.json.JsonHelper;

import java.util.ArrayList;
import java.util.List;

public class ZoneTask extends SyncItem {

	private List zones;
	private int zoneId;
	private boolean succeeded;

	public ZoneTask(int parentId, int id, long remote) {
		super(parentId, remote);
		succeeded = false;
		zoneId = id;
		// Starting with an empty list lets findZoneName return "" before any load.
		zones = new ArrayList();
	}

	public void setZones(ArrayList fences) {
		zones = fences;
	}

	public void setSucceeded(boolean v) {
		succeeded = v;
	}

	// sets the succeeded flag once a successful response arrives
	@Override
	public void notifyResult(String response) {
		if (isSuccess(response)) {
			succeeded = true;
		}
		super.notifyResult(response);
	}

	@Override
	public void prepare() {
		JsonHelper.loadGeofencePack(this);
	}

    public int getZoneId() {
        return zoneId;
    }

	public List getZones() {
        return zones;
    }

	public String findZoneName(String id) {
		for (Geofence item : (List<Geofence>) zones) {
			int q;
			try {
				// id is parsed on every pass; a non-integer, or the text "-1", makes the first
				// pass return id unchanged. For id "12", the name of the first zone whose region
				// id is 12 is returned; with no match, or with no zones at all, the result is "".
				q = Integer.valueOf(id);
			} catch (Exception e) {
				Log.alwaysWarn(this.getClass().getName(), "zone is not an integer :  " + e.toString());
				q = -1;
			}
			if (q == -1) {
				return id;
			} else if (item.getRegionId2() == q) {
				return item.getName2();
			}
		}
		return "";
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	/** A download that succeeded changed the zones. */
	public boolean isModified() {
		return isSucceeded();
	}

	public void setModified(boolean v) {
		setSucceeded(v);
	}

	public void setGeofences(ArrayList fences) {
		setZones(fences);
	}
}
