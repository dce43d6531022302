/*
 * Keeps one route network's beacons for sync: a synchronized list of current devices, a
 * key-indexed map that replaceBeacons rebuilds, and a list of removed devices awaiting deletion.
 * prepare reloads the list through JsonHelper.loadBluespots, carries stored labels over by uid,
 * and fills timestamps and MAC labels from the building's point layer or from a FileCheckTask. A
 * local edit goes to a delta file, and saving it bumps the stored modified time so that needsSync
 * turns true; createUpdateTask then puts the whole plan as JSON, and on success stores the
 * modified time and deletes the delta. Marking a beacon active sets the dirty flag, which makes
 * getRequests post the active babids.
 */
package app.maps;

import app.beacon.BeaconDevice;
import api.ApiProvider;

import com.telmeno.helpers.Log;

import http.HttpResponse;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import util.BeaconEntry;

public class BluespotPack extends SyncItem {
	private final String tag = getClass().getSimpleName();
	/**
	 * Maps each device's key to the device. Within this class only replaceBeacons clears and
	 * refills it, so addBeacon and removeBeacon leave it as it is.
	 */
	private final Map<Integer, BeaconDevice> bluespotMap = Collections
			.synchronizedMap(new HashMap<Integer, BeaconDevice>());
	/**
	 * Current devices. Every loop over them holds the list's own lock, as
	 * Collections.synchronizedList requires for iteration.
	 */
	private final List<BeaconDevice> bluespots = Collections
			.synchronizedList(new ArrayList<BeaconDevice>());
	/**
	 * Devices removed while not new. While this list is non-empty, hasPending stays true;
	 * replaceBeacons empties it.
	 */
	private final List<BeaconDevice> removedBluespots = Collections
			.synchronizedList(new ArrayList<BeaconDevice>());
	private final Survey owner;
	private final app.beacon.RouteNetwork pack;
	/**
	 * dirty is set when markIds activates a beacon, and gates the seen-beacons report; modified is
	 * set only through setModified and counts toward needsSync.
	 */
	private boolean dirty = false;
	private boolean modified = false;

	public BluespotPack(app.beacon.RouteNetwork pack, long lastSync) {
		// The sync index is the building's index, and that building also becomes the owner.
		super(pack.getBuilding().getIndex(), lastSync);
		this.owner = pack.getBuilding();
		this.pack = pack;
	}

	public BeaconDevice findByName(String elem) {
		synchronized (bluespots) {
			for (BeaconDevice tmpEntry : bluespots) {
				if (tmpEntry.getName().equals(elem)) {
					return tmpEntry;
				}
			}
		}
		return null;
	}

	public BeaconDevice findByLabel(String l) {
		return findByNameSuffix(l, 0);
	}

	/**
	 * Compares the address and l from position start onward, and both must be longer than start.
	 * For example, with start 2, address "xx1234" and label "yy1234" match because both give
	 * "1234"; with start 0 an empty label never matches. The first match in list order wins.
	 */
	public BeaconDevice findByNameSuffix(String l, int start) {
		synchronized (bluespots) {
			for (BeaconDevice tmpEntry : bluespots) {
				if (tmpEntry.getAddress() != null && !tmpEntry.getAddress().isEmpty() &&
						tmpEntry.getAddress().length() > start &&
						l.length() > start &&
						tmpEntry.getAddress().substring(start).equals(l.substring(start))
				) {
					return tmpEntry;
				}
			}
		}
		return null;
	}

	/**
	 * Searches a current item by local id
	 * 
	 * @param l
	 *            ID to look for
	 * @return entry found, or null if not found
	 */
	public BeaconDevice findById(int l) {
		synchronized (bluespots) {
			for (BeaconDevice tmpEntry : bluespots) {
				if (tmpEntry.getId() == l) {
					return tmpEntry;
				}
			}
		}
		return null;
	}

	/**
	 * Searches a removed item by local id
	 *
	 * @param l
	 *            ID to look for
	 * @return entry found, or null if not found
	 */
	public BeaconDevice findRemovedById(int l) {
		synchronized (removedBluespots) {
			for (BeaconDevice tmpEntry : removedBluespots) {
				if (tmpEntry.getId() == l) {
					return tmpEntry;
				}
			}
		}
		return null;
	}

