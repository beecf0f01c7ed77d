/*
 * Applies a scene when its button is clicked, ignoring clicks that come within 500 ms of the last
 * accepted one. When the button sits on a pager page, every clickable item on that page is
 * disabled and shown gray for 500 ms. A ToggleFunctionButton also blinks as feedback.
 */
package ch.feller.common.listeners.scene;

import android.view.View;
import android.view.ViewGroup;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Scene;

public class SceneClickListener
        implements View.OnClickListener
{
    /**
     * Static, so the 500 ms window is shared by all instances: a click on one scene also blocks
     * every other scene button. Example: after a click accepted at 1000 ms, a click at 1400 ms
     * gives 400 and is dropped, while one at 1501 ms passes.
     */
    private static long lastClickTime = 0;

    private MainActivity activity;

    private Scene scene;

    public SceneClickListener(MainActivity activity, Scene scene)
    {
        this.activity = activity;
        this.scene = scene;
    }

    @Override
    public void onClick(View v)
    {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastClickTime > 500)
        {
            if (v.getParent() != null)
            {
                // Only the button's grandparent is checked. The page lock applies only when that
                // grandparent has the view_pager_page id, so buttons elsewhere skip it.
                ViewGroup viewPagerPageContainer =
                        (ViewGroup)v.getParent().getParent();

                if (viewPagerPageContainer != null &&
                    viewPagerPageContainer.getId() == R.id.view_pager_page)
                {
                    for (int index=0; index<viewPagerPageContainer.getChildCount(); index++)
                    {
                        View viewPagerPageItem = viewPagerPageContainer.getChildAt(index);
                        if (viewPagerPageItem != null)
                        {
                            final View clickableItem = viewPagerPageItem.findViewById(R.id.clickable_item);
                            if (clickableItem != null)
                            {
                                clickableItem.setEnabled(false);
                                clickableItem.setBackgroundResource(R.color.fellerVeryLightGray);

                                // Restores each item after 500 ms, matching the click window.
                                clickableItem.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        clickableItem.setEnabled(true);
                                        clickableItem.setBackgroundResource(R.drawable.selector_view_pager_page_item);
                                    }
                                }, 500);
                            }
                        }
                    }
                }
            }

            if (v instanceof ToggleFunctionButton)
            {
                ((ToggleFunctionButton)v).blink(3, 100);
            }

            // The window is measured from this moment, before applyScene runs.
            lastClickTime = System.currentTimeMillis();

            ApplicationDataService.getInstance().applyScene(scene);
        }
    }
}
