/*
 * Chains two tasks into one: compute runs whichever of first and second is present and reduces the
 * outcome to "success" or "failed", which isSuccess then reads.
 */
package app.maps;

import java.util.Objects;

public abstract class SequenceTask extends BaseTask {

	private final String name = "Refreshable";
	protected boolean requireSecond;
	protected BaseTask first;
	protected BaseTask second;

	public SequenceTask(BaseTask s1, BaseTask s2) {
		first = s1;
		second = s2;
		requireSecond = true;
	}

	@Override
	public boolean isSuccess(String response) {
		return (Objects.equals(response, "success"));
	}

	@Override
	public boolean isReady() {
		if(second != null && second.isReady()) {
			return true;
		} else if(first != null && first.isReady()) {
			return true;
		}
		return false;
	}

	@Override
	public String compute() {
		// At least one of first and second must be non-null. With both set, second must be a
		// SyncItem for the cast below. For example, with requireSecond true and both tasks
		// succeeding, second computes twice and its listener receives "success" twice, while
		// first's listener is never notified.
		if(first == null && second != null) {
			if(second.isSuccess(second.compute())) {
				second.notifyResult("success");
				return "success";
			} else {
				return "failed";
			}
		} else if(first != null && second == null) {
			if(first.isSuccess(first.compute())) {
				return "success";
			} else {
				return "failed";
			}
		} else if(second.isSuccess(second.compute())) {
			// the second task runs before the first and, when required, once more after it

			second.notifyResult("success");

			SyncItem task = (SyncItem) second;
			task.prepare();

			if(!first.isSuccess(first.compute())) {
				return "failed";
			}
			if(!requireSecond) {
				return "success";
			}

			if(second.isSuccess(second.compute())) {
				second.notifyResult("success");
				return "success";
			} else {
				return "failed";
			}
		} else {
			return "failed";
		}
	}

	public boolean shouldUpload() {
		return isReady();
	}

	public SequenceTask(BaseTask s1, BaseTask s2, boolean required) {
		first = s1;
		second = s2;
		requireSecond = required;
	}
}