	protected PostTask createDeployRequest() {
		PostTask postbuild = null;
		// Built only when needsSync is true; otherwise the method returns null.
		if (needsSync()) {
			PostTask postTask = new PostTask(app.json.UrlHelper.bluespotsPlanUrl(getPack()), "") {

				@Override
				public boolean isSuccess(String result) {
					// Only a non-null empty body counts as success, and any text in the reply
					// fails. On success the stored modified time is set to getLastModified and the
					// delta file is deleted.
					boolean success = result != null && result.isEmpty();
					if (success) {
						BluespotPack.this.storeModifiedTime(BluespotPack.this.getLastModified());
						app.json.FileUtils.deleteFile(BluespotPack.this.getFilePath());
					}
					return success;
				}
				@Override
				public String post() {
					// The arguments are built in post, so the JSON holds the pack as it is at send
					// time, not when the task was made. The "_method"/"put" pair asks for a PUT
					// carried over POST.
					args = new String[] {
							"bluespot_deployment_plan",
							app.json.JsonHelper.toJsonString(BluespotPack.this, true),
							"_method", "put" };
					Log.restricted(tag,
							"getBluespotDeployementPlanPostable >> bluespotsJsonStr: "
									+ args[1]);
					return super.post();
				}
			};
			postbuild = postTask;
		}
		return postbuild;
	}

	public List<BeaconDevice> getBeacons() {
		return bluespots;
	}

	public Map getBeaconMap() {
		return bluespotMap;
	}

	public app.beacon.RouteNetwork getPack() {
		return pack;
	}

	/**
	 * Beacon ids (babids) of active beacons, each followed by a space; for example ids 12 and 34
	 * give "12 34 ". Empty when none is active.
	 */
	public String joinActiveNames() {
		String res = "";
		synchronized (bluespots) {
			for (BeaconDevice bluespot : bluespots) {
				if (bluespot.isActive()) {
					res += bluespot.getBabid() + " ";
				}
			}
		}
		return res;
	}
	public Survey getOwner() {
		return owner;
	}

	public Collection<String> getSelectedNames() {
		// A fresh list is built under the lock, so callers may change it without touching the
		// pack.
		ArrayList result;
		synchronized (bluespots) {
			result = new ArrayList<>();
			for (BeaconDevice tmp : bluespots) {
				if (tmp.isSelected())
					result.add(tmp.getName());
			}
		}
		return result;
	}

	protected PostTask createUpdateRequest() {
		final PostTask postbuild;
		// Built only while dirty. The babids are read from joinActiveNames when the task is built,
		// and success needs the reply to contain "beacons updated".
		if (isDirty()) {
			postbuild = new PostTask(app.json.UrlHelper.seenBeaconsUrl(), "babids", joinActiveNames(), "secret_key", "YOUR_SECRET_KEY") {
				@Override
				public String post() {
					return super.post();
				}

				@Override
				public boolean isSuccess(String result) {
					return result != null && result.contains("beacons updated");
				}
			};

		} else {
			postbuild= null;
		}

		return postbuild;
	}

	public List<PostTask> getRequests() {
		// Holds at most the seen-beacons task, and is empty when the pack is not dirty.
		List<PostTask> res= new ArrayList<>();
		PostTask update= createUpdateRequest();
		if (update!=null) {
			res.add(update);
		}
		return res;
	}

	public String getFilePath() {
		return app.json.StoragePaths.installDeltaPath(this);
	}

	/**
	 * Returns one below the lowest negative id, or -1 when no id is negative. For example, ids 5,
	 * -1 and -3 give -4, so a temporary id is always below every id in the list.
	 */
	public int nextTempId() {
		int result = 0;
		synchronized (bluespots) {
			for (BeaconDevice tmpEntry : bluespots) {
				if (tmpEntry.getId() < 0) {
					if (tmpEntry.getId() < result) {
						result = tmpEntry.getId();
					}
				}
			}
		}
		return result - 1;
	}

