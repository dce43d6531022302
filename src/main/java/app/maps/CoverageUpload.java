/*
 * Tracks one measurement type's coverage log files for a route network: a downloaded coverage file
 * at the local path, and a delta file of entries still to send. An entry counts as unsent when it
 * has no date, or when its date, read as a yyyyMMddHHmmss number, is below the last-upload mark
 * stored per name and site. setPending records the entries and rewrites the delta with the ones to
 * keep. markUploaded stores a new mark and stamps entries that lack an end time, and notifyResult
 * stores the modified time on success and clears the dates of ended entries. needsUpdate skips the
 * download only when the local copy is current, the delta is empty and the count matches the
 * expected one.
 */
package app.maps;

import com.telmeno.helpers.DateUtils;
import com.telmeno.helpers.Log;

import app.meltera.ContextHolder;
import app.meltera.SettingsHolder;
import app.meltera.SiteHolder;

import app.beacon.SdkConfig;

import app.beacon.LogFile;

import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.SettingsStore;
import app.json.StoragePaths;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class CoverageUpload extends SyncItem {
	private app.beacon.RouteNetwork pack;
	private final String tag = getClass().getSimpleName();
	private Survey owner;
	private String userKey;
	private ArrayList pending= new ArrayList<>();
	private int expectedCount;
	private boolean ready= true;

	public CoverageUpload(Survey owner, app.beacon.RouteNetwork pack,
						  long lastSync, int expected, String userKey) {
		super(owner.getIndex(), lastSync);
		this.owner = owner;
		this.expectedCount= expected;
		this.userKey= userKey;
		this.pack= pack;
	}
	/**
	 * The digits follow the order year, month, day, hour, minute, second, so the numbers compare
	 * in the same order as the times. Any failure is logged and gives 0.
	 */
	public static Long toTimestamp(Date d) {
		try {
			return Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(d));
		} catch (Exception e) {
			Log.alwaysWarn("Coverage", e.getMessage());
			return 0L;
		}
	}
	/**
	 * Compares base names ignoring case and stops at the first match; an empty list gives false.
	 */
	public static boolean containsName(LogFile one, ArrayList items) {
		boolean result=false;
		final Iterator iterator = items.iterator();
		while (!result && iterator.hasNext()) {
			LogFile another= (LogFile) iterator.next();
			result= another.getBaseName().equalsIgnoreCase(one.getBaseName());
		}
		return result;
	}


	/**
	 * Clearing the date of each ended entry makes needsUpload true for it. An unreadable delta
	 * returns early, and a write error is only printed.
	 */
	private void clearLocalFlags() {
		ArrayList result= readDeltaList();
		if (result == null) {
			return;
		}
		for (Object obj: result) {
			LogFile cc= ((LogFile)obj);
			if (cc.endTime !=null) {
				cc.setDate(null);
			}
		}
		try {
			writeList(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeList(ArrayList items) throws IOException {
		String buffer= JsonHelper.coveragesToJsonString(items);
		FileUtils.writeFile(buffer, StoragePaths.coverageDeltaPath(this));
	}

	/**
	 * Returns -1 when no coverage file exists. Otherwise it returns the file's entry count plus
	 * each delta entry that still needs upload; for example, 4 downloaded entries and 2 unsent
	 * ones give 6. A read error gives 0.
	 */
	public int countPending() {
		ArrayList items= null;
		try {
			if (!FileUtils.fileExists(getLocalPath())) {
				return -1;
			}
			items = JsonHelper.parseCoverageZones(
					FileUtils.readFile(getLocalPath()), getPack().getId());
			if (FileUtils.fileExists(StoragePaths.coverageDeltaPath(this))) {
				ArrayList unsent= JsonHelper.parseCoverageZones(FileUtils.readFile(StoragePaths
						.coverageDeltaPath(this)), getPack().getId());
				for (Object one: unsent) {
					if (needsUpload((LogFile) one)) {
						items.add(one);
					}
				}
			}
			return items.size();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public ArrayList getEligible() {
		ArrayList result= new ArrayList();
		// Keeps only the pending entries whose shouldLog accepts the current site's config.
		SdkConfig building= SiteHolder.getInstance().getCurrentSite();
		for (Object item: pending) {
			if (((LogFile)item).shouldLog(building)) {
				result.add(item);
			}
		}
		return result;
	}

	public ArrayList getPending() {
		return pending;
	}

	/** The layer's log files, as loaded from the coverage file and the unsent deltas. */
	public void setLogFiles(ArrayList logFiles) {
		this.pending = logFiles;
	}

	/**
	 * The entries of the delta file not sent yet: needsUpload is false for them.
	 */
	public ArrayList markAsPending(ArrayList items) {
		ArrayList result= new ArrayList();
		for (Object one: items) {
			if (!needsUpload((LogFile) one)) {
				result.add(one);
			}
		}
		return result;
	}

	/** True while the delta file holds an entry not sent yet. */
	public boolean isPending() {
		ArrayList unsent= readDeltaList();
		return unsent != null && !markAsPending(unsent).isEmpty();
	}

	/** The layer is named by its measurement type. */
	public String getName() {
		return getUserKey();
	}

	public String getUserKey() {
		return userKey;
	}

	public boolean needsUpload(LogFile logFile) {
		return logFile.getDate()==null
				|| toTimestamp(logFile.getDate()) < getLastUpload();
	}

	public Long getLastUpload() {
		// The key joins the name with the current site id, so each measurement type and site keep
		// their own mark.
		String filePostfix= "lastSucceededUpload_"+getName()+"_"
				+ ContextHolder.getInstance().getMapConfig().getSiteId();
		return SettingsStore.getInstance().getLong(filePostfix);
	}

	/**
	 * Keeps an entry when it no longer needs upload, or when it is absent from the downloaded file
	 * and has both an end time and a date; && binds before ||. The kept entries become the new
	 * delta, and an empty result deletes the delta file. A read or write error returns null.
	 */
	public ArrayList upload(ArrayList items) {
		ArrayList result= null;
		try {
			result = new ArrayList();
			ArrayList eligible = JsonHelper.parseCoverageZones(
					FileUtils.readFile(getLocalPath()), getPack().getId());
			for (Object entry : items) {
				LogFile logFile = (LogFile) entry;
				if (!needsUpload(logFile) ||
						!containsName(logFile, eligible) &&
						logFile.endTime !=null && logFile.getDate()!=null) {
					result.add(logFile);
				}
			}
			if (result.size()>0) {
				writeList(result);
			} else {
				FileUtils.deleteRecursive(app.json.StoragePaths.coverageDeltaPath(this));
			}
		} catch (IOException e) {
			e.printStackTrace();
			result= null;
		}
		return result;
	}

	public void setExpectedCount(int expectedCount) {
		this.expectedCount = expectedCount;
	}

	/**
	 * Stores id as the new upload mark, stamps id as the end time on each delta entry that has
	 * none, and rewrites the delta.
	 */
	public void markUploaded(long id) {
		SettingsStore.getInstance().putLong("lastSucceededUpload_"+getName()+"_"
				+ ContextHolder.getInstance().getMapConfig().getSiteId(), id);
		ArrayList result= readDeltaList();
		if (result == null) {
			return;
		}
		for (Object obj: result) {
			LogFile cc= ((LogFile)obj);
			if (cc.endTime ==null) {
				cc.setEndTime(id);
			}
		}
		try {
			writeList(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setPending(ArrayList pending) {
		this.pending = pending;
		// The delta is rewritten from these entries, and the list upload returns is not kept.
		upload(pending);
	}

	/** The recorder hands its log entries on under this name. */
	public void setEntries(ArrayList entries) {
		setPending(entries);
	}
	@Override
	public boolean isSuccess(String result) {
		return super.isSuccess(result);
	}

	@Override
	public void notifyResult(String result) {
		// The time string is read before the base call. It reaches storeModifiedTime only on
		// success, and Long.parseLong throws if it holds any non-digit; clearLocalFlags runs
		// whatever the result.
		final String now = DateUtils.getDateString("UTC");
		super.notifyResult(result);
		if (isSuccess(result)) {
			storeModifiedTime(Long.parseLong(now));
		}
		clearLocalFlags();
	}

	@Override
	protected String downloadToLocal() {
		return super.downloadToLocal();
	}

	@Override
	public void prepare() {
		JsonHelper.loadCoverageFile(this);
	}

	/**
	 * Returns false only when the copy exists, the stored time is not behind, the delta is empty,
	 * and countPending equals expectedCount or expectedCount is -1. For example, with expected 6,
	 * a count of 6 skips the download while a count of 5 keeps it due.
	 */
	@Override
	public boolean needsUpdate() {
		boolean result= true;

// Local copy up to date and nothing unsent: compare with the expected count
		if (existsLocally() && getStoredModified() >= getLastModified()) {
            ArrayList unsent= readDeltaList();
            if (unsent != null && unsent.size()<=0) {
				int pending= countPending();
				if (pending==expectedCount) {
					result= false;
				} else if (expectedCount==-1) {
					result=false;
				}
			}
		}

		return result;
	}



	@Override
	protected String getStorageKey() {
		// The userKey in the key gives each measurement type under the same index its own modified
		// time.
		return "User_"+ SettingsHolder.getInstance().getServerConfig().getUserId()
				+"_"+getClass()+"_"+index+"_"+userKey+"_locallyModifiedAt";
	}

	public void clearPending() {
		pending.clear();
	}

	public app.beacon.RouteNetwork getPack() {
		return pack;
	}

	public Survey getOwner() {
		return owner;
	}

	/**
	 * Returns an empty list when no delta exists and null on a read error. On null,
	 * clearLocalFlags and markUploaded do nothing, isPending gives false, and needsUpdate stays
	 * true.
	 */
	public ArrayList readDeltaList() {
		try {
			ArrayList result = new ArrayList();
			if (FileUtils.fileExists(StoragePaths.coverageDeltaPath(this))) {
				result.addAll(JsonHelper.parseCoverageZones(FileUtils.readFile(StoragePaths
						.coverageDeltaPath(this)), getPack().getId()));
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
