/*
 * Runs inside Android's animation framework, which calls applyTransformation on every frame, so
 * the bar follows the animation's interpolator and duration.
 */
package vs.shelion.elochess;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a ProgressBar's progress from "from" to "to" over the animation's duration.
 */
public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Blends linearly and then truncates toward zero: from 0 to 100 at time 0.255 gives 25.5,
        // which is set as 25, and time 1 lands exactly on "to".
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
