/*
 * Prepares a chosen site for use. It picks the positioning technologies, downloads or reads the
 * site's files and its application list, and then selects the application and environment to run
 * with. onAccountSelected or onChoice leads into proceedWithSync, which either reads the cached
 * list or starts a BatchRunner. Both paths end in onBatchComplete, which may call selectApp, and
 * selectApp reports back through siteView. A single shared instance is rebound to each new view by
 * attach.
 */
package app.auth;

import android.content.Context;
import android.text.TextUtils;

import com.telmeno.helpers.Log;
import com.telmeno.models.NaoApplication;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.SiteSelectionView;
import com.telmeno.naosdk.api.external.NAOException;

import app.beacon.SdkConfig;
import app.meltera.ContextHolder;
import app.meltera.SettingsHolder;
import app.meltera.SiteHolder;
import app.json.FileUtils;
import app.json.JsonHelper;
import app.json.LogHelper;
import app.json.StoragePaths;
import app.json.UrlHelper;
import app.maps.BaseTask;
import app.maps.Survey;
import app.maps.SyncItem;

import app.batch.BatchCallback;
import app.batch.BatchRunner;

import api.ApiProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SiteSyncController implements BatchCallback {
  private static SiteSyncController instance = null;
  private SdkConfig appState;
  private SiteSelectionView siteView;
  private BatchRunner syncTask;

  /**
   * Starts as BETA. selectApp may switch it to PRODUCTION offline, and sets it back to BETA after
   * a successful online sync.
   */
  private AppSession.Environment2 environment = AppSession.Environment2.BETA;
  /**
   * The task fetches the application list, loads it, and caches it on disk for offline use. On a
   * good response compute returns "success". Otherwise it returns the raw body or null, and
   * isSuccess, which applies the same check, then marks the task as failed.
   */
  private BaseTask createSyncCallback() {
    return new BaseTask() {
      @Override
      public boolean isSuccess(String result) {
        return result != null && ! result.contains("error") && ! result.contains("<html");
      }
      @Override
      public String getText2() { return "App list"; }
      @Override
      public boolean isReady() { return true; }
      @Override
      public String compute() {
        String naoapplicationResponse = ApiProvider.getInstance().getHttpHelper() .getText( UrlHelper.apiKeysUrl( appState.existsLocally()) );
        if (naoapplicationResponse != null && ! naoapplicationResponse .contains ("error") && ! naoapplicationResponse .contains ("<html")) {
          JsonHelper.loadApplicationsJson (naoapplicationResponse, false);
          try {
            // The cache file name depends on existsLocally. The offline path in proceedWithSync
            // reads the same path back.
            FileUtils .writeFile( naoapplicationResponse, StoragePaths .cookieFilePath( String.valueOf( appState.existsLocally() )) );
          } catch ( IOException e ) {
            LogHelper .logWarning(getClass().getName(), "Can not save naoapplication response as cookies");
          }
          naoapplicationResponse = "success";
        }
        return naoapplicationResponse;
      }
    };
  }
  /**
   * Creates the instance on first use and replaces the view on every call. appState is kept across
   * calls.
   */
  public static SiteSyncController attach(SiteSelectionView view) {
    if (instance == null)
      instance = new SiteSyncController();
    instance.siteView = view;
    return instance;
  }

  /**
   * Stores the site's best route as the current map configuration and refreshes the shared
   * context.
   */
  private void prepareSyncData() {
    Survey mapConfig = appState .getBestRoute();
    ContextHolder.getInstance().setMapConfig(mapConfig);
    ContextHolder .getInstance() .refresh();
  }

  /**
   * The checks run in order and the first failing one shows its error. Later steps read
   * this.appState, so onAccountSelected must have stored the site before this is called.
   */
  public void proceedWithSync ( SdkConfig appState ) {
    if ( !appState .getLocation() ) {
      siteView.showFirstError();
    } else if ( !appState.hasMultipleLevels()) {
      siteView.showNoKeysError();
    } else if ( SettingsHolder.getInstance().getServerConfig().isOfflineMode() && !appState.hasActiveRoute()) {
      siteView .showCommunicationError();
    } else {
      Survey mapConfig = this.appState.getBestRoute();
      ContextHolder .getInstance() .setMapConfig(mapConfig);
      SiteHolder .getInstance() .setCurrentSite(this.appState);
      StoragePaths .createDeploymentDirs(mapConfig);
      NaoServiceController serviceCtrl = NaoServiceController.getInstance();
      serviceCtrl .initialize();
      serviceCtrl .configureRootUrl(this.appState .getUrl());
      // Offline, the application list comes from the file cached by an earlier online sync, and no
      // download runs.
      if ( SettingsHolder.getInstance().getServerConfig().isOfflineMode() ) {
        siteView .showLoading();
        try {
          // If the read fails, the stack trace is printed, progress is hidden and an error is shown.
          String cachedNaoApplication = FileUtils.readFile(StoragePaths .cookieFilePath( String.valueOf( this.appState.existsLocally() )));
          JsonHelper .loadApplicationsJson (cachedNaoApplication, true);
          // Reuses the success path of a finished batch, with result code 0 and no failures.
          onBatchComplete(0, new ArrayList());
        } catch (IOException e) {
          e.printStackTrace();  
          siteView .hideProgress();
          siteView .showDownloadError("Cached application list unavailable");
        }
      } else {
        siteView.showProgress();
        List tasks = mapConfig .collectFiles(true);
        // When no file needs updating, only the app-list fetch runs before onSyncFinished: the
        // runner skips the items that are not ready (not in need of an update).
        int dirtyCount = 0;
        for ( SyncItem t : (List<SyncItem>) tasks ) {
          // Counts only the files that need updating.
          if ( t .needsUpdate() )
            dirtyCount ++;
        }
        // The app-list task goes last, after all file tasks.
        tasks .add ( createSyncCallback() );
        // The dongle configuration is requested only when at least one file is out of date.
        if ( dirtyCount > 0 )
          this.appState .requestDongleConfiguration();
        syncTask = new BatchRunner(this, tasks);
        syncTask .start();
      }
    }
  }

  public Context getContext() { return siteView .getApplicationContext(); }

  /**
   * One enabled technology is set directly and the sync starts. Several show buttons and wait for
   * onChoice. None sets the second flag only.
   */
  public void onAccountSelected(SdkConfig appState) {
    this.appState = appState;
    List techs = appState.getEnabledTechs();
    if (techs .size() == 1) {
      if (appState .isWifiAndBleTech()) { appState.setTechnologies (true, true); }
      else if (! appState .isReady())   { appState.setTechnologies (true, false); }
      else                              { appState.setTechnologies (false, true); }
    } else if (techs .size() > 1) {
      siteView .hideProgress();
      siteView .showActionButtons(appState.isWifiAndBleTech(), appState.isWifiTech(), appState.isReady());
      return;
    } else if (! techs .isEmpty()) {
      return;
    } else {
      appState.setTechnologies (false, true);
    }
    proceedWithSync(appState);
  }

  @Override
  public void onBatchComplete(int resultCode, List failures) {
    siteView .hideProgress();
    if ( resultCode == 0 ) {
      prepareSyncData();
      try {
        // A failed read of the dynamic location file is printed and the app selection still goes
        // ahead.
        if ( appState.getSiteUrl() )
          JsonHelper .applyDynamicLocationJson(appState.getBestRoute(), FileUtils.readFile(appState.getLastModified().getLocalPath()));
      } catch (IOException e) {
        e.printStackTrace();
      }
      // One application is selected directly. Several show a picker unless the current
      // configuration has a label, in which case the application with that key is used. None shows
      // an error.
      if ( NaoApplication.list.size() == 1 ) {
        String firstApplication = NaoApplication.getAppNames()[0];
        selectApp(firstApplication);
      } else if ( NaoApplication.list.size() > 1 ) {
        if (AppConfigHolder.current == null || TextUtils.isEmpty( AppConfigHolder.current.getLabel() )) { // No key found or no key selected
          siteView.showApiKeyPicker(NaoApplication.getAppNames());
        } else {// apikey is specified
          String correctApplication = NaoApplication .findWithKey ( AppConfigHolder.current .getLabel() ) .getName();
          selectApp( correctApplication );
        }
      } else { // no apikey is found in the site
        Log.alwaysError(getClass().getName(), "onSyncFinished >> no apikey found");
        siteView .showDownloadError("No apikey found");
      }
    } else {
      String reason = "";
      for ( BaseTask e : (List<BaseTask>) failures )
        reason += "\n\t-\t" + e.getText2();
      siteView.showDownloadError(reason);
    }
  }

  @Override
  public void onProgress(int percentage) {
    siteView.updateProgress(percentage);
  }

  /**
   * Index 0 enables both technologies, index 2 only the second, and any other index only the
   * first.
   */
  public void onChoice (int menuIndex) {
    switch (menuIndex) { case 0: appState.setTechnologies(true, true); break;
    case 2: appState.setTechnologies(false, true); break;
    default: appState.setTechnologies(true, false); }
    proceedWithSync(appState);
  }

  public AppSession.Environment2 getEnvironment () { return environment; }

  /**
   * The application is changed only when the name is found; otherwise the previous current
   * application stays.
   */
  public void selectApp(String name) {
    final Survey  mapConfig = ContextHolder.getInstance().getMapConfig();
    NaoApplication app = NaoApplication.findByName(name);
    if (app != null)
      NaoApplication.current = app;
    if ( SettingsHolder.getInstance().getServerConfig().isOfflineMode() )
    {
      try {
        // Offline, the environment becomes PRODUCTION when no beta key is stored locally.
        // Otherwise it keeps its present value.
        if (! NaoApplication .current .isBetaKeyAvailableLocally() )
          environment = AppSession.Environment2.PRODUCTION;
      } catch (NAOException e) {
        e.printStackTrace();
      }
      siteView.onSitesReady();
    } else {
      siteView.showProgress();
      // Online, only the map configuration's online map is downloaded, with its own callback
      // instead of this controller.
      List sync = new ArrayList();
      sync .add( mapConfig.getOnlineMap() );
      syncTask = new BatchRunner(new BatchCallback() {
          @Override
          public void onProgress(int percentage) { siteView.updateProgress(percentage); }
          @Override
          public void onBatchComplete(int resultCode, List failures) {
            if (resultCode == 0) {
              environment = AppSession.Environment2.BETA;
              siteView.onSitesReady();
            } else {
              String reason = ""; 
              for (BaseTask e : (List<BaseTask>) failures) 
                reason += "\n\t-\t" + e.getText2();
              siteView.showDownloadError(reason);
            }
            // Progress is hidden after either outcome.
            siteView.hideProgress();
          }
        }, sync);
      syncTask .start();
    }
  }

}
