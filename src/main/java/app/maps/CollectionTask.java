/*
 * Keeps a Survey's item map, which prepare fills through JsonHelper.loadShippedBluespots; the
 * SyncItem base gets the survey's index.
 */
package app.maps;

import app.json.JsonHelper;

import java.util.Collection;
import java.util.HashMap;

public class CollectionTask extends SyncItem {

	private Survey parent;
	public static class ItemMap extends HashMap {
	}

	private ItemMap items = new ItemMap();

	public CollectionTask(Survey owner, long remote) {
		super(owner.getIndex(), remote);
		parent = owner;
	}

	@Override
	public void prepare() {
		JsonHelper.loadShippedBluespots(this);
	}

	public Survey getParent() {
		return parent;
	}

	/**
	 * A live view of the current map; views taken before setItems still show the old map.
	 */
	public Collection getKeys() {
		return items.keySet();
	}

	public ItemMap getItems() {
		return items;
	}

	public void setItems(ItemMap items) {
		this.items = items;
	}
}
