/*
 * Host contract: supply the layout id, then receive the inflated list view.
 */
package com.belmera.cloud.ui;

import android.widget.AbsListView;

public interface AdapterFragmentCallbacks {
    int getAdapterFragmentLayoutId();
    void receiveAbsListView(AbsListView listView);
}
