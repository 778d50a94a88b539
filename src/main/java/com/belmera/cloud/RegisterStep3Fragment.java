/*
 * Records a short front-camera verification video during registration, or skips the step when the
 * host activity says no video is needed. onViewCreated shows a sentence built from the name,
 * family and birth year in registrationData. The start button checks camera permission, asks for
 * it through requestPermissionLauncher when it is missing, and then launchVideoRecorder opens the
 * capture activity. A captured video's Uri is stored under "video_uri", and the host moves on to
 * the fragment tagged "step4".
 */
package com.belmera.cloud;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class RegisterStep3Fragment extends Fragment {

    public TextView verificationText;
    public HomePhoneLoginActivity hostActivity;

    /**
     * Both launchers are registered as field initializers, so this runs while the fragment is
     * created; registering after the fragment has started would throw.
     */
    public final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    launchVideoRecorder();
                } else {
                    // A denial only shows this message; pressing start again checks the permission
                    // once more.
                    Toast.makeText(getContext(), "برای احراز هویت، دسترسی به دوربین ضروری است.", Toast.LENGTH_LONG).show();
                }
            });

    public final ActivityResultLauncher<Intent> recordVideoLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled capture, or one that returns no data or no Uri, stores nothing and
                // leaves this screen in place.
                if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
                    Uri videoUri = result.getData().getData();
                    if (videoUri != null) {
                        Log.d("RegisterStep3Fragment", "Video captured: " + videoUri.toString());
                        hostActivity.registrationData.putString("video_uri", videoUri.toString());
                        hostActivity.navigateTo(new RegisterStep4Fragment(), "step4");
                    }
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_step3, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hostActivity = (HomePhoneLoginActivity) getActivity();
        if (hostActivity == null) return;

        // When no video is required the step is skipped right after layout; the post defers the
        // call, and isAdded skips it if the fragment was removed in the meantime.
        if (!hostActivity.amnIsRegistrationVideoRequired()) {
            view.post(() -> {
                if (isAdded()) {
                    hostActivity.amnContinueWithoutRegistrationVideo();
                }
            });
            return;
        }

        verificationText = view.findViewById(R.id.verification_text);
        Button startVideoButton = view.findViewById(R.id.start_video_button);
        Button backButton = view.findViewById(R.id.back_button);

        // Missing values fall back to "...", so the sentence still forms; with only name and
        // family set, the birth year reads as "...".
        String name = hostActivity.registrationData.getString("name", "...");
        String family = hostActivity.registrationData.getString("family", "...");
        String birthYear = hostActivity.registrationData.getString("birth_year", "...");
        String dynamicText = "من " + name + " " + family + " هستم ، متولد " + birthYear + " و قوانین و مقررات بازی کلود را می‌پذیرم";
        verificationText.setText(dynamicText);

        startVideoButton.setOnClickListener(v -> checkCameraPermissionAndLaunch());
        backButton.setOnClickListener(v -> hostActivity.getSupportFragmentManager().popBackStack());
    }

    public final void checkCameraPermissionAndLaunch() {
        // Without an attached context neither the permission check nor the launch can run, so the
        // tap does nothing.
        if (getContext() == null) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchVideoRecorder();
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    public final void launchVideoRecorder() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // Limit duration to 15 seconds
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15); // 15 seconds
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // 0: low, 1: high
        // Both extras ask for the front camera; whether either is used depends on the camera app
        // that handles the intent.
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1); // 1 for front camera
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

        try {
            // If no app can handle the capture intent, the launch throws and the exception is
            // turned into a short message instead of a crash.
            recordVideoLauncher.launch(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "امکان باز کردن دوربین برای ضبط ویدئو وجود ندارد", Toast.LENGTH_SHORT).show();
        }
    }
}
