/*
 * Shows and controls one switch. onCreateView loads the switch by the tag's item id, then initUi
 * finds the views, sets the header, applies the current state and attaches listeners. Which
 * controls appear depends on switch type and platform: blinds and thermostats get the up/down set,
 * KNX dimmers and blinds get a 0 to 100 bar, and thermostats show a formatted value instead.
 * Commands leave as Action objects through SynchronizationManager. setUiInitialStates runs again
 * after saves and on refreshData.
 */
package ch.feller.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Switch;
import ch.feller.common.fragments.dialog.NumberPickerDialogFragment;
import ch.feller.common.fragments.dialog.OnIndexClickedListener;
import ch.feller.common.listeners.ItemSavedCallback;
import ch.feller.common.listeners.switchRelated.BlindsButtonsSetButtonClickListener;
import ch.feller.common.listeners.switchRelated.FavoritesClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonLongClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonTouchListener;
import ch.feller.common.listeners.switchRelated.ItemChangedCallback;
import ch.feller.common.listeners.switchRelated.SeekBarListener;
import ch.feller.common.tags.ClickableItemTag;
import ch.feller.common.utils.graphics.KnxViewUtils;

/**
 * Detail screen of one switch: on/off/auto buttons, up/down buttons for blinds and thermostats,
 * a brightness or position bar with its value and the favourite star.
 */
