/*
 * Dialog for replaying recorded log files. It lists the files with the gwl suffix in the replay
 * directory, sorted. The user selects files, and play either starts a replay for each selected
 * file through the host's service controller or stops the replay that is running. onReplayStarted,
 * onReplayUpdate and onReplayStopped toggle the list, the play icon and the core state's replay
 * mode. They also record a status per file, which FileListAdapter reads through getStatus. The
 * fragment, currentReplay and replayStatuses are static, so all of them live as long as the class.
 */
package app.beacon.ui2;

import app.res.BoolRes;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.StringRes;
import app.json.FileUtils;
import app.selection.FileListAdapter;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.auth.MainController;

import com.telmeno.helpers.Log;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.api.IReplayCallback;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class ReplayFragment extends DialogFragment {

    /**
     * Returns the cached fragment. Arguments are ignored after the first call, so only the first
     * callback is ever registered.
     */
    public static ReplayFragment newInstance(MainController argHost, IReplayCallback argCallback){
        if(instance == null){
            instance = new ReplayFragment(argHost, argCallback);
        }
        return instance ;

    }

    private CheckBox selectAllBox;
    private ListView listView;
    private FileListAdapter logAdapter;
    private ImageButton playButton;
    private final ArrayList selectedLogs = new ArrayList();


    /**
     * The file list is read once, when the fragment is constructed. Files added later do not
     * appear.
     */
    private final ArrayList logFiles = listLogFiles();

    private static ReplayFragment instance;

    /**
     * Bare name of the file whose update most recently arrived at 0%.
     */
    private static String currentReplay = "";

    /**
     * Maps a bare file name to 0, 1 or 2. The values are set by resetStatuses and onReplayUpdate.
     */
    private static final HashMap replayStatuses = new HashMap();

    MainController host;

    ReplayFragment(MainController argHost, IReplayCallback argCallback){
        host = argHost;
        // The replay callback is registered as soon as the fragment is built.
        host.getServiceController().setReplayCallback(argCallback);
    }

    private void resetStatuses(){
        for(String logFile : (ArrayList<String>) logFiles){
            // Every listed file goes back to 0 under its bare name before a new run.
            replayStatuses.put(new File(logFile).getName(), 0);
        }
    }


    /**
     * Any exception, including a missing service context, gives an empty list rather than a
     * failure.
     */
    private ArrayList listLogFiles(){
        ArrayList tableOfContent;

        try
        {
            tableOfContent = FileUtils.listFilesWithSuffix(FileUtils.gwlExtension, NAOServicesConfig.getNaoContextOrThrow().naoServiceManager.getRootDir() + "replay/");

            Collections.sort(tableOfContent);
        } catch (Exception e){
            tableOfContent = new ArrayList();
        }
        return tableOfContent;
    }

        public void onReplayStopped(){
        selectAllBox.setEnabled(true);
        updatePlayIcon(true);
        host.getCore().getState().setReplayMode(false);
        // Clearing the name lets the next update at 0% start tracking a new file.
        currentReplay = "";
        listView.setEnabled(true);
        listView.setClickable(true);
        listView.setFocusable(true);
        Log.alwaysError(getClass().getSimpleName(),"[REPLAY] stopReplay ");

        }
    public void toggleSelection(String argLog){
        if(selectedLogs.contains(argLog)) {
            selectedLogs.remove(argLog);
        } else {
            selectedLogs.add(argLog);
        }
        // The box is checked only when the counts match. With 3 files and 3 selected it is
        // checked; with no files and an empty selection, 0 equals 0, so it is also checked.
        selectAllBox.setChecked(selectedLogs.size() == logFiles.size());
    }
    public void onReplayStarted(){
        updatePlayIcon(false);
        host.getCore().getState().setReplayMode(true);
        host.getMainView().hideMap();
        listView.setEnabled(false);
        listView.setClickable(false);
        listView.setFocusable(false);
    }
    public void updatePlayIcon(boolean argIsReady){

        if(argIsReady){
            playButton.setImageResource(DrawableRes.playIcon);
        } else {
            playButton.setImageResource(DrawableRes.stopIcon);
        }

    }

    /**
     * Trace: with currentReplay empty, ("/r/a.gwl", 0) sets a.gwl to 1. ("a.gwl", 50) changes
     * nothing. ("a.gwl", 100) sets it to 2. An update for a different file at a non-zero
     * percentage is ignored.
     */
    public void onReplayUpdate(String argLog, int argPercentage){
        // Statuses are keyed by the bare file name, as resetStatuses and the list read them.
        argLog = new File(argLog).getName();
        if(!Objects.equals(currentReplay, argLog)){
            if(argPercentage == 0){
                currentReplay = argLog;
                replayStatuses.put(currentReplay, 1);
            }
        } else {
            if(argPercentage == 100 ) {
                replayStatuses.put(currentReplay, 2);
            }
        }
        logAdapter.notifyDataSetChanged();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.alwaysWarn(getClass().getSimpleName(),"[REPLAY] onCreateView >> replayRunning: " + host.getServiceController().isReplayRunning());
        // The dialog theme is applied through a cloned inflater, so only this layout uses it.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getContext(), BoolRes.dialogTheme));
        View localView = themedInflater.inflate(ColorRes.replay, container, false);

        listView = (ListView) localView.findViewById(StringRes.replayList);
        logAdapter = new FileListAdapter((MainView)getActivity(), this);
        listView.setAdapter(logAdapter);

        selectAllBox = (CheckBox) localView.findViewById(StringRes.selectAllBox);
        selectAllBox.setChecked(selectedLogs.size() == logFiles.size());
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select-all box replaces the whole selection with every file or with none.
                selectedLogs.clear();
                if(selectAllBox.isChecked()){
                    selectedLogs.addAll(logFiles);
                }
                logAdapter.notifyDataSetChanged();
            }
        });

        playButton = (ImageButton) localView.findViewById(StringRes.playButton);
        updatePlayIcon(!host.getServiceController().isReplayRunning());

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a replay is running, the button stops it. Otherwise the statuses are reset
                // and a replay is started for each selected file, in the order they were selected.
                if(host.getServiceController().isReplayRunning()) {
                    host.getServiceController().stopReplay();

                } else {
                    if (selectedLogs.isEmpty()) {
                        host.getMainView().showToast("Replay: No log selected");
                    } else {
                        resetStatuses();
                        for(String currentLog: (ArrayList<String>) selectedLogs){
                            host.getServiceController().startReplay(currentLog);
                        }
                    }
                }
            }
        });
        updatePlayIcon(!host.getServiceController().isReplayRunning());
        requireDialog().setTitle("Replay");
        return localView;
    }

    public int getStatus(String argLog){
        // Names that were never recorded report 0.
        return replayStatuses.containsKey(argLog) ? (int)replayStatuses.get(argLog): 0;
    }
    public ArrayList getLogFiles(){
        return logFiles;
    }
    public boolean isSelected(String argLog){
        return selectedLogs.contains(argLog);
    }
}
