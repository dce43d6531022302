/*
 * Lists the running processes that share the calling app's uid as ProcessDetails and picks out the
 * current one by pid. getCurrentProcessDetails builds on getSameUidProcesses and, when the current
 * pid is absent from that list, falls back to a record built from getProcessName, which asks the
 * platform for the name through the newest API the device supports.
 */
package app.session;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 *
 * ProcessDetailsProvider
 *
 * Helper for accessing [ActivityManager.getRunningAppProcesses].
 *
 * Filter out the processes with different [uid] to only include processes in the same app.
 *
 */
public final class ProcessDetailsProvider {
    public static final ProcessDetailsProvider INSTANCE = new ProcessDetailsProvider();

    private ProcessDetailsProvider() {
    }

    /**
     *
     * Creates  [ProcessDetails]
     *
     * @return [ProcessDetails] object
     */
    private final ProcessDetails createProcessDetails(String processName, int pid, int importance, boolean isDefaultProcess) {
        return new ProcessDetails(processName, pid, importance, isDefaultProcess);
    }

    /**
     *
     * Returns the processes running with the same uid.
     *
     * @param context to check uid
     * @return [List] of [ProcessDetails]
     */
    public final List getSameUidProcesses(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int uid = context.getApplicationInfo().uid;
        // The application's declared process name, which marks the default process in the list
        // built below.
        String packageName = context.getApplicationInfo().processName;
        Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager activityManager = systemService instanceof ActivityManager
                ? (ActivityManager) systemService
                : null;
        // A missing ActivityManager and a null process list both become an empty list, so the
        // method then returns an empty list rather than failing; null entries are dropped as well.
        List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager != null
                ? activityManager.getRunningAppProcesses()
                : null;

        Iterable appInfoList = (Iterable) CollectionsKt.filterNotNull((Iterable) (runningApps == null ? CollectionsKt.emptyList() :
                runningApps));

        // keep only the processes of this app's uid
        ArrayList sameUidApps = new ArrayList<>();
        for (Object element : appInfoList) {
            if (((ActivityManager.RunningAppProcessInfo) element).uid == uid) {
                sameUidApps.add(element);
            }
        }

        // Capacity matches the filtered count, since collectionSizeOrDefault returns the size of a
        // collection and falls back to 10 only for other iterables.
        ArrayList processDetailsList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sameUidApps, 10));
        for (Object element : sameUidApps) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) element;
            String processName = info.processName;
            // Throws if the platform reports a process without a name, as ProcessDetails requires
            // a non-null name.
            Intrinsics.checkNotNullExpressionValue(processName, "runningAppProcessInfo.processName");
            processDetailsList.add(new ProcessDetails(
                    processName, info.pid,
                    info.importance,
                    Intrinsics.areEqual(info.processName, packageName)
            ));
        }

        return processDetailsList;
    }

    /**
     *
     * Returns the [ProcessDetails] for only the current process.
     *
     * @param context to check uid
     * @return [ProcessDetails] - current ProcessDetails
     */
    public final ProcessDetails getCurrentProcessDetails(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int currentProcessId = android.os.Process.myPid();

        Iterator iterator = getSameUidProcesses(context).iterator();
        ProcessDetails processDetails;
        // Walks the list until an entry's pid equals the current pid; if the list runs out first,
        // processDetails is set to null and the loop breaks.
        do {
            if (!iterator.hasNext()) {
                processDetails = null;
                break;
            }
            processDetails = (ProcessDetails) iterator.next();
        } while (processDetails.getPid() != currentProcessId);

        // Fallback for when the current process was not in the list: importance 0 and
        // isDefaultProcess false.
        return processDetails == null ? createProcessDetails(getProcessName(), currentProcessId, 0, false) : processDetails;
    }

    /**
     *
     * Gets Process Name
     *
     * @return String - The current process name
     */
    public final String getProcessName() {
        // API 33 and later return the name straight from Process.myProcessName.
        if (Build.VERSION.SDK_INT >= 33) {
            String processName = android.os.Process.myProcessName();
            Intrinsics.checkNotNullExpressionValue(processName, "myProcessName()");
            return processName;
        }
        else {
            if (Build.VERSION.SDK_INT >= 28) {
                // On API 28 to 32 Application.getProcessName may return null, in which case the
                // Play services helper is tried next.
                String proces = Application.getProcessName();
                if (proces != null)
                    return proces;
            }
            String app = com.google.android.gms.common.util.ProcessUtils.getMyProcessName();
            // An empty string stands for an unknown name, so callers never receive null.
            return (app != null) ? app : "";
        }
    }
}
