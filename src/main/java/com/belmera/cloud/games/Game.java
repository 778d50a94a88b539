/*
 * Describes one catalog game, built either from a JSON object or from a Parcel, and passed between
 * screens as a Parcelable. The JSON constructor fills absent keys with defaults and always creates
 * the three lists, which may be empty. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. A nested ImageUrlCollection holds four sizes of one image and
 * picks a display URL by preference.
 */
package com.belmera.cloud.games;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Game implements Parcelable {
    public final int id;
    public final String title;
    public final String titleEn;
    public final String description;
    public final ImageUrlCollection posterImageUrls;
    /**
     * One collection per gallery entry; an entry that is not a JSON object becomes a collection of
     * empty strings.
     */
    public final List<ImageUrlCollection> galleryImageUrls;
    public final List<String> categories;
    public final String ageRating;
    public final String appId;
    public final boolean isNew;
    public final boolean isVip;
    public final boolean hasDubbing;
    public final boolean hasSubtitle;
    public final List<String> trailerVideoUrls;

    /**
     * Absent keys fall back to the org.json defaults: 0 for id, empty strings for text, false for
     * the flags. A missing poster object still yields a non-null collection whose URLs are all
     * empty.
     */
    public Game(JSONObject obj) {
        this.id = obj.optInt("id");
        this.title = obj.optString("title");
        this.titleEn = obj.optString("title_en");
        this.description = obj.optString("description");
        this.posterImageUrls = new ImageUrlCollection(obj.optJSONObject("poster_image_urls"));

        this.galleryImageUrls = new ArrayList<>();
        // A missing or non-array value leaves the list empty rather than null; categories and
        // trailers below follow the same rule.
        JSONArray galleryArr = obj.optJSONArray("gallery_image_urls");
        if (galleryArr != null) {
            for (int i = 0; i < galleryArr.length(); i++) {
                galleryImageUrls.add(new ImageUrlCollection(galleryArr.optJSONObject(i)));
            }
        }

        this.categories = new ArrayList<>();
        JSONArray catArr = obj.optJSONArray("categories");
        if (catArr != null) {
            for (int i = 0; i < catArr.length(); i++) {
                categories.add(catArr.optString(i));
            }
        }

        this.ageRating = obj.optString("age_rating");
        this.appId = obj.optString("app_id", "");
        this.isNew = obj.optBoolean("is_new", false);
        this.isVip = obj.optBoolean("is_vip", false);
        this.hasDubbing = obj.optBoolean("has_dubbing", false);
        this.hasSubtitle = obj.optBoolean("has_subtitle", false);

        this.trailerVideoUrls = new ArrayList<>();
        JSONArray trailerArr = obj.optJSONArray("trailer_video_urls");
        if (trailerArr != null) {
            for (int i = 0; i < trailerArr.length(); i++) {
                trailerVideoUrls.add(trailerArr.optString(i));
            }
        }
    }

    /**
     * Reads fields in the same sequence writeToParcel wrote them; reordering either side, or
     * adding a field to only one of them, shifts every later read. Each flag comes back true for
     * any non-zero byte.
     */
    public Game(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.titleEn = in.readString();
        this.description = in.readString();
        // A null poster written on the other side comes back null here, which both poster getters
        // check for.
        this.posterImageUrls = in.readParcelable(ImageUrlCollection.class.getClassLoader());
        this.galleryImageUrls = in.createTypedArrayList(ImageUrlCollection.CREATOR);
        this.categories = in.createStringArrayList();
        this.ageRating = in.readString();
        this.appId = in.readString();
        this.isNew = in.readByte() != 0;
        this.isVip = in.readByte() != 0;
        this.hasDubbing = in.readByte() != 0;
        this.hasSubtitle = in.readByte() != 0;
        this.trailerVideoUrls = in.createStringArrayList();
    }

    /**
     * The gallery is written as a typed list so the Parcel constructor can rebuild it with
     * ImageUrlCollection.CREATOR.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(titleEn);
        dest.writeString(description);
        dest.writeParcelable(posterImageUrls, flags);
        dest.writeTypedList(galleryImageUrls);
        dest.writeStringList(categories);
        dest.writeString(ageRating);
        dest.writeString(appId);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeByte((byte) (isVip ? 1 : 0));
        dest.writeByte((byte) (hasDubbing ? 1 : 0));
        dest.writeByte((byte) (hasSubtitle ? 1 : 0));
        dest.writeStringList(trailerVideoUrls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Factory Android uses to rebuild games from a Parcel, for example from the list
     * AllGamesActivity reads as an intent extra.
     */
    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    public int getId() { return id; }
    public String getAppId() { return appId; }
    public String getTitle() { return title; }
    public String getTitleEn() { return titleEn; }
    public String getDescription() { return description; }
    /**
     * Returns the preferred poster URL, or an empty string when no poster collection is held.
     */
    public String getPosterImageUrl() { 
        return posterImageUrls != null ? posterImageUrls.getOptimalUrl() : ""; 
    }
    /**
     * Unlike getPosterImageUrl, gives only the full-size URL with no fallback to other sizes, so
     * the result can be empty.
     */
    public String getPosterFullUrl() {
        return posterImageUrls != null ? posterImageUrls.getFullUrl() : "";
    }
    public List<ImageUrlCollection> getGalleryImageUrlCollections() { return galleryImageUrls; }
    public List<String> getCategories() { return categories; }
    public String getAgeRating() { return ageRating; }
    public boolean isNew() { return isNew; }
    public boolean isVip() { return isVip; }
    public boolean hasDubbing() { return hasDubbing; }
    public boolean hasSubtitle() { return hasSubtitle; }
    public List<String> getTrailerVideoUrls() { return trailerVideoUrls; }

    /**
     * Four URLs for one image at different sizes. The JSON constructor makes each one non-null,
     * using an empty string when the object or the key is missing.
     */
    public static class ImageUrlCollection implements Parcelable {
        public final String full;
        public final String large;
        public final String medium;
        public final String thumbnail;

        public ImageUrlCollection(JSONObject obj) {
            if (obj == null) {
                this.full = "";
                this.large = "";
                this.medium = "";
                this.thumbnail = "";
                return;
            }
            this.full = obj.optString("full", "");
            this.large = obj.optString("large", "");
            this.medium = obj.optString("medium", "");
            this.thumbnail = obj.optString("thumbnail", "");
        }

        /**
         * Reads the four strings in the order writeToParcel writes them: full, large, medium,
         * thumbnail.
         */
        public ImageUrlCollection(Parcel in) {
            this.full = in.readString();
            this.large = in.readString();
            this.medium = in.readString();
            this.thumbnail = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(full);
            dest.writeString(large);
            dest.writeString(medium);
            dest.writeString(thumbnail);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ImageUrlCollection> CREATOR = new Creator<ImageUrlCollection>() {
            @Override
            public ImageUrlCollection createFromParcel(Parcel in) {
                return new ImageUrlCollection(in);
            }

            @Override
            public ImageUrlCollection[] newArray(int size) {
                return new ImageUrlCollection[size];
            }
        };

        /**
         * Picks the first non-empty URL among large, medium and full, then falls back to
         * thumbnail. For example, large "" and medium "m.jpg" yields "m.jpg", and if all four are
         * empty the empty thumbnail is returned. It calls isEmpty on each field, so fields must be
         * non-null, as the JSON constructor ensures.
         */
        public String getOptimalUrl() {
            if (!large.isEmpty()) return large;
            if (!medium.isEmpty()) return medium;
            if (!full.isEmpty()) return full;
            return thumbnail;
        }

        /**
         * Returns the full-size URL as stored, which may be empty.
         */
        public String getFullUrl() {
            return full;
        }
    }
}
