/*
 * Hosts a list-style view whose layout the attaching context chooses: onAttach requires that
 * context to implement AdapterFragmentCallbacks, onCreateView inflates the layout id it returns,
 * and onViewCreated hands the view with id fragmentView back to it as an AbsListView. The
 * callbacks reference is held only from attach to detach.
 */
package com.belmera.cloud.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import com.belmera.cloud.R;

public class AdapterFragment extends Fragment {
    public AdapterFragmentCallbacks callbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails here at attach time instead of later in
        // onCreateView.
        if (context instanceof AdapterFragmentCallbacks) {
            callbacks = (AdapterFragmentCallbacks) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement AdapterFragmentCallbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(callbacks.getAdapterFragmentLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        callbacks.receiveAbsListView((AbsListView)view.findViewById(R.id.fragmentView));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }
}
