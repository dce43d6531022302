/*
 * Keeps the list of LocationFix2 items for an SdkConfig, loaded in prepare through
 * JsonHelper.loadTrackables, and finds items by bssid, mac, label or building number with linear
 * scans that return the first match or null. setItems replaces the list and rebuilds the serials
 * (labels) and numbers (buildings) sets; mergeItems updates or appends without touching those
 * sets. setItems must run before any lookup, since items starts null.
 */
package app.maps;

import app.beacon.LocationFix2;
import app.beacon.SdkConfig;
import app.json.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ItemRegistry extends SyncItem {

	private List items;
	private List ids;
	private final HashSet serials;
	private final HashSet numbers;
	private final SdkConfig parent;

	public ItemRegistry(SdkConfig owner, long remote) {
		super(owner.getBasePath(), remote);
		serials = new HashSet();
		numbers = new HashSet();
		parent = owner;
	}

	/**
	 * Colons in q are stripped before hex parsing, and non-hex text throws NumberFormatException.
	 * The parsed value is boxed as a Long, so ids must hold Long values to match, and setIds must
	 * have run, since ids starts null.
	 */
	public LocationFix2 findByCode(String q) {
		// if the bssid is among the known ids, find it in the items collection
		if (ids.contains((Long.parseLong(q.replace(":", ""), 16)))) {
			for (LocationFix2 item : (List<LocationFix2>) items) {
				if (item.getBssid().equals(q.replace(":", ""))) {
					return item;
				}
			}
		}
		return null;
	}

	public LocationFix2 findByName(String q) {
		for (LocationFix2 item : (List<LocationFix2>) items) {
			if (item.getMac().equals(q)) {
				return item;
			}
		}
		return null;
	}

	public LocationFix2 findBySerial(String q) {
		for (LocationFix2 item : (List<LocationFix2>) items) {
			if (item.getLabel().equals(q)) {
				return item;
			}
		}
		return null;
	}

	public List getItems() {
		return items;
	}

	public List getEntries() {
		return getItems();
	}

	/** The tracking ids are the labels. */
	public HashSet getTrackingIds() {
		return getSerials();
	}

	public HashSet getSerials() {
		return serials;
	}

	public void setItems(ArrayList details) {
		items = Collections.synchronizedList(details);
		numbers.clear();
		serials.clear();
		for (LocationFix2 item : (ArrayList<LocationFix2>) details) {
			numbers.add(item.getBuilding());
			serials.add(item.getLabel());
		}
	}

	public void setIds(List joined) {
		ids = joined;
	}

	/**
	 * Matching is by label: when an incoming item's label already exists, copyFrom overwrites the
	 * found item in place; otherwise the item is appended to the synchronized list.
	 */
	public void mergeItems(List newItems) {
		for (LocationFix2 item : (List<LocationFix2>) newItems) {
			LocationFix2 found = findBySerial(item.getLabel());
			if (found != null) {
				found.copyFrom(item);
			} else {
				getItems().add(item);
			}
		}
	}

	/**
	 * Loads available trackables.
	 */
	@Override
	public void prepare() {
		JsonHelper.loadTrackables(this);
	}

	public HashSet getNumbers() {
		return numbers;
	}

	public ArrayList getNames() {
		ArrayList names = new ArrayList();
		for (LocationFix2 item : (List<LocationFix2>) items) {
			names.add(item.getMac());
		}
		return names;
	}

	public SdkConfig getParent() {
		return parent;
	}

	public LocationFix2 findById(int q) {
		return findByNumber(q);
	}

	public LocationFix2 findByNumber(int q) {
		for (LocationFix2 item : (List<LocationFix2>) items) {
			if (item.getBuilding() == q) {
				return item;
			}
		}
		return null;
	}
}
