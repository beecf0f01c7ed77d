/*
 * Base activity that locks small-screen devices to portrait and reports each pause and resume to
 * the application-wide transition timer, so a pause followed by another activity's resume stops
 * the timer again.
 */
package ch.feller.common.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import ch.feller.common.CommonApplication;
import ch.feller.common.widget.WidgetDetailActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Find out if we're running on a large screen device.
     * 
     * @return if the activity is running on a large screen or tablet device
     */
    public boolean isLargeScreen() {
        // Masks out the size bits of screenLayout, so both large and xlarge layouts count as
        // large.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Completely hide the titlebar
     */
    public void hideTitleBarCompletely() {
        // requestWindowFeature only takes effect when called before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // WidgetDetailActivity is exempt and keeps following the device orientation.
        if (!isLargeScreen() && !(this instanceof WidgetDetailActivity)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


	@Override
	protected void onResume() {
		super.onResume();
		CommonApplication.getInstance().stopActivityTransitionTimer();
	}

    @Override
    protected void onPause() {
        super.onPause();
        CommonApplication.getInstance().startActivityTransitionTimer();
    }
}
