/*
 * Edits the stream settings. onCreate reads the current values through PreferenceConfiguration and
 * shows them in the widgets. Save writes the chosen values back to the same store and closes the
 * screen. select and selected map between a spinner position and the matching entry of a resource
 * array, so each spinner's items must follow the order of its values array. The advanced block is
 * hidden unless the mode is 2 or above, and only then are its fields saved.
 */
package com.belmera.cloud.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belmera.cloud.R;

import java.util.Arrays;

/**
 * The stream settings screen. Mode 1 (the "advanced_settings_mode" extra) edits the basic settings,
 * resolution and frame rate; mode 2 and above also the advanced ones: bitrate, video format and host audio.
 */
public class StreamSettings extends AppCompatActivity {
    private Spinner resolution, fps, videoFormat;
    private EditText bitrate;
    private CheckBox hostAudio;
    private boolean advanced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_settings);
        // A missing extra counts as mode 1, which means basic settings only.
        advanced = getIntent().getIntExtra("advanced_settings_mode", 1) >= 2;
        resolution = findViewById(R.id.spinner_resolution);
        fps = findViewById(R.id.spinner_fps);
        videoFormat = findViewById(R.id.spinner_video_format);
        bitrate = findViewById(R.id.et_bitrate);
        hostAudio = findViewById(R.id.cb_host_audio);
        findViewById(R.id.advanced_settings).setVisibility(advanced ? View.VISIBLE : View.GONE);

        PreferenceConfiguration current = PreferenceConfiguration.readPreferences(this);
        select(resolution, R.array.resolution_values, current.width + "x" + current.height);
        select(fps, R.array.fps_values, String.valueOf(current.fps));
        select(videoFormat, R.array.video_format_values, current.videoFormat);
        bitrate.setText(String.valueOf(current.bitrate));
        hostAudio.setChecked(current.playHostAudio);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    /**
     * A stored value not found in the array leaves the spinner on its current item; for example, a
     * resolution that is no longer listed.
     */
    private void select(Spinner spinner, int values, String value) {
        int index = Arrays.asList(getResources().getStringArray(values)).indexOf(value);
        if (index >= 0) spinner.setSelection(index);
    }

    private String selected(Spinner spinner, int values) {
        return getResources().getStringArray(values)[spinner.getSelectedItemPosition()];
    }

    private void save() {
        // The basic settings are always queued, but nothing is written until apply, so the early
        // return below discards them as well.
        SharedPreferences.Editor editor = PreferenceConfiguration.prefs(this).edit()
                .putString(PreferenceConfiguration.RESOLUTION_PREF_STRING, selected(resolution, R.array.resolution_values))
                .putString(PreferenceConfiguration.FPS_PREF_STRING, selected(fps, R.array.fps_values));
        if (advanced) {
            int kbps;
            try {
                // Empty or non-numeric text becomes 0, which then fails the range check.
                kbps = Integer.parseInt(bitrate.getText().toString().trim());
            } catch (NumberFormatException e) {
                kbps = 0;
            }
            // The range is 500 to 150000 kbps, both ends included; for example, 400 shows a long
            // toast and leaves the screen open with nothing saved.
            if (kbps < 500 || kbps > 150000) {
                Toast.makeText(this, "نرخ بیت باید بین ۵۰۰ تا ۱۵۰۰۰۰ کیلوبیت بر ثانیه باشد .", Toast.LENGTH_LONG).show();
                return;
            }
            editor.putInt(PreferenceConfiguration.BITRATE_PREF_STRING, kbps)
                    .putString(PreferenceConfiguration.VIDEO_FORMAT_PREF_STRING, selected(videoFormat, R.array.video_format_values))
                    .putBoolean(PreferenceConfiguration.HOST_AUDIO_PREF_STRING, hostAudio.isChecked());
        }
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // following readPreferences sees them.
        editor.apply();
        Toast.makeText(this, "تنظیمات ذخیره شد .", Toast.LENGTH_SHORT).show();
        finish();
    }
}
