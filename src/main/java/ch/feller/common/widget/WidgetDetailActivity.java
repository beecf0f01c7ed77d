/*
 * Shows the detail screen for a single switch, chosen by the intent extras "entity" and "itemId".
 * onCreate accepts only the switch entity, notes whether this is a fresh start, and shrinks the
 * toolbar to 36 dp with the header font. On the first resume after a fresh start, onResume looks
 * up the switch and opens either the RGB or the plain detail fragment, closing the activity if no
 * switch matches. Back presses pop pushed fragments and finish once only the first one remains.
 */
package ch.feller.common.widget;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Switch;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.ViewUtils;

public class WidgetDetailActivity extends MainActivity {
    /**
     * Whether the switch detail fragment should be shown on resume (only on a fresh start).
     */
    private boolean redrawOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the layout id is already set when the superclass's
        // creation code runs.
        layoutId = R.layout.activity_widget_detail;
        super.onCreate(savedInstanceState);

        // we need to get the correct type, check the extras
        String extraEntity = getIntent().getStringExtra("entity");

        if (extraEntity == null || !extraEntity.equals(Entity.SWITCH.getValue())) {
            // nothing to see here;
            finish();
        }
        // A null bundle means a fresh launch rather than a recreation, so the detail fragment is
        // opened once and not again over restored state.
        redrawOnResume = savedInstanceState == null;
        // change toolbar height in activity
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            params.height = GraphicsUtils.getPixelsFromDp(WidgetDetailActivity.this, 36);
            toolbar.setLayoutParams(params);
            TextView titleView = toolbar.findViewById(R.id.toolbar_title);
            GraphicsUtils.assignFont(titleView, GraphicsUtils.getHeaderFont(WidgetDetailActivity.this));
        }
    }

    @Override
    protected void onResume() {
        // override show homepage on MainActivity resume
        showHomepageOnResume = false;

        // Called after clearing showHomepageOnResume so the superclass resume sees the overridden
        // value.
        super.onResume();

        if (redrawOnResume) {
            // Cleared first so later resumes, such as returning from another app, do not open a
            // second detail fragment.
            redrawOnResume = false;
            // A missing "itemId" extra falls back to 0.
            long itemId = getIntent().getLongExtra("itemId", 0);
            Switch requestedSwitch = ApplicationDataService.getInstance().getSwitchById(itemId);
            if (requestedSwitch != null) {
                // decide which fragment to open based on switch type (4 = RGB switch)
                String tagFragment = requestedSwitch.getType() == 4 ? "showRgbSwitchDetails" : "showSwitchDetails";
                ClickableItemTag tag = new ClickableItemTag(requestedSwitch.getTitle(), tagFragment,
                        null, null, Entity.SWITCH.getValue(), itemId, true);
                fragmentHelper.showFragment(tag, false);
            } else {
                // nothing to see here;
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // More than one entry means a fragment was pushed on top of the first detail fragment;
        // otherwise the whole activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
            ViewUtils.closeKeyboard(this);
        } else {
            finish();
        }
    }

    @Override
    public int getViewPagerPageItemsCount() {
        return 4;
    }
}
