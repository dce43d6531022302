/*
 * Lists missions with their state, one row per entry, using the mission's id as the item id. The
 * map's values are copied once in the constructor, so later changes to that map do not reach the
 * list, and row order is whatever order the HashMap yields.
 */
package app.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.R;

import com.telmeno.naosdk.fota.MelteRaMission;
import com.telmeno.naosdk.fota.MissionState;

import java.util.ArrayList;
import java.util.HashMap;

import util.BeaconEntry;

/**
 * One row per map value. Each value is a BeaconEntry whose first is the MelteRaMission and
 * whose second is its MissionState.
 */
public class MissionAdapter extends BaseAdapter {
    private final ArrayList items = new ArrayList();

    public MissionAdapter(Context context, int count, HashMap map) {
        this.items.addAll(map.values());
    }

    @Override
    public BeaconEntry getItem(int i) {
        return (BeaconEntry)items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        BeaconEntry entry = (BeaconEntry)items.get(i);
        MelteRaMission conf = (MelteRaMission)entry.first;
        return conf.getId();
    }

    @Override
    public View getView(int index, View row, ViewGroup parent) {
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with no root, so the layout's own root layout params are not applied.
            row = inflater.inflate(R.layout.mission_item, null);
        }
        BeaconEntry entry = getItem(index);
        // A null map value gives a null entry; the row is returned unchanged, which for a reused
        // row keeps its old content.
        if (entry == null) {
            return row;
        }
        TextView name = row.findViewById(R.id.mission_title);
        TextView state = row.findViewById(R.id.mission_state);
        if (name != null) {
            MelteRaMission mission = (MelteRaMission)entry.first;
            name.setText(mission.getName());
        }
        if (state != null) {
            MissionState missionState = (MissionState)entry.second;
            // Underscores in the state's text become spaces for display.
            state.setText(missionState.toString().replaceAll("_", " "));
        }
        return row;
    }
}
