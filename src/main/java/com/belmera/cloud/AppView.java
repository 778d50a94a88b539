/*
 * Shows one host's apps in a grid, keeps that list current, and lets the user start, hide or show
 * an app. Binding to ComputerManagerService in onCreate leads to onServiceConnected, which looks
 * up the computer by the UUID extra. It then either hands a game off, or starts an app-list poller
 * and a once-a-second refresh that re-parses the host's raw app list only when its text has
 * changed. showApps filters the parsed list against this host's hidden set in shared preferences,
 * refills the adapter's list and starts a background fetch of any images not yet on disk.
 * onDestroy stops the refresh, the poller and the binding.
 */
package com.belmera.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.grid.assets.DiskAssetLoader;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.utils.ServerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The dedicated host's app list, with each app's image kept on disk; a tap starts the app. Hidden apps
 * (a long press hides or shows one) appear only with "ShowHiddenApps". With "AMN_PUBLIC_HANDOFF" the user's
 * game moves to a public server.
 */
public class AppView extends AppCompatActivity {
    /**
     * Bound to the main looper, so the refresh runnable and its reposts run on the UI thread,
     * where the adapter and status text may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The adapter was built over this same list, so it is cleared and refilled in place rather
     * than replaced.
     */
    private final List<NvApp> shownApps = new ArrayList<>();
    public ComputerManagerService.ComputerManagerBinder managerBinder;
    public ComputerManagerService.ApplistPoller poller;
    public ComputerDetails computer;
    private ArrayAdapter<NvApp> adapter;
    /**
     * shownAppList holds the raw text last handed to showApps, so refresh can skip an identical
     * list with one string comparison.
     */
    private String uuid, shownAppList;
    private boolean showHiddenApps, bound;
    private TextView statusText;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // A null raw list, meaning no poll result yet, is skipped, but the runnable still
            // reschedules itself below.
            if (computer != null && computer.rawAppList != null && !computer.rawAppList.equals(shownAppList)) {
                showApps(computer.rawAppList);
            }
            // Reposts itself every second whether or not anything changed, until onDestroy removes
            // it.
            handler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            managerBinder = (ComputerManagerService.ComputerManagerBinder) service;
            computer = managerBinder.getComputer(uuid);
            // Without a known computer nothing else here can work, so the screen closes.
            if (computer == null) {
                finish();
                return;
            }
            Intent intent = getIntent();
            // A handoff never starts the poller or the refresh, so the grid stays empty while the
            // game moves.
            if (intent.getBooleanExtra("AMN_PUBLIC_HANDOFF", false)) {
                handOff(intent);
                return;
            }
            // The poller exists only after a successful connection, which is why onDestroy checks
            // it for null.
            poller = managerBinder.createAppListPoller(computer);
            poller.start();
            handler.post(refresh);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is cleared; the poller and computer fields keep their last values.
            managerBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_view);
        uuid = getIntent().getStringExtra("UUID");
        showHiddenApps = getIntent().getBooleanExtra("ShowHiddenApps", false);
        ((TextView) findViewById(R.id.tv_app_view_title)).setText(getIntent().getStringExtra("Name"));
        statusText = findViewById(R.id.tv_app_status);
        GridView grid = findViewById(R.id.app_grid);
        // Resource id 0 is passed because getView always inflates its own layout, so
        // ArrayAdapter's own view creation is never used.
        adapter = new ArrayAdapter<NvApp>(this, 0, shownApps) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.app_grid_item, parent, false);
                NvApp app = getItem(position);
                ((TextView) view.findViewById(R.id.app_name)).setText(app.getAppName());
                // The image file is decoded on the UI thread each time a cell is bound.
                File image = boxArt(app);
                ImageView poster = view.findViewById(R.id.app_image);
                if (image.exists()) poster.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
                else poster.setImageResource(R.drawable.photo002);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) ->
                ServerHelper.doStart(this, shownApps.get(position), computer, managerBinder));
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            toggleHidden(shownApps.get(position));
            return true;
        });
        // bound records whether bindService succeeded, so onDestroy unbinds only a binding that
        // exists.
        bound = bindService(new Intent(this, ComputerManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private File boxArt(NvApp app) {
        // The path is the host's asset folder plus the app id with a .png suffix, for example id
        // 42 gives 42.png; reading in getView and writing in fetchMissingImages both use it.
        return new File(new DiskAssetLoader(this).getAssetFolder(uuid), app.getAppId() + ".png");
    }

    private Set<String> hiddenApps() {
        // A copy is returned because the set from getStringSet must not be modified, and this copy
        // is what toggleHidden edits and writes back.
        return new HashSet<>(getSharedPreferences("HiddenApps", MODE_PRIVATE).getStringSet(uuid, new HashSet<>()));
    }

    private void toggleHidden(NvApp app) {
        Set<String> hidden = hiddenApps();
        // remove returns false when the id is absent, so one call toggles it: absent is added and
        // hidden, present is removed and shown again.
        if (!hidden.remove(app.getAppId())) hidden.add(app.getAppId());
        getSharedPreferences("HiddenApps", MODE_PRIVATE).edit().putStringSet(uuid, hidden).apply();
        Toast.makeText(this, hidden.contains(app.getAppId()) ? "بازی پنهان شد ." : "بازی نمایش داده می شود .", Toast.LENGTH_SHORT).show();
        // Re-renders at once, so the toggled app disappears, or stays listed when hidden apps are
        // shown.
        showApps(computer.rawAppList);
    }

    private void showApps(String rawAppList) {
        // Recorded before parsing, so a list that fails to parse is not parsed again every second.
        shownAppList = rawAppList;
        Set<String> hidden = hiddenApps();
        List<NvApp> apps = new ArrayList<>();
        try {
            for (NvApp app : NvHTTP.getAppListByReader(new StringReader(rawAppList))) {
                if (showHiddenApps || !hidden.contains(app.getAppId())) apps.add(app);
            }
        } catch (Exception e) {
            statusText.setText("لیست بازی ها خوانده نشد .");
            return;
        }
        shownApps.clear();
        shownApps.addAll(apps);
        adapter.notifyDataSetChanged();
        statusText.setText(apps.isEmpty() ? "بازی ای روی این سیستم نیست ." : "");
        // Runs on every showApps, including after a toggle; files already on disk are skipped in
        // the loop.
        fetchMissingImages(apps);
    }

    /** The images of the apps, fetched from the host once and kept on disk where DiskAssetLoader deletes them. */
    private void fetchMissingImages(List<NvApp> apps) {
        // The computer is captured in a local, so the thread keeps using the one in place when the
        // fetch began.
        ComputerDetails host = computer;
        new Thread(() -> {
            boolean fetched = false;
            for (NvApp app : apps) {
                File file = boxArt(app);
                if (file.exists()) continue;
                try {
                    // A new NvHTTP is built per app from the host's current address, HTTPS port
                    // and server certificate, plus the binder's unique id.
                    byte[] png = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(host), host.httpsPort,
                            managerBinder.getUniqueId(), host.serverCert, PlatformBinding.getCryptoProvider(this)).getBoxArt(app.getAppId());
                    // Creates the host's asset folder on the first write.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(png);
                    }
                    fetched = true;
                } catch (Exception e) {
                    LimeLog.warning("No image for " + app.getAppName() + ": " + e.getMessage());
                }
            }
            // The grid is redrawn only if at least one new file was written, and only on the UI
            // thread.
            if (fetched) runOnUiThread(adapter::notifyDataSetChanged);
        }).start();
    }

    private void handOff(Intent intent) {
        // The app to move is rebuilt from the intent extras; it is never taken from the host's
        // list.
        NvApp app = new NvApp(intent.getStringExtra("AppName"), intent.getStringExtra("AppId"), intent.getBooleanExtra("HDR", false));
        statusText.setText("در حال انتقال بازی به سرور عمومی . . .");
        // On failure, the error is shown as a long toast and the screen closes; the success path
        // is left to ServerHelper.
        ServerHelper.startOnClaimedServer(this, managerBinder, app, error -> {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        // The refresh is removed first, so it cannot repost itself during teardown.
        handler.removeCallbacks(refresh);
        if (poller != null) poller.stop();
        if (bound) unbindService(serviceConnection);
        super.onDestroy();
    }
}
