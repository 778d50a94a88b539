/*
 * Shows the recorded verification video from the registration data in a TextureView, lets the user
 * play and pause it, and uploads it with the national ID as a multipart POST before moving to the
 * next step. When the host activity reports that no video is required, the fragment passes
 * straight through, both on entry and when Send is tapped. The SurfaceTexture callbacks own the
 * MediaPlayer and its Surface: a fresh player is built each time a texture becomes available, and
 * it is released when the texture or the view goes away. The upload runs on a plain thread and
 * hands every result back to the UI thread through the host activity.
 */
package com.belmera.cloud;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belmera.cloud.utils.AmnRegistrationVideoPolicy;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class RegisterStep4Fragment extends Fragment implements TextureView.SurfaceTextureListener {

    /**
     * Set in onViewCreated from getActivity(). The click handlers and the upload thread reach the
     * registration data, the API base URL and navigation through it.
     */
    public HomePhoneLoginActivity hostActivity;
    public TextureView videoPreview;
    public ProgressBar videoLoading;
    public TextView verificationTextPreview, uploadStatusText;
    public ProgressBar uploadProgress;
    public Button sendVideoButton, retryButton, backButton;
    public ImageView videoPlayButton;

    /**
     * Rebuilt in onSurfaceTextureAvailable and set to null once released, so null means there is
     * no usable player. Every handler checks for that before using it.
     */
    public MediaPlayer mediaPlayer;
    /** The Surface the player draws on; each rebuild releases the one before it. */
    private Surface videoSurface;
    /**
     * Parsed from the video_uri entry of the registration data. It stays null until onViewCreated
     * finds that entry, and onResume checks it before rebuilding the player.
     */
    public Uri videoUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_step4, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostActivity = (HomePhoneLoginActivity) getActivity();
        if (hostActivity == null) return;
        // The continuation is posted rather than run at once, so it happens after view creation
        // finishes; isAdded guards against the fragment having been removed meanwhile. Returning
        // before bindViews leaves every view field null, which is why onPause and onResume
        // null-check them.
        if (!hostActivity.amnIsRegistrationVideoRequired()) {
            view.post(() -> {
                if (isAdded()) {
                    hostActivity.amnContinueWithoutRegistrationVideo();
                }
            });
            return;
        }
        bindViews(view);
        setupClickListeners();

        // Joins the name, family name and birth year from the registration data into a fixed
        // sentence, with "..." used for any missing value.
        String verificationSentence = "من " + hostActivity.registrationData.getString("name", "...") + " " + hostActivity.registrationData.getString("family", "...") + " هستم ، متولد " + hostActivity.registrationData.getString("birth_year", "...") + " و قوانین و مقررات بازی کلود را می‌پذیرم";
        verificationTextPreview.setText(verificationSentence);

        String uriString = hostActivity.registrationData.getString("video_uri");
        // Without a recorded video there is nothing to show or send, so a short error is shown and
        // the top back-stack entry is popped.
        if (uriString != null) {
            videoUri = Uri.parse(uriString);
            setupVideoPlayer();
        } else {
            Toast.makeText(getContext(), "خطا در دریافت ویدئو", Toast.LENGTH_SHORT).show();
            hostActivity.getSupportFragmentManager().popBackStack();
        }
    }

    public final void bindViews(View view) {
        videoPreview = view.findViewById(R.id.video_preview);
        videoLoading = view.findViewById(R.id.video_loading);
        verificationTextPreview = view.findViewById(R.id.verification_text_preview);
        uploadProgress = view.findViewById(R.id.upload_progress);
        uploadStatusText = view.findViewById(R.id.upload_status_text);
        sendVideoButton = view.findViewById(R.id.send_video_button);
        retryButton = view.findViewById(R.id.retry_button);
        backButton = view.findViewById(R.id.back_button);
        videoPlayButton = view.findViewById(R.id.video_play_button);
    }

    public final void setupClickListeners() {
        sendVideoButton.setOnClickListener(v -> uploadMedia(videoUri));
        // popBackStack with a name and flag 0 pops the entries above the named one and keeps it.
        // Retry therefore returns to step3, and back returns to step1.
        retryButton.setOnClickListener(v -> hostActivity.getSupportFragmentManager().popBackStack("step3", 0));
        backButton.setOnClickListener(v -> hostActivity.getSupportFragmentManager().popBackStack("step1", 0));
        // The preview and the button share this listener, which toggles playback and swaps the
        // icon; the button stays visible in both states. Taps before a player exists do nothing.
        View.OnClickListener videoClickListener = v -> {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    videoPlayButton.setImageResource(R.drawable.ic_media_play);
                    videoPlayButton.setVisibility(View.VISIBLE);
                } else {
                    mediaPlayer.start();
                    videoPlayButton.setImageResource(R.drawable.ic_media_pause);
                    videoPlayButton.setVisibility(View.VISIBLE); // Keep it visible
                }
            }
        };
        videoPreview.setOnClickListener(videoClickListener);
        videoPlayButton.setOnClickListener(videoClickListener);
    }

    public final void setupVideoPlayer() {
        videoPreview.setSurfaceTextureListener(this);
        // A TextureView whose SurfaceTexture already exists won't call onSurfaceTextureAvailable
        // again, so the method is called directly. Otherwise the listener call arrives once the
        // texture is ready.
        if (videoPreview.isAvailable()) {
            onSurfaceTextureAvailable(videoPreview.getSurfaceTexture(), videoPreview.getWidth(), videoPreview.getHeight());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // A new Surface wraps the current texture. The previous Surface and any previous player
        // are released first, so a repeated call leaks neither.
        if (videoSurface != null) videoSurface.release();
        videoSurface = new Surface(surface);
        videoLoading.setVisibility(View.VISIBLE);
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getContext(), videoUri);
            mediaPlayer.setSurface(videoSurface);
            // prepareAsync returns at once. The prepared, completion and error callbacks set below
            // are called later, once preparation finishes or fails.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                videoLoading.setVisibility(View.GONE);
                adjustAspectRatio(mp.getVideoWidth(), mp.getVideoHeight());
                // Seeking to 1 ms renders the first frame, so the paused preview shows the video
                // rather than an empty view.
                mp.seekTo(1);
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
            });
            // On completion the player rewinds to that first frame and shows the play icon, so the
            // next tap plays from the start.
            mediaPlayer.setOnCompletionListener(mp -> {
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
                mp.seekTo(1);
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("RegisterStep4Fragment", "MediaPlayer error: " + what + ", " + extra);
                videoLoading.setVisibility(View.GONE);
                uploadStatusText.setText("خطا در پخش ویدئو");
                uploadStatusText.setVisibility(View.VISIBLE);
                return true;
            });
        } catch (IOException | SecurityException e) {
            // The player exists here because the constructor ran before setDataSource, which
            // throws these exceptions. Releasing it and setting it to null makes the toggle
            // listener ignore taps.
            Log.e("RegisterStep4Fragment", "Error setting up MediaPlayer", e);
            mediaPlayer.release();
            mediaPlayer = null;
            videoLoading.setVisibility(View.GONE);
            uploadStatusText.setText("خطا در آماده‌سازی ویدئو");
            uploadStatusText.setVisibility(View.VISIBLE);
        }
    }

    public final void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = videoPreview.getWidth();
        int viewHeight = videoPreview.getHeight();
        // Sizes are zero before layout or before the video size is known. Returning early avoids
        // dividing by zero.
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) return;
        float videoAspect = (float) videoWidth / videoHeight;
        float viewAspect = (float) viewWidth / viewHeight;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        // TextureView stretches the video to fill the view, and this scaling undoes the stretch in
        // one axis to give a centre crop. Example: a 1080x1920 video has aspect 0.5625 and a
        // 1000x1000 view has aspect 1.0, so scaleY = 1.0 / 0.5625 ≈ 1.78. That restores the
        // video's height to about 1778 px around the centre and crops the top and bottom.
        if (videoAspect > viewAspect) {
            scaleX = videoAspect / viewAspect;
        } else {
            scaleY = viewAspect / videoAspect;
        }
        float px = viewWidth / 2f;
        float py = viewHeight / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, px, py);
        videoPreview.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        // Recomputes the crop for the new view size, using the video size the player already
        // reports.
        if (mediaPlayer != null) {
            adjustAspectRatio(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // stop() throws while the player is idle, preparing or in error, so only a playing player
        // is stopped; release() ends it in any state.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (videoSurface != null) videoSurface.release();
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        // No operation
    }

    /**
     * Disabling the three buttons during an upload blocks a second send and any navigation while
     * the request is in flight. Playback is paused on show and is not resumed on hide.
     */
    public final void showLoadingUI(boolean show) {
        uploadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        uploadStatusText.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) uploadStatusText.setText("در حال آپلود ویدئو . . .");
        sendVideoButton.setEnabled(!show);
        retryButton.setEnabled(!show);
        backButton.setEnabled(!show);
        if (show && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            videoPlayButton.setVisibility(View.VISIBLE);
            videoPlayButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    public final void uploadMedia(Uri uri) {
        // Repeats the skip from onViewCreated at send time, continuing without any upload.
        if (hostActivity != null && !hostActivity.amnIsRegistrationVideoRequired()) {
            hostActivity.amnContinueWithoutRegistrationVideo();
            return;
        }
        // Returns without any message when there is no video or the fragment is detached.
        if (uri == null || getContext() == null) return;
        showLoadingUI(true);

        // Network I/O must run off the UI thread, so every UI change goes back through
        // runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            // The boundary includes the current time, so it differs per request. It separates the
            // two multipart parts.
            String boundary = "===" + System.currentTimeMillis() + "===";
            String responseString = "";
            try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri)) {
                if (inputStream == null) {
                    if (hostActivity != null) hostActivity.runOnUiThread(() -> showError("خطا در دسترسی به فایل ویدئو ."));
                    return;
                }
                String apiUrl = hostActivity.getApiBaseUrl() + "/auth/upload-temp-video";
                URL url = new URL(apiUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // A chunk length of 0 selects the default chunk size. The body then streams
                // without knowing the video's length in advance, so the file is not buffered whole
                // in memory.
                connection.setChunkedStreamingMode(0);
                try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                    // The body holds a national_id text field, then the video as the selfie file
                    // part, then the closing boundary with trailing dashes.
                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"national_id\"" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes(hostActivity.registrationData.getString("national_id", "") + "\r\n");
                    outputStream.writeBytes("--" + boundary + "\r\n");
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"selfie\"; filename=\"verification.mp4\"" + "\r\n");
                    outputStream.writeBytes("Content-Type: video/mp4" + "\r\n");
                    outputStream.writeBytes("\r\n");
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    // Copies the video in 4096-byte blocks until read returns -1 at end of stream.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    outputStream.writeBytes("\r\n");
                    outputStream.writeBytes("--" + boundary + "--" + "\r\n");
                    outputStream.flush();
                }
                int responseCode = connection.getResponseCode();
                // Bodies for 2xx and 3xx responses come from the input stream and all others from
                // the error stream, which may be null.
                InputStream responseStream = (responseCode >= 200 && responseCode < 400)
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                if (responseStream != null) {
                    try (Scanner scanner = new Scanner(responseStream, "UTF-8")) {
                        // The \A delimiter matches only the start of input, so next() returns the
                        // whole body as one token. An empty body leaves responseString empty.
                        if (scanner.useDelimiter("\\A").hasNext()) {
                            responseString = scanner.next();
                        }
                    }
                }
                // An empty or non-JSON body makes this throw, which lands in the catch below and
                // shows the connection error message.
                JSONObject jsonResponse = new JSONObject(responseString);
                boolean success = jsonResponse.optBoolean("success", false);
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(() -> {
                        showLoadingUI(false);
                        // The upload-disabled check runs before success is looked at, so when it
                        // holds the flow continues without the video whatever success says.
                        if (AmnRegistrationVideoPolicy.amnIsUploadDisabled(responseCode, jsonResponse)) {
                            hostActivity.amnContinueWithoutRegistrationVideo();
                            return;
                        }
                        if (success) {
                            JSONObject data = jsonResponse.optJSONObject("data");
                            // A JSON null url counts as missing, and so does an empty string. Only
                            // a real url is stored under video_upload_url before moving to step5.
                            String videoUrl = (data != null && !data.isNull("url")) ? data.optString("url") : null;
                            if (videoUrl != null && !videoUrl.isEmpty()) {
                                hostActivity.registrationData.putString("video_upload_url", videoUrl);
                                hostActivity.navigateTo(new RegisterStep5Fragment(), "step5");
                            } else {
                                showError("خطا : URL ویدئو از سرور دریافت نشد");
                            }
                        } else {
                            showError(jsonResponse.optString("message", "خطای ناشناخته در آپلود"));
                        }
                    });
                }
            } catch (Exception e) {
                // Every failure in the try, including file, network and JSON errors, shows the
                // same connection message.
                Log.e("RegisterStep4Fragment", "Media Upload Exception", e);
                if (hostActivity != null) {
                    hostActivity.runOnUiThread(() -> {
                        showError("خطا در آپلود . اتصال اینترنت را بررسی کنید");
                    });
                }
            } finally {
                // Runs on every path, including the early return for a null input stream.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    private void showError(String message) {
        // showLoadingUI(false) hides the status text, so the message must be set and made visible
        // after it.
        showLoadingUI(false);
        uploadStatusText.setText(message);
        uploadStatusText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses without releasing, so playback can resume from the same position. The play icon
        // is shown even when nothing was playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Always show play button when paused
        if (videoPlayButton != null) {
            videoPlayButton.setVisibility(View.VISIBLE);
            videoPlayButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
       if (videoPreview != null && videoPreview.isAvailable() && videoUri != null) {
            // A null player here means it was released or never built while the texture is
            // available again, so a new player is built on the existing texture.
            if (mediaPlayer == null) {
                onSurfaceTextureAvailable(videoPreview.getSurfaceTexture(), videoPreview.getWidth(), videoPreview.getHeight());
            } else {
               // Taken together, the two checks act only on a paused player with a hidden button,
               // showing the play icon again. Every other state is left alone.
               if (mediaPlayer.isPlaying() || videoPlayButton.getVisibility() != View.VISIBLE) {
                    if(!mediaPlayer.isPlaying()){
                        videoPlayButton.setVisibility(View.VISIBLE);
                        videoPlayButton.setImageResource(R.drawable.ic_media_play);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the player together with the view. stop() runs only while playing, for the same
        // reason as in onSurfaceTextureDestroyed.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