	public Collection<String> getUnselectedNames() {
		Collection<String> temp = new ArrayList<>();
		// The point-layer keys minus the selected names; removeAll drops every copy of a key that
		// matches.
		temp.addAll(getPackBeacons());
		Collection<String> target = getSelectedNames();
		temp.removeAll(target);
		return temp;
	}

	public int countActive() {
		int result= 0;
		synchronized (bluespots) {
			for (BeaconDevice tmp: bluespots) {
				if (tmp.isActive()) {
					result++;
				}
			}
		}
		return result;
	}

	public int countReady() {
		int result=0;
		synchronized (bluespots) {
			for (BeaconDevice tmp: bluespots) {
				if (tmp.isReady()) {
					result++;
				}
			}
		}
		return result;
	}

	public int countSelected() {
		return getSelectedNames().size();
	}

	public SequenceTask createUpdateTask() {
		// Wraps the deploy request, which is null when no sync is needed, in a SequenceTask over
		// this pack. Success is the exact text "success", and it repeats the deploy task's
		// bookkeeping: store the modified time and delete the delta.
		return new SequenceTask(createDeployRequest(), this) {
			@Override
			public boolean isSuccess(String result) {
				if (Objects.equals(result, "success")) {
					BluespotPack.this.storeModifiedTime(BluespotPack.this.getLastModified());
					app.json.FileUtils.deleteFile(BluespotPack.this.getFilePath());
					return true;
				} else {
					return false;
				}
			}

			@Override
			public String getText2() {
				return "BluespotPack Update";
			}
		};

	}

	public List<BeaconDevice> getRemovedBeacons() {
		synchronized (removedBluespots) {
			return removedBluespots;
		}
	}

	public Collection<String> getPackBeacons() {
		return owner.getPointLayer().getKeys();
	}

	public int count() {
		return bluespots.size();
	}



	public boolean isModified() {
		return modified;
	}

	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isSuccess(String result) {
		return super.isSuccess(result);
	}

	public boolean allValid() {
		// Returns true as soon as one non-null device is both valid and selected; an empty list
		// gives false.
		synchronized (bluespots) {
			for (BeaconDevice bluespot : bluespots) {
				if (bluespot != null && bluespot.isValid() && bluespot.isSelected()) {
					return true;
				}
			}
		}
		return false;
	}
	public boolean hasPending() {
		synchronized (bluespots) {
			for (BeaconDevice bluespot : bluespots) {
				if (bluespot != null && bluespot.getId() < 0 || bluespot.isChanged() || bluespot.isNew()) {
					return true;
				}
			}
			// Reached only when no current device matched; it is then true only while a removed
			// device awaits deletion.
			return removedBluespots.size() > 0;
		}
	}

	/**
	 * Fills only devices whose timestamp is still 0: applyCachedMeta sets the timestamp and
	 * description, and loadLabel sets the MAC. The loop takes no lock, so it relies on its caller,
	 * and prepare calls it while holding the list lock.
	 */
	protected void loadMissing() {
		CollectionTask layer= owner.getPointLayer();
		CollectionTask.ItemMap refs = layer.getItems();
		for (BeaconDevice bluespot : bluespots) {
			if (bluespot.getTimestamp() == 0) {
				applyCachedMeta(bluespot, refs);
				loadLabel(bluespot);
			}
		}
	}

	public boolean needsSync() {
		// Gates createDeployRequest.
		return isModified() || hasUnsavedChanges();
	}

	public boolean hasUnsavedChanges() {
		// Pending devices count, and so does a stored modified time ahead of getLastModified,
		// which saveToFile causes by storing getLastModified()+1.
		return hasPending() || getStoredModified() > getLastModified();
	}

