package app.auth;

import com.telmeno.models.NaoApplication;
import com.telmeno.naosdk.api.INAOServiceManager;

import app.json.JsonHelper;
import app.json.SettingsStore;
import app.json.StoragePaths;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The chosen application and its environment (BETA uses the application's beta register key,
 * PRODUCTION its production key) for the open site.
 */
public class AppSession {

    public enum Environment2 { BETA, PRODUCTION }

    private static final AppSession instance = new AppSession();

    private Environment2 environment = Environment2.PRODUCTION;

    public static AppSession getInstance() {
        return instance;
    }

    /**
     * The generation id of the newest positioning database the current environment downloaded,
     * which each log records as its pdb_generation_id; -1 when none is known.
     */
    public static int getSessionId() {
        int generationId = -1;
        Environment2 env = instance.getCurrentEnvironment();
        if (instance.isDownloaded(env)) {
            StatusSummary summary = JsonHelper.tryParseStatusSummary(
                    INAOServiceManager.getAppJsonStringFromRootPath(StoragePaths.baseDirPrefix(), instance.getFolderName(env)));
            if (summary != null) {
                for (PdbInfo pdb : (List<PdbInfo>) summary.getPdbList()) {
                    generationId = Math.max(generationId, pdb.getGenerationId());
                }
            }
        }
        return generationId;
    }

    public static AppSession getRemoteSession() {
        return instance;
    }

    public void setEnvironment(Environment2 environment) {
        this.environment = environment;
    }

    public Environment2 getEnvironment() {
        return environment;
    }

    public Environment2 getEnvironmentType() {
        return environment;
    }

    public Environment2 getCurrentEnvironment() {
        return environment;
    }

    public String getKey() {
        return getKey(environment);
    }

    public String getApiKey() {
        return getKey();
    }

    /** The name the environment's files (the BLE UUID filter) are stored under. */
    public String getName() {
        return getKey();
    }

    public String getToken() {
        return getKey();
    }

    private String getKey(Environment2 env) {
        NaoApplication app = NaoApplication.current;
        if (app == null) {
            return "";
        }
        String key = env == Environment2.BETA ? app.getBetaRegisterKey() : app.getProductionKey();
        return key == null ? "" : key;
    }

    /**
     * The environment's API key, which names the SDK folder that holds its downloaded data (the service adds the
     * client prefix when it synchronizes).
     */
    public String getFolderName(Environment2 env) {
        return getKey(env);
    }

    public String getEnvironmentPath(Environment2 env) {
        return getFolderName(env);
    }

    public String getDirFor(Environment2 env) {
        return getFolderName(env);
    }

    public boolean isDownloaded(Environment2 env) {
        try {
            return NaoApplication.current != null && (env == Environment2.BETA
                    ? NaoApplication.current.isBetaKeyAvailableLocally()
                    : NaoApplication.current.isProductionKeyAvailableLocally());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isAvailable(Environment2 env) {
        return isDownloaded(env);
    }

    public String getAccountName() {
        return SettingsStore.getInstance().getUserLogin();
    }

    public boolean isTestMode() {
        return environment == Environment2.BETA;
    }

    public boolean isDemo() {
        return AppEnvironment.DEMO.equals(AppEnvironment.getInstance().getMode());
    }

    /**
     * A site opened through a scanned delegate configuration offers fewer settings.
     */
    public boolean isRestricted() {
        return AppConfigHolder.current != null;
    }

    /**
     * The application and key information shown by the key info page.
     */
    public String getConfig() {
        NaoApplication app = NaoApplication.current;
        return "<h3>" + (app == null ? "" : app.getName()) + "</h3>"
                + "<p>Environment: " + environment + "</p>"
                + "<p>API key: " + getKey() + "</p>";
    }

    /**
     * A positioning database the server reports, with its generation date.
     */
    public static class PdbInfo {
        private final int id;
        private final String date;
        private final int generationId;

        public PdbInfo(int id, String date, int generationId) {
            this.id = id;
            this.date = date;
            this.generationId = generationId;
        }

        public int getId() {
            return id;
        }

        public int getGenerationId() {
            return generationId;
        }

        /**
         * The date in seconds since the epoch; the date is either a number or an ISO date, 0 when
         * it is neither.
         */
        public long getModifiedTime() {
            try {
                return Long.parseLong(date);
            } catch (NumberFormatException e) {
                try {
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(date).getTime() / 1000;
                } catch (Exception ex) {
                    return 0;
                }
            }
        }
    }

    /**
     * The status of an application's data on the server.
     */
    public static class StatusSummary {
        private final int alertsCount;
        private final List pdbs;

        public StatusSummary(long date, int sitesCount, int alertsCount, int regionsCount, int regionsWithBeaconsCount, int beaconsCount, boolean beaconMonitoring, boolean analyticsAuto, List pdbs) {
            this.alertsCount = alertsCount;
            this.pdbs = pdbs;
        }

        public List getPdbList() {
            return pdbs;
        }

        public int getSuccessCount() {
            return pdbs.size();
        }

        public int getErrorCount() {
            return alertsCount;
        }
    }
}