public class SwitchDetailsFragment extends CommonFragment implements OnIndexClickedListener, ItemSavedCallback {
    /**
     * Replaced on refreshData; every UI step reads it, so it must be set before initUi runs.
     */
    protected Switch mySwitch;
    /**
     * Fixed in initData and not recomputed on refresh; it selects which stored value getProgress
     * reads.
     */
    protected boolean isRGB;
    protected ToggleFunctionButton onButton, offButton, auto, addToFavorites, upButton, downButton;
    protected View buttonsSet;
    protected SeekBar seekBar;
    protected TextView targetValuePercentage2;
    protected ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_switch_details, container, false);
        // initData must come first because every step of initUi reads mySwitch.
        initData();
        initUi();
        return rootView;
    }

    protected void initData() {
        mySwitch = ApplicationDataService.getInstance().getSwitchById(clickableItemTag.getItemId());
        isRGB = mySwitch.getType() == SynchronizationManager.SwitchTypeRGBLights;
    }

    protected void initUi() {
        scrollView = rootView.findViewById(R.id.scroll_view);
        onButton = rootView.findViewById(R.id.on_button);
        offButton = rootView.findViewById(R.id.off_button);
        auto = rootView.findViewById(R.id.auto_button);
        addToFavorites = rootView.findViewById(R.id.add_to_favorites);
        buttonsSet = rootView.findViewById(R.id.buttons_set);
        upButton = rootView.findViewById(R.id.up_button);
        downButton = rootView.findViewById(R.id.down_button);
        seekBar = rootView.findViewById(R.id.seek_bar);
        targetValuePercentage2 = rootView.findViewById(R.id.target_value_percentage2);

        setHeader();
        setUiInitialStates();
        setEventListeners();
    }

    /**
     * Order matters: the value text reads the seek bar's progress, so the bar is set before the
     * text.
     */
    protected void setUiInitialStates() {
        setFavoritesIcon();
        setButtonsSet();
        setSeekBarInitialState();
        setTargetValueInitialPercentage();
    }

    public void setFavoritesIcon() {
        // Icon variant 1 marks a favourite and 0 a non-favourite.
        addToFavorites.setIcon("1656_Favoriten", mySwitch.isFavorite() ? 1 : 0);
    }

    public void setButtonsSet() {
        KnxViewUtils.setOnOffIcon(onButton, offButton, auto, mySwitch);
        // The set is visible only for blinds and thermostats; blinds get arrow icons, thermostats
        // plus and minus. Variant 1 goes to the button matching isUpDown's sign: positive lights
        // up, negative lights down, zero lights neither.
        boolean blinds = isBlinds();
        buttonsSet.setVisibility(blinds || isThermostat() ? View.VISIBLE : View.GONE);
        upButton.setIcon(blinds ? "1432_Pfeil_Auf" : "1403_Plus", mySwitch.isUpDown() > 0 ? 1 : 0);
        downButton.setIcon(blinds ? "1433_Pfeil_Ab" : "1404_Minus", mySwitch.isUpDown() < 0 ? 1 : 0);
    }

    protected void setSeekBarInitialState() {
        seekBar.setVisibility(hasSeekBar() ? View.VISIBLE : View.GONE);
        // Progress is set even while the bar is hidden, because setTargetValueInitialPercentage
        // reads it back.
        setHorizontalSeekBar(getProgress());
    }

    protected void setHorizontalSeekBar(int percent) {
        seekBar.setProgress(percent);
    }

    protected void setTargetValueInitialPercentage() {
        String unit = ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit();
        if (isThermostat()) {
            // Example: a displayed value of 21 prints as 21.0 followed by the unit; the default
            // locale is used, so the decimal separator may be a comma.
            targetValuePercentage2.setText(String.format("%.1f%s", mySwitch.getDisplayedValue(), unit));
        } else {
            // Other types show the whole-number progress, e.g. 45 followed by the unit.
            targetValuePercentage2.setText(seekBar.getProgress() + unit);
        }
        // The text appears only where a value can be set or read: seek-bar types and thermostats.
        targetValuePercentage2.setVisibility(hasSeekBar() || isThermostat() ? View.VISIBLE : View.GONE);
    }

    protected void setEventListeners() {
        long switchId = mySwitch.getId();
        addToFavorites.setOnTouchListener(new FavoritesClickListener(mySwitch));

        // Each of the three buttons gets a different command constant as its tag before the shared
        // click listener class is attached.
        onButton.setTag(Integer.valueOf(SynchronizationManager.BUTTON_UP));
        offButton.setTag(Integer.valueOf(SynchronizationManager.BUTTON_DOWN));
        auto.setTag(Integer.valueOf(SynchronizationManager.BUTTON_AUTO));
        for (ToggleFunctionButton button : new ToggleFunctionButton[]{onButton, offButton, auto}) {
            button.setOnClickListener(new IncreaseDecreaseButtonClickListener(switchId));
        }
        // On and off also get long-click and touch listeners; the last touch-listener argument is
        // true for on and false for off.
        onButton.setOnLongClickListener(new IncreaseDecreaseButtonLongClickListener(switchId, this));
        offButton.setOnLongClickListener(new IncreaseDecreaseButtonLongClickListener(switchId, this));
        onButton.setOnTouchListener(new IncreaseDecreaseButtonTouchListener(switchId, this, this, true));
        offButton.setOnTouchListener(new IncreaseDecreaseButtonTouchListener(switchId, this, this, false));

        // Blinds use their own touch listener for up and down; other types reuse the
        // increase/decrease touch listener with the same direction flags as on and off.
        if (isBlinds()) {
            // Zeptrion names up/down buttons 3/4, KNX 1/2
            upButton.setTag(Integer.valueOf(CommonApplication.isZeptrion() ? SynchronizationManager.BUTTON_UP : SynchronizationManager.BUTTON_ON));
            downButton.setTag(Integer.valueOf(CommonApplication.isZeptrion() ? SynchronizationManager.BUTTON_DOWN : SynchronizationManager.BUTTON_OFF));
            upButton.setOnTouchListener(new BlindsButtonsSetButtonClickListener(switchId, this, this));
            downButton.setOnTouchListener(new BlindsButtonsSetButtonClickListener(switchId, this, this));
        } else {
            upButton.setOnTouchListener(new IncreaseDecreaseButtonTouchListener(switchId, this, this, true));
            downButton.setOnTouchListener(new IncreaseDecreaseButtonTouchListener(switchId, this, this, false));
        }

        // The first callback sends the bar's progress as a target value; the second only refreshes
        // the text, so the shown number follows the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(new ItemChangedCallback() {
            @Override
            public void onItemChanged() {
                sendTargetValue(seekBar.getProgress());
            }
        }, new ItemChangedCallback() {
            @Override
            public void onItemChanged() {
                setTargetValueInitialPercentage();
            }
        }));

        targetValuePercentage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only for seek-bar types and offers steps of ten from 0 to 100;
                // the current progress is rounded to the nearest step, so 47 gives index 5, i.e.
                // 50.
                if (hasSeekBar()) {
                    NumberPickerDialogFragment dialogFragment = NumberPickerDialogFragment.newInstance(mySwitch.getTitle(), Math.round(seekBar.getProgress() / 10f),
                            NumberPickerDialogFragment.arrayWithDisplayedValues(0, 100, 10, ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit()));
                    // The target fragment lets the picker report back to this fragment, which
                    // implements OnIndexClickedListener.
                    dialogFragment.setTargetFragment(SwitchDetailsFragment.this, 0);
                    dialogFragment.show(getFragmentManager(), "NumberPickerDialogFragment");
                }
            }
        });

        rootView.findViewById(R.id.timer_events).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is passed as source, so if it is shown as a dialog, the events
                // screen opens as a dialog too.
                getMainActivity().getFragmentHelper().showFragment(SwitchDetailsFragment.this, new ClickableItemTag(mySwitch.getTitle(),
                        "showSwitchEvents", null, null, Entity.SWITCH.getValue(), mySwitch.getId(), false), true);
            }
        });
    }

    @Override
    public void onIndexClicked(Fragment fragment, int requestCode, int index) {
        // A picker index converts back to percent: index 7 moves the bar to 70 and sends 70.
        setHorizontalSeekBar(index * 10);
        sendTargetValue(index * 10);
    }

    @Override
    public void onDataSaved() {
        setUiInitialStates();
    }

    @Override
    public void refreshData() {
        mySwitch = ApplicationDataService.getInstance().getSwitchById(clickableItemTag.getItemId());
        // Skipped when the switch no longer exists or the view has not been created yet.
        if (mySwitch != null && rootView != null) {
            setUiInitialStates();
        }
    }

    private void sendTargetValue(int percent) {
        Action action = new Action(mySwitch, SynchronizationManager.CommandTargetValues);
        // Percent is sent as a fraction: 70 becomes 0.7.
        action.setTargetValue(percent / 100f);
        SynchronizationManager.sharedInstance().pushCommand(action);
    }

    private boolean isBlinds() {
        // Blinds and shutters are handled the same way everywhere on this screen.
        return mySwitch.getType() == SynchronizationManager.SwitchTypeBlinds || mySwitch.getType() == SynchronizationManager.SwitchTypeShutters;
    }

    private boolean isThermostat() {
        return mySwitch.getType() == SynchronizationManager.SwitchTypeThermostat;
    }

    /**
     * Only KNX takes absolute values (command 1000) for dimmers, blinds and shutters.
     */
    private boolean hasSeekBar() {
        return !CommonApplication.isZeptrion() && (isBlinds() || mySwitch.getType() == SynchronizationManager.SwitchTypeDimLights);
    }

    public float getTargetValue() {
        return mySwitch.getTargetValue();
    }

    public float getTargetValue2() {
        return mySwitch.getTargetValue2();
    }

    public int getProgress() {
        // The stored fraction is scaled to a whole percent, so 0.456 gives 46; RGB lights read
        // their RGB value instead.
        return Math.round((isRGB ? mySwitch.getRgbSwitchValue() : mySwitch.getTargetValue()) * 100);
    }
}
