/*
 * Holds pricing and balance limits as one lazily created shared object. updateFromJSON overwrites
 * each field from its JSON key and keeps the current value when the key is missing or not a
 * number.
 */
package com.belmera.cloud;

import android.util.Log;

import org.json.JSONObject;

public class AppConfig {
    private static final String TAG = "AppConfig";
    public static AppConfig instance;

    // Defaults (overridden by updateFromJSON)
    public int costPerMinute = 5000;
    public int coinsPerMinute = 20;
    public int minimumBalanceToStart = 10000;
    
    public int minRechargeAmount = 30000;

    /**
     * Synchronized so two threads making the first call at once do not each build a separate
     * object.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public void updateFromJSON(JSONObject data) {
        if (data == null) {
            Log.w(TAG, "updateFromJSON called with null data. Using default values.");
            return;
        }
        
        // Use the JSON value, falling back to the current value
        costPerMinute = data.optInt("cost_per_minute", costPerMinute);
        coinsPerMinute = data.optInt("coins_per_minute", coinsPerMinute);
        minimumBalanceToStart = data.optInt("minimum_balance_to_start", minimumBalanceToStart);
        minRechargeAmount = data.optInt("min_recharge_amount", minRechargeAmount);
        
        Log.i(TAG, "AppConfig updated: Cost=" + costPerMinute + ", Coins=" + coinsPerMinute + ", MinBalance=" + minimumBalanceToStart + ", MinRecharge=" + minRechargeAmount);
    }

    public int getCostPerMinute() {
        return costPerMinute;
    }
}
