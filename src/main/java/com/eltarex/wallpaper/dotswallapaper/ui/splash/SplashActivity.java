/*
 * Runs the launch screen: it animates a 7 by 7 grid of dots in a diagonal wave, starts three
 * coroutines on the lifecycle scope, and can route to home or login based on the Firebase sign-in
 * state. Dots are found by generated resource names, hidden, and then scaled and faded in with
 * staggered delays. openNextScreen is public and is not called anywhere in this class, so leaving
 * the splash depends on an outside caller. When it runs, it tags Crashlytics with the signed-in
 * user id, starts the chosen screen with a fade, and finishes this activity.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import com.eltarex.wallpaper.dotswallapaper.R;
import com.eltarex.wallpaper.dotswallapaper.ui.home.HomeActivity;
import com.eltarex.wallpaper.dotswallapaper.ui.login.LoginActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.tracking.ConstraintTrackingRoutine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.coroutines.SplashNavigationCoroutine;

public final class SplashActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);

        // Dots are looked up by name, gridDot0 through gridDot48. Names missing from the layout
        // are skipped, so the list can hold fewer than 49 views.
        List<View> dots = new ArrayList<>();
        int i = 0;
        while (i < 49) {
            View dot = findViewById(getResources().getIdentifier("gridDot" + i, "id", getPackageName()));
            if (dot != null) {
                // Zero scale and alpha keep each dot invisible until its animation starts.
                dot.setScaleX(0f);
                dot.setScaleY(0f);
                dot.setAlpha(0f);
                dots.add(dot);
            }
            i++;
        }

        int index = 0;
        Iterator<View> it = dots.iterator();
        while (it.hasNext()) {
            View dot = it.next();
            // This guards against the counter wrapping negative, which cannot happen with at most
            // 49 entries.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            // Row and column come from the dot's position in the list, not from its resource
            // number, so skipped ids shift later dots. Dots on the same anti-diagonal start
            // together: index 10 gives row 1, column 3 and a 200 ms delay, while index 48 gives a
            // 600 ms delay.
            int row = index / 7;
            int col = index % 7;
            long delay = (row + col) * 50L;
            dot.animate().scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(delay).setDuration(400L).setInterpolator(new OvershootInterpolator()).start();
            index++;
        }

        TextView logo = findViewById(R.id.tvLogo);
        TextView subtitle = findViewById(R.id.tvSubtitle);

        // Each launched coroutine receives this activity. SplashNavigationCoroutine also returns the
        // editor's preview bitmap (kind 2), so its result type is Object and it is passed raw here.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new SplashNavigationCoroutine(this, null, 0));
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new SplashNavigationCoroutine(this, null, 1));
        // The third coroutine receives the logo and subtitle views along with this activity.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConstraintTrackingRoutine(logo, subtitle, this, null, 3));
    }

    public final void openNextScreen() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // The Crashlytics user id is set only when someone is signed in.
        if (user != null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            String uid = user.getUid();
            crashlytics.setUserId(uid);
        }

        Class<?> destination;
        // A signed-in user goes to HomeActivity and anyone else goes to LoginActivity.
        if (user != null) {
            destination = HomeActivity.class;
        } else {
            destination = LoginActivity.class;
        }
        Intent intent = new Intent(this, destination);
        startActivity(intent);
        // The fade transition replaces the default one for this switch and must follow
        // startActivity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();
    }
}
