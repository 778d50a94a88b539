/*
 * Shows a two-column grid of games passed in through the launching intent, narrowed by an optional
 * category key. The intent supplies the game list, a server UUID and the category. onCreate
 * filters the list, sets the header title to match the filter, and hands the result and the UUID
 * to a GamesGridAdapter.
 */
package com.belmera.cloud.games;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmera.cloud.R;

import java.util.ArrayList;
import java.util.List;

public class AllGamesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_games);

        Toolbar toolbar = findViewById(R.id.toolbar_all_games);
        TextView headerTitle = findViewById(R.id.tv_header_title);
        ImageButton btnBack = findViewById(R.id.btn_back);
        
        // A missing list leaves filteredGames empty, so the grid shows nothing and the default
        // title stays.
        ArrayList<Game> gamesList = getIntent().getParcelableArrayListExtra("extra_games_list");
        String serverUuid = getIntent().getStringExtra("extra_computer_uuid");
        String category = getIntent().getStringExtra("extra_category");

        List<Game> filteredGames = new ArrayList<>();
        // Default title, kept when no category is given and every game is shown.
        String displayTitle = "همه بازی \u200cها";

        if (gamesList != null) {
            if (category != null && !category.isEmpty()) {
                // This key selects games by their isNew flag; any other non-empty value is matched
                // as a category name, and its string becomes the header title.
                if (category.equals("FILTER_KEY_NEW_GAMES")) {
                    for (Game game : gamesList) {
                        if (game.isNew()) {
                            filteredGames.add(game);
                        }
                    }
                    displayTitle = "پرطرفدارترین";
                } else {
                    for (Game game : gamesList) {
                        // Games without a category list are skipped; a match needs an entry
                        // exactly equal to the key.
                        if (game.getCategories() != null && game.getCategories().contains(category)) {
                            filteredGames.add(game);
                        }
                    }
                    displayTitle = category;
                }
            } else {
                filteredGames.addAll(gamesList);
            }
        }

        if (headerTitle != null) {
            headerTitle.setText(displayTitle);
        }

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> onBackPressed());
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view_all_games);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setHasFixedSize(true);
        // With item animations off and up to 24 off-screen item views cached, scrolling back over
        // recent items does not rebind them.
        recyclerView.setItemAnimator(null);
        recyclerView.setItemViewCacheSize(24);

        GamesGridAdapter adapter = new GamesGridAdapter(this, filteredGames);
        // The UUID is null if the intent carried no such extra.
        adapter.setServerUuid(serverUuid);
        recyclerView.setAdapter(adapter);
    }
}
