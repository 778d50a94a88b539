/*
 * Checks that Game reads a server JSON object into its getters and keeps the same values after a
 * Parcel round trip. It also checks that AppConfig merges partial updates into its defaults.
 * Robolectric supplies working Parcel and org.json classes.
 */
package com.belmera.cloud.games;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.belmera.cloud.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void gameSurvivesJsonAndParcel() throws Exception {
        // The gallery array mixes an object with the number 3, and categories mix a string with
        // the number 5, so entries of the wrong type are covered.
        Game game = new Game(new JSONObject("{\"id\":4,\"title\":\"عنوان\",\"title_en\":\"Title\",\"app_id\":\"12\","
                + "\"poster_image_urls\":{\"medium\":\"m\",\"full\":\"f\"},\"gallery_image_urls\":[{\"thumbnail\":\"t\"},3],"
                + "\"categories\":[\"action\",5],\"age_rating\":\"+16\",\"is_vip\":true,\"has_subtitle\":true,"
                + "\"trailer_video_urls\":[\"v\"]}"));
        Parcel parcel = Parcel.obtain();
        game.writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end, so it is rewound before CREATOR reads the
        // same bytes back.
        parcel.setDataPosition(0);
        Game copy = Game.CREATOR.createFromParcel(parcel);
        for (Game g : new Game[] {game, copy}) {
            assertEquals(4, g.getId());
            assertEquals("12", g.getAppId());
            assertEquals("m", g.getPosterImageUrl());
            assertEquals("f", g.getPosterFullUrl());
            assertEquals(2, g.getGalleryImageUrlCollections().size());
            assertEquals("t", g.getGalleryImageUrlCollections().get(0).getOptimalUrl());
            // The numeric gallery entry still yields a collection, and its optimal URL is empty.
            assertEquals("", g.getGalleryImageUrlCollections().get(1).getOptimalUrl());
            assertEquals("5", g.getCategories().get(1));
            assertTrue(g.isVip() && g.hasSubtitle() && !g.hasDubbing() && !g.isNew());
            assertEquals("v", g.getTrailerVideoUrls().get(0));
        }
        assertEquals("", new Game(new JSONObject()).getPosterImageUrl());
    }

    @Test
    public void appConfigKeepsValuesTheServerLeavesOut() throws Exception {
        AppConfig config = new AppConfig();
        config.updateFromJSON(new JSONObject().put("cost_per_minute", 6000));
        config.updateFromJSON(null);
        // A null update, like an object without those keys, leaves 20 coins per minute and the
        // 30000 minimum recharge as they were.
        assertEquals(6000, config.getCostPerMinute());
        assertEquals(20, config.coinsPerMinute);
        assertEquals(30000, config.minRechargeAmount);
        assertSame(AppConfig.getInstance(), AppConfig.getInstance());
    }
}
