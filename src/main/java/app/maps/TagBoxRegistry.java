/*
 * Keeps a Survey's tracking records (tag boxes) and the status records inside them, and finds
 * devices by MAC text, device id or record id. prepare loads the pack, collects tagged records and
 * records with a technology, and builds three indexes from each device to its owning record; the
 * index lookups depend on prepare having run. Records with a status file on disk are uploaded by
 * reportTagBoxStatus, and the file is deleted once the upload batch reports no failures.
 */
package app.maps;

import android.util.Pair;

import com.telmeno.helpers.Log;

import app.batch.BatchCallback;
import app.batch.BatchRunner;
import app.beacon.Device;
import app.beacon.SiteBase;
import app.beacon.StatusRecord;
import app.beacon.TrackingRecord;
import app.meltera.SettingsHolder;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagBoxRegistry extends SiteBase {

	private final List tagBoxes;
	private final List activeTags;
	private final List pendingTags;
	private final List reportedIds;
	private final HashMap hashIndex;
	private final HashMap idIndex;
	private final HashMap nameIndex;
	private final Survey parent;

	public TagBoxRegistry(Survey owner, long remote) {
		super(owner.getIdentifier(), remote);
		tagBoxes = new ArrayList<>();
		reportedIds = new ArrayList<>();
		activeTags = new ArrayList<>();
		pendingTags = new ArrayList<>();
		hashIndex = new HashMap<>();
		idIndex = new HashMap<>();
		nameIndex = new HashMap<>();
		parent = owner;
	}

	private void reportTagBoxStatus(final TrackingRecord record) {

		try {

			// With no status file under the record's key there is nothing to report; the key is
			// also the path of the file that is read and deleted.
			if (!FileUtils.fileExists(record.toKey())) {
				return;
			}

			PutTask task = new PutTask(
					UrlHelper.beaconBoxUrl(this, record.getRecordId()),
					"remember_token", SettingsHolder.getInstance().getServerUrl(),
					"data", FileUtils.readFile(record.toKey())
			) {
				@Override
				public boolean isSuccess(String response) {
					Log.restricted(this.getClass().getSimpleName(), "reportTagBoxStatus >> " + "didSuccess: " + response);
					return response != null && !response.isEmpty();
				}
			};

			List<PutTask> batch = new ArrayList<>();
			batch.add(task);
			// A batch of one task. The status file is deleted only when the batch completes with
			// zero failures, so after a failed upload a later call finds the file and sends it
			// again.
			new BatchRunner(
					new BatchCallback<PutTask>() {
						@Override
						public void onProgress(int total) {
							Log.restricted(this.getClass().getSimpleName(), "reportTagBoxStatus sent for >> " + record.getRecordId());
						}

						@Override
						public void onBatchComplete(int failed, List<PutTask> batch) {
							if (failed > 0) {
								Log.alwaysWarn(this.getClass().getSimpleName(), "[QC] issue reporting TagBoxStatus");
							} else {
								FileUtils.deleteRecursive(record.toKey());
							}
						}
					},
					batch, false).execute();


		} catch (Exception e) {

		}
	}

	@Override
    public List getActiveDevices() {
		return activeTags;
	}

	@Override
    public List getInactiveDevices() {
		return tagBoxes;
	}

	@Override
    public HashMap getDeviceMap() {
		return nameIndex;
	}

	@Override
	public List filterDevices(List items) {
		List statuses = new ArrayList();
		for (Object idObj : items) {
			// Each id must be a Long present in idIndex; for an id that prepare did not index,
			// unboxing the result of idIndex.get throws.
			long deviceId = (long) idObj;
			StatusRecord status = (StatusRecord) getController((long) idIndex.get(idObj)).getDeviceById(deviceId);
			statuses.add(status);
		}
		return statuses;
	}

	@Override
	public ArrayList getDevicesAt(long recordId) {
		// recordId must name a loaded record. Each PENDING device becomes ERROR with the message
		// "Unseen", is passed back to addItem, and has its secondary value collected; commit runs
		// once after the loop, even when nothing changed.
		TrackingRecord record = getController(recordId);
		ArrayList ids = new ArrayList();
		for (StatusRecord device : (List<StatusRecord>) record.getItems()) {
			if (device.getStatus() == Device.TagStatus.PENDING) {
				device.setErrorMessage("Unseen");
				device.setStatus(Device.TagStatus.ERROR);
				record.addItem(device);
				ids.add(device.getSecondaryValue());
			}
		}
		record.commit();
		return ids;
	}

	@Override
	public void removeDevices(Set items) {
		// removeDevices and updateDevices call each other: known ids become records, records with
		// active ids are reported, and records with only error ids feed their flagged ids back
		// into removeDevices.
		updateDevices(filterKnown(new ArrayList(items)));
	}

	@Override
	public void updateDevices(List items) {
		for (TrackingRecord record : (List<TrackingRecord>) items) {
			if (record.hasActiveIds()) {
				reportTagBoxStatus(record);
				continue;
			}
			if (record.hasErrorIds()) {
				removeDevices(new HashSet(record.getFlaggedIds()));
			}
		}
	}

	public Survey getParent() {
		return parent;
	}

	@Override
	public StatusRecord findDeviceByName(String macAddress) {
		StatusRecord device = null;
		macAddress = macAddress.replace(":", "");
		// Colons are removed and the hex text is parsed as a long, so a 12-digit MAC fits, while
		// non-hex input throws NumberFormatException. The Pair's second value picks the record and
		// its first picks the device inside it.
		long q = Long.parseLong(macAddress, 16);
		if (hashIndex.containsKey(q)) {
			TrackingRecord rec = getController((long)((Pair) (hashIndex.get(q))).second);
			for (StatusRecord item : (List<StatusRecord>) rec.getItems()) {

				if (item.getRecordId() == (long) ((Pair) hashIndex.get(q)).first) {
					return item;
				}
			}
		}
		return device;
	}

	public void addTagBoxes(List items) {
		tagBoxes.addAll(items);
	}

	/**
	 * Loads the beacon box pack and indexes the devices of each box.
	 */
	@Override
	public void prepare() {
		JsonHelper.loadBeaconBoxPack(this);

		// A second prepare appends the same records to activeTags and reportedIds again, while the
		// three map indexes are simply overwritten.
		for (TrackingRecord item : (List<TrackingRecord>) tagBoxes) {
			if (item.isTagged()) {
				activeTags.add(item);
			}
			if (item.hasActiveIds()) {
				JsonHelper.applyBeaconBoxState(item);

				for (StatusRecord status : (List<StatusRecord>) item.getItems()) {
					long q = Long.parseLong(
							status.getMacAddress().replace(":", ""), 16);
					// All three indexes point at the owning record id: by MAC number, by device id
					// and by MAC text without colons (as QCCaptureView reads a label), the last two
					// giving the device id too. A later device with the same key overwrites the
					// earlier entry.
					hashIndex.put(q, new Pair(status.getRecordId(), item.getRecordId()));
					idIndex.put(status.getRecordId(), item.getRecordId());
					nameIndex.put(status.getMacAddress().replace(":", ""), new Pair(status.getRecordId(), item.getRecordId()));
				}
			}
			if (item.getTechnology() != null) {
				// The record id is narrowed to int here, so getAllControllers returns Integer
				// values rather than the long ids used elsewhere.
				reportedIds.add((int) item.getRecordId());
			}
		}
	}

	@Override
	public List filterKnown(List deviceIds) {
		List results = new ArrayList();
		for (Object obj : deviceIds) {
			long id = (long) obj;
			if (getController(id) != null) {
				results.add(getController(id));
			}
		}
		return results;
	}

	@Override
    public List getAllControllers() {
		return reportedIds;
	}

	@Override
	public List getDeviceList() {
		return pendingTags;
	}

	@Override
	public TrackingRecord getController(long identity) {
		for (TrackingRecord item : (List<TrackingRecord>) tagBoxes) {
			if (item.getRecordId() == identity) {
				return item;
			}
		}
		return null;
	}
}