	/**
	 * Swaps in the whole set under the list lock and carries the active flag over by key: a device
	 * that was active stays active if the new list holds its key. Both flags are cleared and the
	 * removed list is emptied, so nothing from the old set stays pending. If candidates share a
	 * key, both stay in the list but the map keeps the later one.
	 */
	public void replaceBeacons(ArrayList<BeaconDevice> candidates) {
		synchronized (bluespots) {
			Set<Integer> keepers = new HashSet<>();

// remember active beacons
			for (ListIterator<BeaconDevice> it = bluespots.listIterator(); it.hasNext(); ) {
				BeaconDevice bluespot = it.next();
				if (bluespot.isActive()) {
					keepers.add(bluespot.getKey());
				}
			}
// remove all
			bluespots.clear();
			bluespotMap.clear();
			bluespots.addAll(candidates);
			removedBluespots.clear();
			setDirty(false);
			setModified(false);

// add to map, then restore active flags
			for (ListIterator<BeaconDevice> it = bluespots.listIterator(); it.hasNext(); ) {
				BeaconDevice bluespot = it.next();
				bluespotMap.put(bluespot.getKey(), bluespot);
				if (keepers.contains(bluespot.getKey())) {
					bluespot.setActive(true);
				}

			}
		}
	}

	public boolean saveToFile() {
		// On success stores getLastModified()+1; with a last modified time of 100 the stored time
		// becomes 101, so hasUnsavedChanges stays true until a deploy succeeds. A null delta or an
		// IOException returns false and stores nothing.
		String content= app.json.JsonHelper.toDeltaJsonString(this, true);
		if (content !=null) {
			try {
				app.json.FileUtils.writeFile(content, getFilePath());
				storeModifiedTime(getLastModified()+1);
				return true;
			} catch (IOException e) {
				Log.writeToLog(tag, "Cannot save Beacon: "+e.getMessage());
				e.printStackTrace();
			}
		}
		return false;
	}


	public void loadMetadata(BeaconDevice bluespot) {
		CollectionTask.ItemMap refs= owner.getPointLayer().getItems();
		applyCachedMeta(bluespot, refs);
	}

	/**
	 * Uses the cache entry with the device's name when there is one, taking its first value as the
	 * timestamp. Otherwise it builds a FileCheckTask for the name. Only a non-empty getName3 sets
	 * both the timestamp, from getParentId, and the description, so a miss leaves the timestamp at
	 * 0 and loadMissing tries again on the next prepare.
	 */
	public void applyCachedMeta(BeaconDevice bluespot, CollectionTask.ItemMap cache) {
		String key=bluespot.getName();
		if (cache.containsKey(key)) {
			BeaconEntry ref= (BeaconEntry) cache.get(key);
			bluespot.setTimestamp((Long) ref.first);
		} else {
			FileCheckTask task= new FileCheckTask(owner, bluespot.getName(), null);
			if (task.getName3()!=null && !task.getName3().isEmpty()) {
				bluespot.setTimestamp(task.getParentId());
				bluespot.setDescription(task.getName3());
			}
		}
	}

	@Override
	protected String downloadToLocal() {
		String result= super.downloadToLocal();
			HttpResponse resp= ApiProvider.getInstance().getClient().downloadFile(app.json.UrlHelper
				.beaconsDashboardUrl(owner, getPack().getId()), app.json.StoragePaths.lifeStatusPath(this), null);
		if (resp !=null && resp.isSuccessful() && result !=null && result.equals("success")) {
			resp.close();
			return "success";
		} else {
			if (resp!=null) {
				resp.close();
			}
		}
		return null;	}

	public void setModified(boolean value) {
		modified = value;
	}

	public void setDirty(boolean value) {
		dirty= value;
	}

	/**
	 * Takes the label from the cache entry's second value, or else from a FileCheckTask's path. A
	 * null or empty path returns early and leaves the MAC unchanged. The label is stored as the
	 * device's MAC, which findByMac later compares.
	 */
	public void loadLabel(BeaconDevice bluespot) {
		String label= null;
		AbstractMap refs = owner.getPointLayer().getItems();
		if (refs.containsKey(bluespot.getName())) {
			BeaconEntry ref= (BeaconEntry) refs.get(bluespot.getName());
			label= (String) ref.second;
		} else {
			FileCheckTask task= new FileCheckTask(owner, bluespot.getName(), null);
			if (task.getPath()==null || task.getPath().isEmpty()) {
				return;
			}
			label= task.getPath();
		}
		bluespot.setMac(label);
	}

