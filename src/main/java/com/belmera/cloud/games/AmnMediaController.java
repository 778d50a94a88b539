/*
 * Media controller whose back key runs the host activity's back action instead of being handled by
 * the controller; all other keys behave as in MediaController.
 */
package com.belmera.cloud.games;

import android.content.Context;
import android.widget.MediaController;

public class AmnMediaController extends MediaController {
    public AmnMediaController(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Back is consumed on both press and release, but the activity's back action runs only
        // once, on release, and only when the context is an Activity.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                if (getContext() instanceof android.app.Activity) {
                    ((android.app.Activity) getContext()).onBackPressed();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back presses that reach onKeyDown are swallowed as well.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
