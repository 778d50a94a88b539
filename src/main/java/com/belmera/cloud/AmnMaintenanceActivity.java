/*
 * Shows a maintenance notice by reusing the no-internet dialog layout with its own title and
 * message. It hides both buttons so the user has no retry or exit choice, then passes itself to
 * AmnMaintenanceGuard.amnFinishExit.
 */
package com.belmera.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.belmera.cloud.utils.AmnMaintenanceGuard;

public final class AmnMaintenanceActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_no_internet);

        TextView title = findViewById(R.id.tv_dialog_title);
        TextView msg = findViewById(R.id.tv_dialog_message);
        title.setText("حالت تعمیر فعال شده است");
        msg.setText("در حال پایان بازی و خروج از برنامه . . .");

        findViewById(R.id.btn_dialog_retry).setVisibility(android.view.View.GONE);
        findViewById(R.id.btn_dialog_exit).setVisibility(android.view.View.GONE);

        AmnMaintenanceGuard.amnFinishExit(this);
    }

    /**
     * Does not call super, so the back key cannot close this screen.
     */
    @Override
    public void onBackPressed() {
        // ignore
    }
}
