/*
 * Holds one file's attributes for a Survey. The constructor records the context, the owner and the
 * directory, then checkFile applies stored attributes through JsonHelper when the survey's
 * unshipped beacons file exists. The setters fill the remaining fields one by one.
 */
package app.maps;

import android.content.Context;

import app.json.JsonHelper;
import app.json.StoragePaths;

import java.io.File;

public class FileCheckTask extends SyncItem {

	private Context context;
	private Survey parent;
	private String directory;
 	private String path;
	private String checksum;
	private int status;
	private int version;
	private String message = "";
	private int pageCount;
	private Long parentId;
	private String name;


	public FileCheckTask(final Survey owner, final String path, final Context context) {
		// The path argument is stored as directory; path stays null until setMac.
		super(owner.getProject().getBasePath(), -1);
		this.context = context;
		// parent must be assigned before checkFile runs, because checkFile reads it through
		// getParent.
		parent = owner;
		directory = path;
		checkFile("create");
	}

    public String getDirectory() {
        return directory;
    }

    public String getPath() {
        return path;
    }

	public void setBabId(Long parentId) {
		this.parentId = parentId;
	}

	public void setName(String name2) {
		this.name = name2;
	}

	/**
	 * setId through setBabIdHex each store their argument in the field named by their parameter:
	 * version, status, message, pageCount, path and checksum.
	 */
	public void setId(int version) {
		this.version = version;
	}

	public void setDaysNotSeen(int status) {
		this.status = status;
	}

	public void setUuid(String message) {
		this.message = message;
	}

	public void setBatteryPercent(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setMac(String path) {
		this.path = path;
	}

	public void setBabIdHex(String checksum) {
		this.checksum = checksum;
	}

	public void checkFile(final String source) {

		// The source argument is not read; only whether the file exists decides.
		if (new File(StoragePaths.unshippedBeaconsPath(getParent())).exists()) {
			JsonHelper.applyTrackableAttributes(this);
		}
	}

	public Long getParentId() {
		return parentId;
	}

	public String getName3() {
		return name;
	}

	public Context getContext() {
		return context;
	}

	public Survey getParent() {
		return parent;
	}
}
