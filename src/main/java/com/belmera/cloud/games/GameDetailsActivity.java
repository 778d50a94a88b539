package com.belmera.cloud.games;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.belmera.cloud.MoonlightGlideModule;
import com.belmera.cloud.R;
import com.bumptech.glide.Glide;

/** One game of the catalogue: poster, texts, tags, gallery and trailer, and its play button. */
public class GameDetailsActivity extends AppCompatActivity {
    public Game game;
    /** The dedicated host the game is shown for; null for a public server. */
    public String computerUuid;
    public boolean isSpecialUser;
    public Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_details);
        game = getIntent().getParcelableExtra("extra_game");
        computerUuid = getIntent().getStringExtra("extra_computer_uuid");
        isSpecialUser = getIntent().getBooleanExtra("IS_SPECIAL_USER", false);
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
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(android.R.dimen.thumbnail_width),
                    getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height)));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            gallery.addView(view);
            load(image.getOptimalUrl(), view);
        }

        VideoView trailer = findViewById(R.id.video_trailer);
        if (game.getTrailerVideoUrls().isEmpty()) {
            trailer.setVisibility(View.GONE);
        } else {
            AmnMediaController controller = new AmnMediaController(this);
            controller.setAnchorView(trailer);
            trailer.setMediaController(controller);
            trailer.setVideoURI(Uri.parse(game.getTrailerVideoUrls().get(0)));
        }
        playButton = findViewById(R.id.btn_play);
    }

    private void load(String url, ImageView view) {
        if (url == null || url.isEmpty()) return;
        Glide.with(this).load(url).signature(new MoonlightGlideModule.WeeklyCacheSignature())
                .placeholder(R.drawable.photo002).into(view);
    }
}
