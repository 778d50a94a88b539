/*
 * Binds Game objects into horizontal slider cells that show a poster with per-game age-rating, VIP
 * and dubbing/subtitle overlays; no title view exists in this cell. onCreateViewHolder inflates
 * item_game_slider and caches its views in GameViewHolder, onBindViewHolder fills them for a
 * position, and getItemId gives stable IDs from title and poster URL. A tap opens
 * GameDetailsActivity with the game and the serverUuid value read at tap time, so setServerUuid
 * can be called before or after binding.
 */
package com.belmera.cloud.games;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belmera.cloud.MoonlightGlideModule;
import com.belmera.cloud.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * GamesSliderAdapter - horizontal slider of game posters with age rating,
 * VIP badge and "Dubbing" / "Subtitle" tags.
 */
public class GamesSliderAdapter extends RecyclerView.Adapter<GamesSliderAdapter.GameViewHolder> {

    public final Context context;
    /**
     * The caller's list is kept by reference; changes to it need a notify call, and a null
     * argument becomes an empty list so the count is zero.
     */
    public final List<Game> games;
    public String serverUuid;

    /**
     * Shared by every poster load: 2-byte RGB_565 pixels, no crossfade when cells are recycled,
     * and bitmaps kept out of hardware memory.
     */
    public static final RequestOptions GLIDE_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig();

    public GamesSliderAdapter(Context context, List<Game> games) {
        this.context = context;
        this.games = (games != null) ? games : new ArrayList<>();

        // getItemId must stay consistent for the same game because stable IDs are on; saved scroll
        // state waits until the list is non-empty.
        setHasStableIds(true);
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    }

    public void setServerUuid(String uuid) {
        this.serverUuid = uuid;
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game_slider, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
        // The poster request adds a MoonlightGlideModule signature to the cache key, shows a
        // quarter-size thumbnail first, and shows photo002 until an image arrives.
        Game game = games.get(position);

        // Load poster
        Glide.with(context)
                .load(game.getPosterImageUrl())
                .apply(GLIDE_OPTS)
                .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                .thumbnail(0.25f)
                .placeholder(R.drawable.photo002)
                .into(holder.posterView);

        // Age rating
        if (game.getAgeRating() != null && !game.getAgeRating().isEmpty()) {
            holder.ageRatingView.setText(game.getAgeRating());
            holder.ageRatingView.setVisibility(View.VISIBLE);
        } else {
            // The hide branch matters because holders are reused: a view last bound to a rated
            // game would otherwise keep that game's label.
            holder.ageRatingView.setVisibility(View.GONE);
        }

        // --- VIP Badge ---
        if (game.isVip()) {
            holder.vipBadgeView.setVisibility(View.VISIBLE);
            holder.vipBadgeView.setText("VIP");
        } else {
            holder.vipBadgeView.setVisibility(View.GONE);
        }

        // --- Dubbing / Subtitle tags ---
        if (game.hasDubbing()) {
            holder.tagDubbingView.setVisibility(View.VISIBLE);
        } else {
            // Each tag is set in both branches for the same reuse reason, so no tag leaks from one
            // game to the next.
            holder.tagDubbingView.setVisibility(View.GONE);
        }

        if (game.hasSubtitle()) {
            holder.tagSubtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.tagSubtitleView.setVisibility(View.GONE);
        }

        // Captures this position's game; the serverUuid field is read only when tapped, and a null
        // value is still put as the extra.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, GameDetailsActivity.class);
            intent.putExtra("extra_game", game);
            intent.putExtra("extra_computer_uuid", serverUuid);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public long getItemId(int position) {
        // The title feeds the ID even though this cell never shows it; each non-null field is
        // XORed in by String hash then multiplied by a fixed constant with wrapping overflow, and
        // null title and URL leave the seed unchanged.
        Game g = games.get(position);
        long h = 1469598103934665603L;
        if (g.getTitle() != null) h = (h ^ g.getTitle().hashCode()) * 1099511628211L;
        if (g.getPosterImageUrl() != null)
            h = (h ^ g.getPosterImageUrl().hashCode()) * 1099511628211L;
        return h;
    }

    /**
     * Caches the slider cell's views once per inflation; each ID must exist in item_game_slider,
     * since findViewById returns null otherwise.
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        public ImageView posterView;
        public TextView ageRatingView;
        public TextView vipBadgeView;
        public TextView tagDubbingView;
        public TextView tagSubtitleView;

        public GameViewHolder(View itemView) {
            super(itemView);
            posterView = itemView.findViewById(R.id.img_poster_slider);
            ageRatingView = itemView.findViewById(R.id.tv_age_rating_slider);
            vipBadgeView = itemView.findViewById(R.id.tv_vip_badge_slider);

            tagDubbingView = itemView.findViewById(R.id.tv_tag_dubbing_slider);
            tagSubtitleView = itemView.findViewById(R.id.tv_tag_subtitle_slider);
        }
    }
}
