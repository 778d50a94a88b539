/*
 * Adapts a list of host entries to a grid, where each cell shows the entry's text and a state
 * label chosen from the host's details. The list changes only through add, remove and clear, and
 * none of them notifies the grid, so callers must do so after changing it.
 */
package com.belmera.cloud.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmera.cloud.PcView;
import com.belmera.cloud.R;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.preferences.PreferenceConfiguration;

import java.util.ArrayList;
import java.util.List;

/** The grid of host PCs: each one's name and state. */
public class PcGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<PcView.ComputerObject> itemList = new ArrayList<>();

    public PcGridAdapter(Context context, PreferenceConfiguration prefs) {
        this.context = context;
    }

    public void addComputer(PcView.ComputerObject computer) {
        itemList.add(computer);
    }

    public boolean removeComputer(PcView.ComputerObject computer) {
        return itemList.remove(computer);
    }

    public void clear() {
        itemList.clear();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are; both text views are overwritten below, so no
        // stale text remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.pc_grid_item, parent, false);
        ComputerDetails details = itemList.get(i).details;
        ((TextView) view.findViewById(R.id.grid_text)).setText(itemList.get(i).toString());
        String state;
        if (details.state == ComputerDetails.State.ONLINE) {
            // An online host with running game id "0" gets the idle label; any other id gets the
            // in-game label.
            state = details.runningGameId.equals("0") ? "آنلاین" : "در حال اجرای بازی";
        } else {
            // OFFLINE gets its own label; UNKNOWN, the state of a host not yet polled, gets the
            // checking label.
            state = details.state == ComputerDetails.State.OFFLINE ? "آفلاین" : "در حال بررسی . . .";
        }
        ((TextView) view.findViewById(R.id.grid_state)).setText(state);
        return view;
    }
}
