/*
 * Binds a list of Game objects into grid cells, each showing a Glide-loaded poster, the title, and
 * an age-rating label, VIP badge and dubbing/subtitle tags that are shown or hidden per game.
 * RecyclerView calls onCreateViewHolder to inflate item_game_grid and look up its views once, then
 * onBindViewHolder to fill them for each position. getItemId supplies stable IDs derived from
 * title and poster URL. Tapping a cell opens GameDetailsActivity with the game and serverUuid,
 * which setServerUuid may change at any time because the click handler reads the field only when
 * tapped.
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
 * GamesGridAdapter - grid of game posters with age rating, VIP badge
 * and "Dubbing" / "Subtitle" tags.
 */
public class GamesGridAdapter extends RecyclerView.Adapter<GamesGridAdapter.GameViewHolder> {

    public final Context context;
    /**
     * Holds the caller's list itself rather than a copy, so later changes to it must be followed
     * by a notify call; a null argument becomes an empty list, giving an item count of zero.
     */
    public final List<Game> games;
    /**
     * Stays null until setServerUuid is called, and a null value is still put into the intent as
     * the computer UUID extra.
     */
    public String serverUuid;

    /**
     * Shared by every poster load: RGB_565 uses 2 bytes per pixel instead of 4, dontAnimate skips
     * the crossfade on recycled cells, and bitmaps stay in software memory rather than hardware.
     */
    public static final RequestOptions GLIDE_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig();

    public GamesGridAdapter(Context context, List<Game> games) {
        this.context = context;
        this.games = (games != null) ? games : new ArrayList<>();

        // Stable IDs let RecyclerView match items across data changes, so getItemId must give the
        // same value for the same game; PREVENT_WHEN_EMPTY holds back saved scroll state until the
        // list has items.
        setHasStableIds(true);
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    }

    public void setServerUuid(String uuid) {
        this.serverUuid = uuid;
    }

    /**
     * Looks up the cell's views once per inflated layout so binding does no lookups; each ID must
     * exist in item_game_grid, since findViewById returns null otherwise.
     */
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        public ImageView posterView;
        public TextView titleView;
        public TextView ageRatingView;
        public TextView vipBadgeView;
        public TextView tagDubbingView;
        public TextView tagSubtitleView;

        public GameViewHolder(View itemView) {
            super(itemView);
            posterView = itemView.findViewById(R.id.img_poster_grid);
            titleView = itemView.findViewById(R.id.tv_title_grid);
            ageRatingView = itemView.findViewById(R.id.tv_age_rating_grid);
            vipBadgeView = itemView.findViewById(R.id.tv_vip_badge_grid);

            tagDubbingView = itemView.findViewById(R.id.tv_tag_dubbing);
            tagSubtitleView = itemView.findViewById(R.id.tv_tag_subtitle);
        }
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game_grid, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
        Game game = games.get(position);

        // The poster request below adds a MoonlightGlideModule signature to Glide's cache key,
        // shows a quarter-size thumbnail first, and shows photo002 until an image arrives.
        holder.titleView.setText(game.getTitle());

        // Load poster
        Glide.with(context)
                .load(game.getPosterImageUrl())
                .apply(GLIDE_OPTS)
                .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                .thumbnail(0.25f)
                .placeholder(R.drawable.photo002)
                .into(holder.posterView);

        // Age rating
        String ageRating = game.getAgeRating();
        // Null and empty ratings both hide the label; this and each check below sets visibility in
        // both branches because a recycled holder keeps whatever state the previous game left.
        if (ageRating != null && !ageRating.isEmpty()) {
            holder.ageRatingView.setText(ageRating);
            holder.ageRatingView.setVisibility(View.VISIBLE);
        } else {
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
            holder.tagDubbingView.setVisibility(View.GONE);
        }

        if (game.hasSubtitle()) {
            holder.tagSubtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.tagSubtitleView.setVisibility(View.GONE);
        }

        // The lambda captures this position's game, so each bind replaces the listener a recycled
        // holder had for its earlier game.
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
        // Starts from a fixed seed and, for each non-null field, XORs in its String hash and
        // multiplies by a fixed constant, letting overflow wrap; a game with null title and URL
        // returns the seed unchanged, and games are told apart only by these two fields.
        Game g = games.get(position);
        long h = 1469598103934665603L;
        if (g.getTitle() != null) h = (h ^ g.getTitle().hashCode()) * 1099511628211L;
        if (g.getPosterImageUrl() != null)
            h = (h ^ g.getPosterImageUrl().hashCode()) * 1099511628211L;
        return h;
    }
}
