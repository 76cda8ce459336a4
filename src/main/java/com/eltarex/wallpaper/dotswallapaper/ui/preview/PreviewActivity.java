/*
 * Shows a full-screen preview of one wallpaper theme and sets up a button that either applies it
 * or asks the user to upgrade. The theme config comes from a JSON extra when one is present;
 * otherwise it comes from a preset looked up by theme id. With neither, the activity closes before
 * binding any views. The premium flag from the intent is combined with the user's plan to choose
 * the badge visibility and the button label and icon. The same renderer and config feed both the
 * deferred preview drawing and the apply listener.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.preview;

import app.core.CallbackAdapter;
import core.ViewPostAction;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.eltarex.wallpaper.dotswallapaper.R;
import com.eltarex.wallpaper.dotswallapaper.data.UserPlanManager;
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig;
import com.google.android.material.button.MaterialButton;

import com.google.gson.reflect.TypeToken;

import app.util.DotGridRenderer;

import app.wallpaper.ThemePresets;

import com.google.gson.Gson;

import actions.PreviewApplyListener;

public final class PreviewActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new CallbackAdapter(this, 29));
        String themeId = getIntent().getStringExtra("extra_theme_id");
        // A missing id becomes the empty string, so the length check below works and the apply
        // listener never receives a null id.
        if (themeId == null) {
            themeId = "";
        }

        String encoded = getIntent().getStringExtra("extra_config_json");
        boolean isPremium = getIntent().getBooleanExtra("extra_is_premium", false);

        DotGridRenderer renderer = new DotGridRenderer(this, 9);
        ThemeConfig config;

        // The JSON extra takes precedence over the id, so an intent carrying both previews the
        // decoded config, not the preset.
        if (encoded != null) {
            Gson serializer = new Gson();
            config = serializer.fromJson(encoded, TypeToken.get(ThemeConfig.class));
        } else if (themeId.length() > 0) {
            config = ThemePresets.byId(themeId);
        } else {
            // The return is required: without it the rest of onCreate would run with no config.
            finish();
            return;
        }

        ImageView previewImg = findViewById(R.id.ivFullPreview);
        ImageButton backBtn = findViewById(R.id.btnBack);

        MaterialButton applyBtn = findViewById(R.id.btnApply);

        ImageView premiumBadge = findViewById(R.id.ivPremiumBadge);
        boolean userPremium = UserPlanManager.INSTANCE.isPremium(this);

        // The badge shows only for a premium theme viewed by a non-premium user; every other
        // combination hides it.
        if (isPremium && !userPremium) {
            premiumBadge.setVisibility(View.VISIBLE);
        } else {
            premiumBadge.setVisibility(View.GONE);
        }

        if (isPremium && !userPremium) {
            applyBtn.setText("Upgrade to Premium");
            applyBtn.setIconResource(R.drawable.premium_icon);
        } else {
            applyBtn.setText("Apply Wallpaper");
            applyBtn.setIcon(null);
        }

        // Drawing is queued on the image view's message queue instead of running inside onCreate.
        previewImg.post(new ViewPostAction(previewImg, renderer, config, 6));

        backBtn.setOnClickListener(v -> finish());
        // The listener gets both premium flags, the raw id and JSON, and the renderer and config
        // already used for the preview.
        applyBtn.setOnClickListener(new PreviewApplyListener(isPremium, userPremium, this, themeId, encoded, renderer, config));
    }
}
