/*
 * Shows the closing screen of registration, whose finish button starts SplashActivityNew in a
 * fresh task state and finishes the host activity. Back navigation is locked on the host while the
 * fragment is resumed and unlocked on pause.
 */
package com.belmera.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class RegisterStep6Fragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_step6, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HomePhoneLoginActivity activity = (HomePhoneLoginActivity) getActivity();
        if (activity == null) return;

        Button finishButton = view.findViewById(R.id.finish_button);
        finishButton.setOnClickListener(v -> {
            Intent intent = new Intent(activity, SplashActivityNew.class);
            // CLEAR_TOP removes activities above an existing SplashActivityNew in the task instead
            // of stacking a new copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            activity.finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        HomePhoneLoginActivity activity = (HomePhoneLoginActivity) getActivity();
        // Paired with the unlock in onPause, so the lock holds only while this screen is in the
        // foreground.
        activity.setBackNavigationLocked(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        HomePhoneLoginActivity activity = (HomePhoneLoginActivity) getActivity();
        if (activity != null) {
            activity.setBackNavigationLocked(false);
        }
    }
}
