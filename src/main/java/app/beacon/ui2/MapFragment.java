package app.beacon.ui2;

import app.res.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.auth.MainController;

import com.telmeno.naologger.views.NaoMapView;

/**
 * The host activity must implement Listener. onMapReady is sent only when the view is created
 * without saved state.
 */
public class MapFragment extends Fragment {
    private NaoMapView mapView;
    private View rootView;
    private Listener mapListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // check for a saved state
        if (savedInstanceState != null) {
            // Restore the state here
            MainController.restoreState(getContext());
        }
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        // retrieve the map view
        mapView = (NaoMapView) rootView.findViewById(R.id.mapviewHolder);
        // The cast is checked when the view is created. A failure is rethrown with the activity's
        // name in the message.
        try {
            // get handler reference
            mapListener = (Listener) getActivity();
         } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString() + " must implement NaoMapListener");
        }
        return rootView;
    }

    public NaoMapView getMapView() {
        return mapView;
    }
    public interface Listener {
        void onMapReady();
    }

    /**
     * Redraws the map, for example once the beacon views have been reset.
     */
    public void refresh() {
        if (mapView != null) mapView.invalidate();
    }
    public void releaseMap() {
        // mapView is set only in onCreateView, so this must not be called before it.
        mapView.release();
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreation from saved state does not notify the listener again.
        if (savedInstanceState != null) {
            // skip notifying when restored from a saved state
            return;
        }
        // notify the host that the map is ready
        mapListener.onMapReady();
    }
}
