package stubs;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belmera.cloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (`mvn -q test -Dtest=StartApp`): the phone and both server stand-ins, then the app from its
 * launcher activity, as a user who signs in with the stand-in's text-message code. Each screen's visible
 * texts are printed and its picture written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    int shown;

    @Test
    public void start() throws Exception {
        WebApiStandIn web = WebApiStandIn.start();
        HostStandIn.start();
        Phone.install();
        WebApiStandIn.Account demo = web.createAccount("09121234567", "کاربر", "نمونه");
        demo.balance = 150_000;
        demo.coins = 40;

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Phone.launch(launcher);
        show(splash);
        Activity signIn = Phone.follow(20_000);
        show(signIn);

        ((EditText) signIn.findViewById(R.id.et_phone)).setText(demo.phone);
        signIn.findViewById(R.id.btn_send_code).performClick();
        Phone.runUntil(() -> web.lastCode(demo.phone) != null, 10_000);
        ((EditText) signIn.findViewById(R.id.et_code)).setText(web.lastCode(demo.phone));
        signIn.findViewById(R.id.btn_verify_code).performClick();
        show(signIn);

        show(Phone.follow(20_000));
        Activity home = Phone.follow(30_000);
        Phone.runUntil(() -> home.findViewById(R.id.main_content_scrollview) != null
                && home.findViewById(R.id.main_content_scrollview).getVisibility() == View.VISIBLE, 20_000);
        Phone.runUntil(() -> false, 2_000);
        show(home);
    }

    void show(Activity activity) throws Exception {
        if (activity == null) {
            System.out.println("== (no further screen)");
            return;
        }
        String name = activity.getClass().getSimpleName();
        System.out.println("== Screen " + (++shown) + ": " + name);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // A decor view that was never laid out gets 720×1280 pixels, which is the 360×640 dp
        // qualifier at xhdpi's factor of 2, so the bitmap is not zero-sized.
        if (root.getWidth() == 0) root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", shown, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
