/*
 * Immutable record of one running process: its name, pid, importance and whether it is the app's
 * default process. Equality and hashing cover all four fields, so two instances describing the
 * same process state are interchangeable as set members or map keys.
 */
package app.session;

import kotlin.jvm.internal.Intrinsics;

/**
 * ProcessDetails
 *
 * @param [processName] String
 * @param [pid] Int
 * @param [importance] Int
 * @param [isDefaultProcess] Boolean
 *
 */
public final class ProcessDetails {
    private final String processName;
    private final int pid;
    private final int importance;
    private final boolean isDefaultProcess;

    public ProcessDetails(String processName, int pid, int importance, boolean isDefaultProcess) {
        // A null name is rejected here, which lets hashCode call processName.hashCode without a
        // null check.
        Intrinsics.checkNotNullParameter(processName, "processName");
        this.processName = processName;
        this.pid = pid;
        this.importance = importance;
        this.isDefaultProcess = isDefaultProcess;
    }
    public final int getImportance() {
        return importance;
    }

    public final int getPid() {
        return pid;
    }

    public final String getProcessName() {
        return processName;
    }

    public final boolean isDefaultProcess() {
        return isDefaultProcess;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProcessDetails)) {
            return false;
        }

        ProcessDetails other = (ProcessDetails) obj;
        if (!(Intrinsics.areEqual(processName, other.processName)))
            return false;
        if (pid != other.pid)
            return false;
        if (importance != other.importance)
            return false;

        return isDefaultProcess == other.isDefaultProcess;
    }

    public int hashCode() {
        // Folds the fields in the order equals compares them, multiplying by 31 with int overflow
        // wrapping; for example name hash 1, pid 2, importance 3 and true give
        // ((1*31+2)*31+3)*31+1 = 31807.
        int result = processName.hashCode();
        result = result * 31 + pid;
        result = result * 31 + importance;
        result = result * 31 + (isDefaultProcess ? 1 : 0);

        return result;
    }

    public String toString() {
        return "ProcessDetails(processName=" + processName + ", pid=" + pid + ", importance=" + importance + ", isDefaultProcess=" + isDefaultProcess + ")";
    }
}
