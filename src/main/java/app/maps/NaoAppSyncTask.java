package app.maps;

import android.widget.Toast;

import app.auth.AppSession;
import app.meltera.SettingsHolder;
import app.json.JsonHelper;
import app.json.SettingsStore;
import app.json.StoragePaths;
import app.json.ToastHelper;

import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Task that synchronizes a NAO app and waits for the result.
 * When finished, it notifies about PDBs modified since the last recorded time.
 */
public class NaoAppSyncTask extends SessionReset implements NAOSyncListener {

	/**
	 * Created lazily in execute. onFinished calls naoService.getContext, so execute must run
	 * before onFinished.
	 */
	private NaoServiceController naoService;
	private String syncResult = "";
	private CountDownLatch syncLatch;
	private AppSession.Environment2 target;
	private final SyncConfig config;

	private String keyPrefix = "ApiKey";
	private String pathOverride = "";

	/**
	 * Direct-key mode: config and target stay null, getAppPath uses apiKey, and onFinished skips
	 * the PDB check.
	 */
	public NaoAppSyncTask(final String apiKey) {
		super(-1, -1L);
		this.config = null;
		pathOverride = apiKey;
	}

	public NaoAppSyncTask(SyncConfig apiProvider, final AppSession.Environment2 target, long interval) {
		super(apiProvider.getId(), interval);
		this.config = apiProvider;
		this.target = target;
	}


	/**
	 * An empty pathOverride means the folder comes from the target environment.
	 */
	private String getAppPath() {

		return pathOverride.isEmpty() ? AppSession.getInstance().getFolderName(target) : pathOverride;
	}

	@Override
	public String getName() {
		return keyPrefix + " [" + String.valueOf(target) + "]";
	}

	@Override
	public void onFinished(String message) {
		super.onFinished(message);
		if (pathOverride.isEmpty()) {
			final AppSession.StatusSummary statusSummary = JsonHelper.parseStatusSummary(
				INAOServiceManager.getAppJsonStringFromRootPath(StoragePaths.baseDirPrefix(), AppSession.getInstance().getFolderName(target)));
			if (statusSummary != null && statusSummary.getPdbList().size() != 0) {
				final List newPDBs = new ArrayList<>();

				for (final AppSession.PdbInfo info : (List<AppSession.PdbInfo>) statusSummary.getPdbList()) {
					final String settingsKey = buildLocallyModifiedKey(info.getId());
					// Holds the modification time stored by an earlier run, or -1 if no run has
					// stored one.
					final long locallyModifiedEpoch = SettingsStore.getInstance().getLong2(settingsKey);

					// A PDB is new when nothing was stored or the stored time is older. For
					// example, stored 100 against 150 is new, and stored 150 against 150 is
					// not.
					if (locallyModifiedEpoch == -1 || locallyModifiedEpoch < info.getModifiedTime()) {
						newPDBs.add(info.getId());
					}
					// Stored for every PDB, new or not, so the next sync only reports later
					// changes.
					SettingsStore.getInstance().putLong(settingsKey, info.getModifiedTime());
				}

				// The notice is shown only when the synced environment is the current one.
				if (newPDBs.size() > 0 && AppSession.getInstance().getCurrentEnvironment() == target) {
					final String msg = "New "
						+ (newPDBs.size() > 1 ? " PDBs available" : " PDB available");
					ToastHelper.show(naoService.getContext(), msg, Toast.LENGTH_LONG);
				}
			}
		}
	}

	@Override
	public String execute() {
		try {
			if (naoService == null) {
				naoService = NaoServiceController.getInstance();
			}
			// the latch must exist before the sync callback can fire
			syncLatch = new CountDownLatch(1);
			// The callbacks count the latch down. If neither one fires, await blocks this thread
			// indefinitely.
			naoService.synchronize(getAppPath(), this);

			syncLatch.await();
		} catch (InterruptedException ex) {
			// On interrupt, the exception message is returned as the result.
			syncResult = ex.getMessage();
		}

		return syncResult;
	}

	/**
	 * Gives a key of the form User_<userId>_<name>_<folder>_<pdbIndex>_locallyModifiedAt. The
	 * folder part is left out when the name contains [BETA].
	 */
	public String buildLocallyModifiedKey(final int pdbIndex) {
		return "User_"
			+ SettingsHolder.getInstance().getServerConfig().getUserId()
			+ "_"
			+ getName()
			+ (getName().contains("[BETA]") ? "" : "_" + AppSession.getInstance().getFolderName(target))
			+ "_"
			+ pdbIndex
			+ "_locallyModifiedAt";
	}

	@Override
	public String getFilePath() {
		return StoragePaths.dirForKey(getAppPath()) + File.separator + "app.json";
	}

	/**
	 * Called when synchronization fails.
	 *
	 * @param naoerrorcode ErrorCode representing the error detected
	 * @param message      Description of the error detected
	 */
	@Override
	public void onSynchronizationFailure(final NAOERRORCODE naoerrorcode, final String message) {
		// The result is set before the count down, so the waiting execute returns this message.
		syncResult = message;
		syncLatch.countDown();
	}

	/**
	 * Called when synchronization succeeds.
	 */
	@Override
	public void onSynchronizationSuccess() {
		syncResult = "success";
		syncLatch.countDown();
	}


	@Override
	public boolean isFilePresent() {
		// The app counts as present if either app.json or app.jsonx exists.
		final File jsonFile = new File(StoragePaths.dirForKey(getAppPath()) + File.separator + "app.json");
		final File jsonXFile = new File(StoragePaths.dirForKey(getAppPath()) + File.separator + "app.jsonx");

		return jsonFile.exists() || jsonXFile.exists();
	}

	@Override
	public boolean shouldRefresh() {
		// Always refreshes, whether or not the file is present.
		return true;
	}

}