	/**
	 * Each key is matched through findByKey on its low 22 bits, and unknown keys are skipped. Only
	 * a device that was not yet active sets the dirty flag, but every match gets the marker.
	 */
	public void markIds(long[] unWhitened, Long val) {
		for (long item: unWhitened) {
			final BeaconDevice bluespot = findByKey(item);
			if (bluespot!=null) {
				if (!bluespot.isActive()) {
					bluespot.setActive(true);
					setDirty(true);
				}
				bluespot.setMarker(val);
			}
		}
	}

	/**
	 * First clears selection on trackable devices, then selects each device found by key.
	 * findByKey returns only trackable devices, so the selection of untrackable ones stays as it
	 * was. findByKey takes the same lock again, which Java monitors allow.
	 */
	public void setSelectedIds(long[] rawIds) {

		synchronized (bluespots) {
			for (BeaconDevice bluespot : bluespots) {
				if (bluespot.isTrackable())
					bluespot.setSelected(false);
			}
			for (long rawId : rawIds) {
				BeaconDevice bluespot = findByKey(rawId);
				if (bluespot != null) {
					bluespot.setSelected(true);
				}
			}
		}
	}

	/**
	 * Same two-pass pattern as setSelectedIds, for the flagged state.
	 */
	public void setFlaggedIds(long[] rawIds) {

		synchronized (bluespots) {
			for (BeaconDevice bluespot : bluespots) {
				if (bluespot.isTrackable())
					bluespot.setFlagged(false);
			}
			for (long rawId : rawIds) {
				BeaconDevice bluespot = findByKey(rawId);
				if (bluespot != null) {
					bluespot.setFlagged(true);
				}
			}
		}
	}

	/**
	 * Keeps every non-empty stored label by uid before JsonHelper.loadBluespots reloads the list,
	 * then puts the labels back, so they survive the reload. In between, loadMissing fills
	 * metadata for devices whose timestamp is 0, and at the end refreshLabel runs for each device
	 * that has a name.
	 */
	@Override
	public void prepare() {
		synchronized (bluespots) {
//			Copy string values
			HashMap<Long,String> labels= new HashMap<>();
			for (ListIterator<BeaconDevice> it = bluespots.listIterator(); it.hasNext(); ) {
				BeaconDevice currchild = it.next();
				final String oldLabel= currchild.getStoredLabel();
				if (!oldLabel.isEmpty()) {
					labels.put(currchild.getUid(), currchild.getStoredLabel());
				}
			}
			app.json.JsonHelper.loadBluespots(this);
			loadMissing();
			for (ListIterator<BeaconDevice> it = bluespots.listIterator(); it.hasNext(); ) {
				BeaconDevice currchild = it.next();
				if (labels.containsKey(currchild.getUid())) {
					currchild.setStoredLabel(labels.get(currchild.getUid()));
				}
				if (!currchild.getName().isEmpty()) {
					currchild.refreshLabel();
				}
			}
		}
	}
	@Override
	public boolean needsUpdate() {
		return true;
	}
	/**
	 * Locks the current list first and the removed list second. The device gets the next temporary
	 * id and is marked new. A removed device with the same id is dropped from removedBluespots,
	 * and when none matches, remove(null) leaves the list unchanged.
	 */
	public void addBeacon(BeaconDevice child) {
		synchronized (bluespots) {
			synchronized (removedBluespots) {
				final int newId = nextTempId();
				child.setId(newId);
				child.setDeleted(false);
				child.setNote("");
				child.setNew(true);
				bluespots.add(child);
				BeaconDevice match = null;
				for (Iterator<BeaconDevice> entryIterator = removedBluespots
						.iterator(); entryIterator.hasNext(); ) {
					BeaconDevice next = entryIterator.next();
					if (next.getId() == newId) {
						match = next;
						break;
					}
				}
				removedBluespots.remove(match);
			}
		}
	}
	public void removeBeacon(BeaconDevice device) {
// Remove, and remember for deletion unless newly created
		synchronized (bluespots) {
			// The delta is saved whenever the device was in the list, new or not; a device that
			// was absent changes nothing.
			boolean ok = bluespots.remove(device);
			if (ok) {
				if (!device.isNew()) {
					ok=removedBluespots.add(device);
				}
			}
			if (ok) {
				saveToFile();
			}
		}
	}

