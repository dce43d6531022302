package utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telmeno.naosdk.managers.NaoServiceManager;

/**
 * Guards of the SDK's calls into the core.
 */
public class ManifestChecker {
    private static final long CONTEXT_WAIT_MS = 5000;

    /**
     * True once the NAO service is bound and has built its NaoContext. Binding is asynchronous,
     * so this waits for it (polling every 50 ms, at most 5 s); callers run it off the main thread,
     * right after starting the service.
     */
    public static boolean canInstantiateNaoContext() {
        final long start = System.currentTimeMillis();
        while (true) {
            NaoServiceManager service = NaoServiceManager.getService();
            if (service != null && service.getNaoContext() != null) {
                return true;
            }
            if (System.currentTimeMillis() - start > CONTEXT_WAIT_MS) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Whether the app's manifest declares the service class of the given name.
     */
    public static boolean isServiceDeclared(Context context, String serviceClassName) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClassName), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
