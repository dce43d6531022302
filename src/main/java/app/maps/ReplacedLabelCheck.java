/*
 * Answers whether a beacon label has been replaced. It checks a map that
 * JsonHelper.loadBeaconReplacements fills during prepare, and failing that, the current mission's
 * locator file. In that file an object counts when its replacedLabel equals the label ignoring
 * case and its number is above zero. Without a current mission only the map decides.
 */
package app.maps;

import app.meltera.MissionManager;
import app.json.FileUtils;
import app.json.JsonHelper;

import com.telmeno.helpers.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplacedLabelCheck extends SyncItem implements MapConfig {
	private Map replacements = new HashMap<>();
	private Survey pack;

	public ReplacedLabelCheck(Survey pack) {
		super(pack.getProject().getId(), -1);
		this.pack = pack;
	}

	private boolean hasReplacementInJson(String label) {
		app.beacon.RouteNetwork currentMission = MissionManager.getInstance().getCurrentMission();
		if (currentMission!=null) {
			try {
				JSONArray array = new JSONArray(FileUtils.readFile(currentMission.getLocator().getFilePath()));
				JSONObject obj;
				for (int i = 0; i < array.length(); i++) {
					obj = array.getJSONObject(i);
					if (!obj.has("replacedLabel")) {
					} else if (obj.getString("replacedLabel").equalsIgnoreCase(label)) {
						if (obj.getInt("number") > 0) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.alwaysWarn(getClass().getSimpleName(), e.getMessage());
			}
		}
		return false;
	}

	@Override
	public void prepare() {
		JsonHelper.loadBeaconReplacements(this);
	}

	public Survey getOwner() {
		return pack;
	}

	public boolean isReplaced(String label) {
		// The log line runs both checks itself, so the locator file may be read twice in one call.
		Log.restricted(getClass().getSimpleName(), label + " replaced? " + (replacements.keySet().contains(label) || hasReplacementInJson(label)));
		return replacements.keySet().contains(label) || hasReplacementInJson(label);
	}

	public void setReplacements(Map map) {
		replacements = map;
	}
}