	/*
	 * The beacon screens, the main controller and the JSON loader name the pack's steps so: the
	 * seen, present and uploaded ids, the counts, the lookups and the upload tasks.
	 */
	public void markSeen(long[] ids, long timestamp) {
		markIds(ids, timestamp);
	}

	public void updatePresence(long[] ids) {
		setSelectedIds(ids);
	}

	public void markUploaded(long[] ids) {
		setFlaggedIds(ids);
	}

	public int countTotal() {
		return count();
	}

	public int countInstalled() {
		return countSelected();
	}

	public int countPending() {
		return countReady();
	}

	public int countExcluded() {
		return countActive();
	}

	public BeaconDevice findByIdentifier(String identifier, int start) {
		return findByNameSuffix(identifier, start);
	}

	public BeaconDevice findByBssid(long bssid) {
		return findByKey(bssid);
	}

	public BeaconDevice findByMac(String mac) {
		// Case-insensitive match against each device's MAC; a null mac returns null.
		synchronized (bluespots) {
			for (BeaconDevice tmpEntry : bluespots) {
				if (mac != null && mac.equalsIgnoreCase(tmpEntry.getMac())) {
					return tmpEntry;
				}
			}
		}
		return null;
	}

	public BeaconDevice getDevice(int id) {
		return findById(id);
	}

	public List<BeaconDevice> getItems() {
		return getBeacons();
	}

	public List<BeaconDevice> getAllBeacons() {
		return getBeacons();
	}

	/**
	 * The beacons that hasPending counts: new, changed, or with a temporary id.
	 */
	public Collection<BeaconDevice> getPendingBeacons() {
		ArrayList<BeaconDevice> result = new ArrayList<>();
		synchronized (bluespots) {
			for (BeaconDevice bluespot : bluespots) {
				if (bluespot.getId() < 0 || bluespot.isChanged() || bluespot.isNew()) {
					result.add(bluespot);
				}
			}
		}
		return result;
	}

	/**
	 * The installed (selected) beacons, which a replacement can take the place of.
	 */
	public Collection<BeaconDevice> getReplaceableBeacons() {
		ArrayList<BeaconDevice> result = new ArrayList<>();
		synchronized (bluespots) {
			for (BeaconDevice bluespot : bluespots) {
				if (bluespot.isSelected()) {
					result.add(bluespot);
				}
			}
		}
		return result;
	}

	public boolean hasUnsyncedBeacons() {
		return hasUnsavedChanges();
	}

	/** Beacons newly seen, whose report is due. */
	public boolean hasWifiChanges() {
		return isDirty();
	}

	/** Plan changes due for upload. */
	public boolean hasPackChanges() {
		return needsSync();
	}

	/** A change to a beacon is kept in the local delta, which makes the plan due for upload at the next sync. */
	public void notifyChanged() {
		saveToFile();
	}

	public void setTelemetryUpdated(boolean value) {
		setModified(value);
	}

	public void registerBeacon(BeaconDevice child) {
		loadMetadata(child);
		loadLabel(child);
	}

	/**
	 * Saves the whole pack's delta; the given device plays no part in it.
	 */
	public boolean saveBeacon(BeaconDevice bluespot) {
		return saveToFile();
	}

	public void setBeacons(ArrayList<BeaconDevice> candidates) {
		replaceBeacons(candidates);
	}

	public String getDeltaPath() {
		return getFilePath();
	}

	public List<PostTask> getMeasurementTasks() {
		return getRequests();
	}

	public SequenceTask getUploadTask() {
		return createUpdateTask();
	}

	public BeaconDevice findByKey(long key) {
		// Only trackable devices with a babid are compared, and the first match in list order
		// wins.
		synchronized (bluespots) {
			for (BeaconDevice tmpEntry : bluespots) {
				if (tmpEntry.isTrackable() && tmpEntry.getBabid() != null) {
					// For example, babid 0x400001 matches key 0x000001.
					final long rawKey = tmpEntry.getBabid();
					// only the low 22 bits of the ids are compared
					final long xored = (rawKey & 0x3fffffL) ^ (key & 0x3fffffL);
					if (xored == 0L) return tmpEntry;
				}
			}
		}
		return null;
	}
	}
