/*
 * Shows banner images in a RecyclerView and reports taps to a listener, with behaviour switched by
 * isSpecialUser. In normal mode the action button is hidden and a banner tap passes the item's
 * link to the listener, doing nothing if that link is null or empty; in special mode the button is
 * shown and a tap on either the banner or the button passes null. onBindViewHolder reads the flag
 * for the button, the click handler reads it again at tap time, and setSpecialUser updates it and
 * rebinds every item. getItemId derives stable IDs from link and image URL.
 */
package com.belmera.cloud.games;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belmera.cloud.MoonlightGlideModule;
import com.belmera.cloud.PcView;
import com.belmera.cloud.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * MainSliderAdapter - main banner slider.
 * Supports a "Special" mode where buttons and links are overridden.
 */
public class MainSliderAdapter extends RecyclerView.Adapter<MainSliderAdapter.SliderViewHolder> {

    public final Context context;
    /**
     * Kept as given and may be null; getItemCount then returns 0, so RecyclerView asks for no
     * positions to bind or identify.
     */
    public final List<PcView.SliderItem> sliderItems;
    /**
     * May be null, in which case every tap is ignored.
     */
    public final OnSliderItemClickListener listener;

    // Whether the user is in special mode
    public boolean isSpecialUser = false;

    /**
     * Receives either a non-empty link or null, never an empty string, because empty links are
     * filtered before the call.
     */
    public interface OnSliderItemClickListener {
        // link is null in special mode
        void onSliderItemClick(String link);
    }

    /**
     * Banner loads use 2-byte RGB_565 pixels, no crossfade on recycled slides, and software
     * bitmaps.
     */
    public static final RequestOptions GLIDE_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig();

    public MainSliderAdapter(Context context,
                             List<PcView.SliderItem> sliderItems,
                             OnSliderItemClickListener listener,
                             boolean isSpecialUser) {
        this.context = context;
        this.sliderItems = sliderItems;
        this.listener = listener;
        this.isSpecialUser = isSpecialUser;

        // getItemId must be consistent per item because stable IDs are on; saved scroll state is
        // applied only once items exist.
        setHasStableIds(true);
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    }

    /**
     * Looks up the banner image and action button once per inflation of item_main_slider.
     */
    public static class SliderViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public Button actionButton;

        public SliderViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.slider_image_view);
            actionButton = itemView.findViewById(R.id.btn_slider_action);
        }
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_main_slider, parent, false);
        return new SliderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        PcView.SliderItem item = sliderItems.get(position);

        // getOptimalUrl is called only when the item has an image; otherwise imageUrl stays null
        // and that null is passed to Glide.
        String imageUrl = null;
        if (item.image != null) {
            imageUrl = item.image.getOptimalUrl();
        }

        // Unlike the game poster loads, no thumbnail or placeholder is requested here.
        Glide.with(context)
                .load(imageUrl)
                .apply(GLIDE_OPTS)
                .signature(new MoonlightGlideModule.WeeklyCacheSignature())
                .into(holder.imageView);

        // --- SPECIAL USER LOGIC ---
        if (isSpecialUser) {
            // Show the button with the "exclusive games" label
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText("بازی های اختصاصی");
        } else {
            // Normal user logic
            holder.actionButton.setVisibility(View.GONE);

        }

        // --- CLICK HANDLING ---
        // Same listener for the item and the button, handles normal vs special clicks
        View.OnClickListener clickAction = v -> {
            // The flag is read when tapped, so a mode change through setSpecialUser alters click
            // behaviour even for slides bound before it.
            if (listener != null) {
                if (isSpecialUser) {
                    // --- SPECIAL CLICK ---
                    // Passing null signals special mode
                    listener.onSliderItemClick(null);
                } else if (item.link != null && !item.link.isEmpty()) {
                    // --- NORMAL CLICK ---
                    listener.onSliderItemClick(item.link);
                }
            }
        };

        // The button is GONE in normal mode, so only the banner gets taps there; in special mode
        // both views lead to the same null callback.
        holder.itemView.setOnClickListener(clickAction);
        holder.actionButton.setOnClickListener(clickAction);
    }

    @Override
    public int getItemCount() {
        return (sliderItems != null) ? sliderItems.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Link is mixed in before the image URL, each by XOR of its String hash then
        // multiplication by a fixed constant with wrapping overflow; a null item, or one with
        // neither field, returns the seed. The ID ignores isSpecialUser, so toggling modes keeps
        // every ID and holders are rebound in place.
        PcView.SliderItem s = sliderItems.get(position);
        long h = 1469598103934665603L;
        if (s != null) {
            String image = (s.image != null) ? s.image.getOptimalUrl() : null;
            String link = s.link;

            if (link != null) h = (h ^ link.hashCode()) * 1099511628211L;
            if (image != null) h = (h ^ image.hashCode()) * 1099511628211L;
        }
        return h;
    }

    // Updates the mode and redraws the slider
    public void setSpecialUser(boolean isSpecial) {
        this.isSpecialUser = isSpecial;
        // Setting the flag alone would change only click behaviour; this rebind of every item is
        // what makes the button's visibility and text follow the new mode.
        notifyDataSetChanged(); // Refresh UI to hide/show buttons
    }
}
