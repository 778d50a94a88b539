/*
 * Shows one catalogue game from the Game in the intent and starts it when Play is pressed.
 * onCreate fills the texts, tag visibility, poster, a thumbnail gallery and an optional trailer,
 * then binds to ComputerManagerService. play() needs that binding and hands the game to
 * ServerHelper, either on the dedicated host named in the intent or on a claimed server. The
 * binding is released in onDestroy.
 */
package com.belmera.cloud.games;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.belmera.cloud.MoonlightGlideModule;
import com.belmera.cloud.R;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.utils.ServerHelper;
import com.bumptech.glide.Glide;


/** One game of the catalogue: poster, texts, tags, gallery and trailer, and its play button. */
public class GameDetailsActivity extends AppCompatActivity {
    public Game game;
    /** The dedicated host the game is shown for; null for a public server. */
    public String computerUuid;
    public boolean isSpecialUser;
    public Button playButton;
    /**
     * Set only while the service is connected; until then Play does nothing.
     */
    public ComputerManagerService.ComputerManagerBinder managerBinder;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean bound;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            managerBinder = (ComputerManagerService.ComputerManagerBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            managerBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_details);
        game = getIntent().getParcelableExtra("extra_game");
        computerUuid = getIntent().getStringExtra("extra_computer_uuid");
        // A details screen for a dedicated host belongs to a dedicated user; the stream screen's intent copies this.
        isSpecialUser = computerUuid != null || getIntent().getBooleanExtra("IS_SPECIAL_USER", false);
        // Writes the result back, so later reads of this intent see it even when it came only from
        // the uuid.
        getIntent().putExtra("IS_SPECIAL_USER", isSpecialUser);
        // The check comes after the extras, so the intent is updated even when the screen closes
        // at once.
        if (game == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tv_game_title)).setText(game.getTitle());
        ((TextView) findViewById(R.id.tv_game_description)).setText(game.getDescription());
        ((TextView) findViewById(R.id.tv_game_categories)).setText(String.join(" ، ", game.getCategories()));
        ((TextView) findViewById(R.id.tv_game_age_rating)).setText(game.getAgeRating());
        findViewById(R.id.tv_game_dubbing).setVisibility(game.hasDubbing() ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_game_subtitle).setVisibility(game.hasSubtitle() ? View.VISIBLE : View.GONE);
        load(game.getPosterImageUrl(), findViewById(R.id.img_game_poster));

        LinearLayout gallery = findViewById(R.id.gallery_container);
        for (Game.ImageUrlCollection image : game.getGalleryImageUrlCollections()) {
            ImageView view = new ImageView(this);
            // Each thumbnail takes the platform's thumbnail size and is cropped to fill it.
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(android.R.dimen.thumbnail_width),
                    getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height)));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            gallery.addView(view);
            load(image.getOptimalUrl(), view);
        }

        VideoView trailer = findViewById(R.id.video_trailer);
        // Only the first trailer URL is ever played; with no URL the player is hidden.
        if (game.getTrailerVideoUrls().isEmpty()) {
            trailer.setVisibility(View.GONE);
        } else {
            AmnMediaController controller = new AmnMediaController(this);
            controller.setAnchorView(trailer);
            trailer.setMediaController(controller);
            trailer.setVideoURI(Uri.parse(game.getTrailerVideoUrls().get(0)));
        }
        playButton = findViewById(R.id.btn_play);
        playButton.setOnClickListener(v -> play());
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // onServiceConnected.
        bound = bindService(new Intent(this, ComputerManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * With a dedicated host, its app for this game starts there; otherwise a server is claimed for the game
     * (the user's running game is handed back by the claim and resumed).
     */
    private void play() {
        // A press before the service connects is ignored.
        if (managerBinder == null) return;
        NvApp wanted = new NvApp(game.getTitleEn(), game.getAppId(), false);
        // Errors from either path are shown as a long toast.
        java.util.function.Consumer<String> failed = error -> Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        // A uuid the manager does not know counts as no dedicated host, so a server is claimed
        // instead.
        ComputerDetails computer = computerUuid == null ? null : managerBinder.getComputer(computerUuid);
        if (computer == null) ServerHelper.startOnClaimedServer(this, managerBinder, wanted, failed);
        else ServerHelper.startOnComputer(this, managerBinder, computer, wanted, failed);
    }

    @Override
    protected void onDestroy() {
        if (bound) unbindService(serviceConnection);
        super.onDestroy();
    }

    private void load(String url, ImageView view) {
        // A missing URL leaves the view's current image.
        if (url == null || url.isEmpty()) return;
        // The signature is part of Glide's cache key, so a changed signature makes a cached image
        // load again; the placeholder shows until the image arrives.
        Glide.with(this).load(url).signature(new MoonlightGlideModule.WeeklyCacheSignature())
                .placeholder(R.drawable.photo002).into(view);
    }
}
