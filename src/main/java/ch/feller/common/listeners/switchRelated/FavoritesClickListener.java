/*
 * Toggles the favorite flag of either a switch or a scene on click, saves it through
 * ApplicationDataService, and updates the ToggleFunctionButton icon to match.
 */
package ch.feller.common.listeners.switchRelated;

import android.view.View;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Switch;

public class FavoritesClickListener extends CommonSwitchButtonClickListener
{
    private Scene scene;


    public FavoritesClickListener(Switch mySwitch)
    {
        super(mySwitch.getId());
    }


    /**
     * Leaves switchId at 0. A non-null scene makes onClick take the scene path.
     */
    public FavoritesClickListener(Scene scene)
    {
        this.scene = scene;
    }


    @Override
    public void onClick(final View v)
    {
        if (this.scene == null)
        {
            handleSwitch(v);
        }
        else
        {
            handleScene(v);
        }
    }


    private void handleScene(final View v)
    {
        // The flag is flipped and saved before the icon is set, so the icon shows the saved state.
        // The view must be a ToggleFunctionButton.
        scene.setFavorite(!scene.isFavorite());
        ApplicationDataService.getInstance().updateScene(scene);

        ((ToggleFunctionButton)v).setIcon("1656_Favoriten", this.scene.isFavorite() ? 1.0 : 0.0);
    }


    private void handleSwitch(final View v)
    {
        // The switch is fetched again by id; if it no longer exists, nothing changes.
        Switch mySwitch = ApplicationDataService.getInstance().getSwitchById(switchId);
        if (mySwitch != null)
        {
            mySwitch.setFavorite(!mySwitch.isFavorite());
            ApplicationDataService.getInstance().updateSwitch(mySwitch);

            // Update button-image
            ((ToggleFunctionButton)v).setIcon("1656_Favoriten", mySwitch.isFavorite() ? 1.0 : 0.0);
        }
    }
}
