/*
 * Start screen that runs one background animator on the root layout and the same light animator on
 * six light images, all together in a single two-second set, then opens MainActivity and finishes
 * itself.
 */
package com.dalvovex.android.filllight.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvovex.android.filllight.FLActivity;
import com.dalvovex.android.filllight.R;

public class AppStartActivity extends FLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_start);

        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_app_start);
        // Each target gets its own inflated animator, since one Animator instance drives only one
        // target.
        Animator bg_anim = AnimatorInflater.loadAnimator(this, R.animator.bg_anim);
        bg_anim.setTarget(layout);

        ImageView light1 = (ImageView) findViewById(R.id.light1);
        ImageView light2 = (ImageView) findViewById(R.id.light2);
        ImageView light3 = (ImageView) findViewById(R.id.light3);
        ImageView light4 = (ImageView) findViewById(R.id.light4);
        ImageView light5 = (ImageView) findViewById(R.id.light5);
        ImageView light6 = (ImageView) findViewById(R.id.light2_2);

        // All six lights inflate the same animator resource, so they run the same animation in
        // step.
        Animator bg_light_anim1 = AnimatorInflater.loadAnimator(this, R.animator.bg_light_anim);
        bg_light_anim1.setTarget(light1);
        Animator bg_light_anim2 = AnimatorInflater.loadAnimator(this, R.animator.bg_light_anim);
        bg_light_anim2.setTarget(light2);
        Animator bg_light_anim3 = AnimatorInflater.loadAnimator(this, R.animator.bg_light_anim);
        bg_light_anim3.setTarget(light3);
        Animator bg_light_anim4 = AnimatorInflater.loadAnimator(this, R.animator.bg_light_anim);
        bg_light_anim4.setTarget(light4);
        Animator bg_light_anim5 = AnimatorInflater.loadAnimator(this, R.animator.bg_light_anim);
        bg_light_anim5.setTarget(light5);
        Animator bg_light_anim6 = AnimatorInflater.loadAnimator(this, R.animator.bg_light_anim);
        bg_light_anim6.setTarget(light6);

        final AnimatorSet animatorSet = new AnimatorSet();
        // The set's duration is applied to every child, overriding whatever the animator resources
        // declare.
        animatorSet.setDuration(2000);
        animatorSet.playTogether(bg_anim, bg_light_anim1, bg_light_anim2,
                bg_light_anim3, bg_light_anim4, bg_light_anim5, bg_light_anim6);

        animatorSet.start();
        // The listener is added after start() but still receives the end, which comes only after
        // the two seconds.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the intro ends, the main screen opens and this activity is removed from the
                // back stack; after Back has closed the intro, nothing opens.
                if (isFinishing())
                    return;
                Intent intent = new Intent(AppStartActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Back finishes without cancelling the set, so the end callback still runs and relies on its
     * isFinishing check.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
