package app.maps;

/**
 * A sync item whose steps its subclasses and callers name otherwise: the name, the result
 * callback, the download, the local file, its presence, the update test and the load after a
 * download. Each one is the SyncItem step of the same work.
 */
public abstract class SessionReset extends SyncItem {

	public SessionReset(int id, long lastModified) {
		super(id, lastModified);
	}

	public String getName() {
		return super.getText2();
	}

	@Override
	public String getText2() {
		return getName();
	}

	public void onFinished(String result) {
		super.notifyResult(result);
	}

	@Override
	public void notifyResult(String result) {
		onFinished(result);
	}

	public String execute() {
		return super.compute();
	}

	@Override
	public String compute() {
		return execute();
	}

	public String getFilePath() {
		return super.getLocalPath();
	}

	@Override
	public String getLocalPath() {
		return getFilePath();
	}

	public boolean isFilePresent() {
		return super.existsLocally();
	}

	@Override
	public boolean existsLocally() {
		return isFilePresent();
	}

	public boolean shouldRefresh() {
		return super.needsUpdate();
	}

	@Override
	public boolean needsUpdate() {
		return shouldRefresh();
	}

	public void load() {
		super.prepare();
	}

	@Override
	public void prepare() {
		load();
	}
}
