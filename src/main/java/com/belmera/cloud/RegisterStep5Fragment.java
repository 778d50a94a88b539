/*
 * Shows the last review step of registration. It reads the name, national id, birth date and video
 * state from the host activity's registrationData bundle, and enables confirm only when no video
 * is required or an upload URL is present. When a local video URI exists, the TextureView's
 * surface callbacks build a MediaPlayer that draws through a Surface wrapping the texture, scale
 * the preview to fill the view and toggle play and pause on taps. Confirm passes the collected
 * fields to the host's requestRegistrationCode, and retry pops back to the step1 entry.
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
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;

public class RegisterStep5Fragment extends Fragment implements TextureView.SurfaceTextureListener {

    /**
     * Set in onCreateView from getActivity(); every listener below reads and writes registration
     * state through it.
     */
    public HomePhoneLoginActivity hostActivity;
    public TextView nameText, nationalIdText, birthDateText, statusText, videoStatusText;
    public ProgressBar loadingProgress;
    public Button confirmButton, retryButton;
    /**
     * Non-empty value means the previous step's upload succeeded; null or "" makes confirm refuse
     * to proceed while a video is required.
     */
    public String uploadedVideoUrl = null;
    /**
     * Stays null when registrationData has no video_uri, which also keeps the surface listener
     * unattached.
     */
    public Uri localVideoUri = null;
    public TextureView videoPreview;
    public ImageView videoPlaceholder;
    public ImageView videoPlayButton;
    /**
     * Null until the surface is ready and again after each release, so every use checks for null
     * first.
     */
    public MediaPlayer mediaPlayer;
    /** The Surface the player draws on; each rebuild releases the one before it. */
    private Surface videoSurface;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step5, container, false);
        // If the fragment is not attached, the inflated view is returned without any views or
        // listeners wired.
        hostActivity = (HomePhoneLoginActivity) getActivity();
        if (hostActivity == null) return view;

        nameText = view.findViewById(R.id.name_text);
        nationalIdText = view.findViewById(R.id.national_id_text);
        birthDateText = view.findViewById(R.id.birth_date_text);
        videoStatusText = view.findViewById(R.id.video_status_text);
        statusText = view.findViewById(R.id.fragment_status_text);
        loadingProgress = view.findViewById(R.id.loading_progress);
        confirmButton = view.findViewById(R.id.confirm_button);
        retryButton = view.findViewById(R.id.retry_button);
        videoPreview = view.findViewById(R.id.video_preview_step5);
        videoPlaceholder = view.findViewById(R.id.video_placeholder_step5);
        videoPlayButton = view.findViewById(R.id.video_play_button_step5);

        // ### انیمیشن برای ورود فرم ###
        View formContainer = view.findViewById(R.id.form_container_step5);
        // Starts at 80% size and fully transparent, then grows to full size and opacity over 500
        // ms; the overshoot tension of 1.1 makes it pass full size briefly before settling.
        formContainer.setScaleX(0.8f);
        formContainer.setScaleY(0.8f);
        formContainer.setAlpha(0f);
        formContainer.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(500)
                .setInterpolator(new OvershootInterpolator(1.1f))
                .start();
        // ### پایان انیمیشن ###

        // خواندن وضعیت نیاز به ویدئو
        boolean videoRequired = hostActivity.amnIsRegistrationVideoRequired();
        // A false flag is written back as false; a true flag is left unchanged.
        if (!videoRequired) {
            hostActivity.amnSetRegistrationVideoRequired(false);
        }

        // دریافت URL ویدیو از بوندل
        uploadedVideoUrl = hostActivity.registrationData.getString("video_upload_url");

        // دریافت URI ویدیوی محلی در صورت وجود
        String videoUriString = hostActivity.registrationData.getString("video_uri");
        // The fragment registers as surface listener only in this branch, so without a local URI
        // no MediaPlayer is ever created.
        if (videoUriString != null) {
            localVideoUri = Uri.parse(videoUriString);
            videoPreview.setSurfaceTextureListener(this);
        } else {
            videoPreview.setVisibility(View.GONE);
            videoPlaceholder.setVisibility(View.VISIBLE);
            videoPlayButton.setVisibility(View.GONE);
        }

        // تنظیم UI بر اساس وضعیت video_required
        if (!videoRequired) {
            videoPreview.setVisibility(View.GONE);
            videoPlaceholder.setVisibility(View.GONE);
            videoPlayButton.setVisibility(View.GONE);
            videoStatusText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
        } else if (uploadedVideoUrl != null && !uploadedVideoUrl.isEmpty()) {
            videoStatusText.setText("ویدئو با موفقیت آپلود شد");
            videoStatusText.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            videoStatusText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
        } else {
            statusText.setText("خطا : آپلود ویدئو در مرحله قبل ناموفق بود .");
            statusText.setVisibility(View.VISIBLE);
            videoStatusText.setText("ویدئو آپلود نشد");
            videoStatusText.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            videoStatusText.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
        }

        // نمایش اطلاعات کاربر
        nameText.setText("نام و نام خانوادگی : " + hostActivity.registrationData.getString("full_name", ""));
        nationalIdText.setText("کد ملی : " + hostActivity.registrationData.getString("national_id", ""));
        birthDateText.setText("تاریخ تولد : " + hostActivity.registrationData.getString("birth_date", ""));

        // دکمه تأیید
        confirmButton.setOnClickListener(v -> {
            // The flag is read again at click time, so a change made through the host after this
            // view was built is honoured.
            boolean currentVideoRequired = hostActivity.amnIsRegistrationVideoRequired();

            // چک کردن uploadedVideoUrl فقط اگر ویدیو الزامی است
            if (currentVideoRequired && (uploadedVideoUrl == null || uploadedVideoUrl.isEmpty())) {
                statusText.setText("ویدئو یافت نشد . لطفاً به مرحله قبل بازگردید .");
                statusText.setVisibility(View.VISIBLE);
                return;
            }

            if (!currentVideoRequired) {
                hostActivity.amnSetRegistrationVideoRequired(false);
            } else if (uploadedVideoUrl != null && !uploadedVideoUrl.isEmpty()) {
                // Copies the upload URL into registrationData under verification_video_url before
                // the request is sent.
                hostActivity.registrationData.putString("verification_video_url", uploadedVideoUrl);
            }

            statusText.setText("اطلاعات تأیید شد . در حال ارسال درخواست ثبت نام . . .");
            statusText.setVisibility(View.VISIBLE);

            // Each field defaults to "", so a missing key reaches requestRegistrationCode as an
            // empty string. The request uses the separate name and family keys, not the full_name
            // shown above.
            String phone = hostActivity.registrationData.getString("phone", "");
            String name = hostActivity.registrationData.getString("name", "");
            String family = hostActivity.registrationData.getString("family", "");
            String nationalId = hostActivity.registrationData.getString("national_id", "");
            String birthDate = hostActivity.registrationData.getString("birth_date", "");

            hostActivity.requestRegistrationCode(phone, name, family, nationalId, birthDate);
        });

        // دکمه بازگشت
        retryButton.setOnClickListener(v -> getParentFragmentManager().popBackStack("step1", 0));

        // لیسنر برای پخش ویدیو
        View.OnClickListener playListener = v -> {
            // Taps before the player exists do nothing. After a tap the button shows the icon for
            // the next action: the play icon after pausing, the pause icon after starting.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    videoPlayButton.setImageResource(R.drawable.ic_media_play);
                    videoPlayButton.setVisibility(View.VISIBLE);
                } else {
                    mediaPlayer.start();
                    videoPlayButton.setImageResource(R.drawable.ic_media_pause);
                    videoPlayButton.setVisibility(View.VISIBLE);
                }
            }
        };
        videoPreview.setOnClickListener(playListener);
        videoPlayButton.setOnClickListener(playListener);

        return view;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // This method also runs from onResume, so the previous Surface and player are released
        // first to avoid two live players drawing on one texture.
        if (videoSurface != null) videoSurface.release();
        videoSurface = new Surface(surface);
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getContext(), localVideoUri);
            mediaPlayer.setSurface(videoSurface);
            // prepareAsync returns at once; sizing and the first frame happen in the prepared
            // listener once the video is ready.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                adjustAspectRatio(mp.getVideoWidth(), mp.getVideoHeight());
                // Seeking to 1 ms without starting shows a still first frame as the preview, and
                // the completion listener does the same to rewind after playback ends.
                mp.seekTo(1);
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
                videoPlayButton.setAlpha(0.8f);
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
                mp.seekTo(1);
            });
            // Returning true marks the error as handled, so the completion listener is not called
            // as well. The preview is swapped for the placeholder.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("RegisterStep5Fragment", "MediaPlayer error: " + what + ", " + extra);
                videoPreview.setVisibility(View.GONE);
                videoPlaceholder.setVisibility(View.VISIBLE);
                videoPlayButton.setVisibility(View.GONE);
                return true;
            });
        } catch (IOException | SecurityException e) {
            Log.e("RegisterStep5Fragment", "Error setting up MediaPlayer", e);
            mediaPlayer.release();
            mediaPlayer = null;
            videoPreview.setVisibility(View.GONE);
            videoPlaceholder.setVisibility(View.VISIBLE);
            videoPlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * A TextureView stretches the video to the view's size, so one axis is scaled back to the
     * video's ratio and the overflow is cropped around the centre. Example: a 1920x1080 video
     * (ratio 1.778) in a 1000x1000 view (ratio 1.0) gives scaleX 1.778, so the content becomes
     * 1778x1000 and the sides are cropped.
     */
    private void adjustAspectRatio(int videoWidth, int videoHeight) {
        int viewWidth = videoPreview.getWidth();
        int viewHeight = videoPreview.getHeight();
        // Zero sizes mean the view is not laid out yet or the video has no size; returning early
        // avoids dividing by zero.
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) return;

        float videoRatio = (float) videoWidth / videoHeight;
        float viewRatio = (float) viewWidth / viewHeight;

        float scaleX = 1f;
        float scaleY = 1f;

        // Only the axis where the video is relatively longer is scaled, and always by a factor of
        // at least 1, so the view is always filled.
        if (videoRatio > viewRatio) {
            scaleX = videoRatio / viewRatio;
        } else {
            scaleY = viewRatio / videoRatio;
        }

        float pivotPointX = viewWidth / 2f;
        float pivotPointY = viewHeight / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
        videoPreview.setTransform(matrix);
    }

    /**
     * The view's new size changes viewRatio, so the scale is computed again from the player's
     * video size.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mediaPlayer != null) {
            adjustAspectRatio(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is released before the surface goes away. Returning true lets TextureView
        // release the SurfaceTexture itself. stop() throws while the player is idle, preparing or
        // in error, so only a playing player is stopped; release() ends it in any state.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (videoSurface != null) videoSurface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Shows the play icon so that a tap resumes playback after the fragment returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (videoPlayButton != null) {
            videoPlayButton.setVisibility(View.VISIBLE);
            videoPlayButton.setImageResource(R.drawable.ic_media_play);
        }
    }

    /**
     * isAvailable() is true when the texture already exists, so onSurfaceTextureAvailable will not
     * be called again; a player released earlier is rebuilt here directly.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (videoPreview != null && videoPreview.isAvailable() && localVideoUri != null) {
            if (mediaPlayer == null) {
                onSurfaceTextureAvailable(videoPreview.getSurfaceTexture(), videoPreview.getWidth(), videoPreview.getHeight());
            } else if ((mediaPlayer.isPlaying() || videoPlayButton.getVisibility() != View.VISIBLE) && !mediaPlayer.isPlaying()) {
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setImageResource(R.drawable.ic_media_play);
            }
        }
    }

    /**
     * Releases the player when the view goes away, since the surface callback may not have done
     * so.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
