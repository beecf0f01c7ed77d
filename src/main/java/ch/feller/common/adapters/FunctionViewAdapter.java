/*
 * Builds consumer rows, wiring their two function buttons to listeners chosen by switch type and
 * key operation mode, and lets a long press steer a switch by device tilt. getLongClickListener
 * registers the accelerometer and stores the switch in angleSwitch; onSensorChanged compares each
 * angle with the first reading after the press and pushes a command only when it changes;
 * turnOffAngleControler unregisters, sends 0 if a command was running, and clears the state.
 */
package ch.feller.common.adapters;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.data.Action;
import ch.feller.common.data.Entity;
import ch.feller.common.data.Switch;
import ch.feller.common.data.menus.CommonMenuItem;
import ch.feller.common.fragments.CommonFragment;
import ch.feller.common.helpers.ConditionsHelper;
import ch.feller.common.listeners.switchRelated.BlindsButtonsSetButtonClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonLongClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonTouchListener;
import ch.feller.common.listeners.switchRelated.ToggleButtonClickListener;
import ch.feller.common.utils.graphics.KnxViewUtils;
import ch.feller.common.utils.settings.SettingsManager;

/**
 * Consumer rows with their function buttons. A long press on a row lets the device angle move
 * the consumer: tilting up from the angle at the press moves it up, tilting down moves it down,
 * and the release stops it.
 */
public class FunctionViewAdapter extends ListViewAdapter implements SensorEventListener {
    /**
     * Degrees of tilt, either way from the start angle, needed before a movement command is sent;
     * a tilt back inside this band sends command 0.
     */
    private static final float ANGLE_THRESHOLD = 10f;

    /**
     * Switch under angle control, or null when none; its null state is what isAngleControlActive
     * and onSensorChanged test.
     */
    private Switch angleSwitch;
    /**
     * Last command pushed for angleSwitch, so each change is sent once; 0 means no movement
     * command is running.
     */
    private int angleCommand;
    /**
     * Angle of the first sensor reading after the long press; NaN until that reading arrives.
     */
    private float startAngle;

    public FunctionViewAdapter(CommonFragment fragment) {
        super(fragment);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        CommonMenuItem item = items.get(position);
        ToggleFunctionButton first = (ToggleFunctionButton) view.findViewById(R.id.toggle_button_1);
        ToggleFunctionButton second = (ToggleFunctionButton) view.findViewById(R.id.toggle_button_2);
        if (first == null || second == null || item.getEntity().equals(Entity.SCENE.getValue())) {
            return view;
        }
        Switch mySwitch = item.getMySwitch();
        // Buttons control the switch only on switch rows outside select and edit mode.
        boolean controls = mySwitch != null && item.getEntity().equals(Entity.SWITCH.getValue())
                && !isSelectMode() && !getFragment().isEditMode();
        // Rows are recycled, so listeners bound for an earlier item are removed first; otherwise a
        // button could act on another switch.
        first.setOnClickListener(null);
        first.setOnLongClickListener(null);
        second.setOnClickListener(null);
        second.setOnLongClickListener(null);
        first.setLongClickable(false);
        second.setLongClickable(false);
        first.setFocusable(false);
        first.setClickable(controls);
        second.setClickable(controls);
        setTouchListener(first, null);
        setTouchListener(second, null);
        if (!controls) {
            if (item.getEntity().equals(Entity.ACTION_OBJECT.getValue())) {
                showCommand(second, ApplicationDataService.getInstance().getActionById(item.getItemId()));
            }
            return view;
        }

        long id = mySwitch.getId();
        int type = mySwitch.getType();
        int buttons = SettingsManager.getInstance().getKeyOperationMode(type);
        // Both buttons share one listener and are told apart by tag: upTag and upTag + 1, i.e. 1
        // and 2, or 3 and 4 when isZeptrion is true.
        if ((type == 5 || type == 6) && buttons > 1) {
            int upTag = CommonApplication.isZeptrion() ? 3 : 1;
            BlindsButtonsSetButtonClickListener listener = new BlindsButtonsSetButtonClickListener(id, fragment, null);
            view.findViewById(R.id.toggle_column_1).setVisibility(View.VISIBLE);
            first.setTag(Integer.valueOf(upTag));
            // The icon state marks the running direction: upDown above 0 lights the first button,
            // below 0 the second.
            first.setIcon("1616_Endlage_Oben", mySwitch.isUpDown() > 0 ? 1 : 0);
            setTouchListener(first, listener);
            second.setTag(Integer.valueOf(upTag + 1));
            second.setIcon("1617_Endlage_Unten", mySwitch.isUpDown() < 0 ? 1 : 0);
            setTouchListener(second, listener);
        } else if ((type == 1 || type == 3) && buttons > 1) {
            view.findViewById(R.id.toggle_column_1).setVisibility(View.VISIBLE);
            KnxViewUtils.setOnOffIcon(second, first, null, mySwitch);
            first.setTag(Integer.valueOf(SynchronizationManager.BUTTON_DOWN));
            second.setTag(Integer.valueOf(SynchronizationManager.BUTTON_UP));
            for (ToggleFunctionButton button : new ToggleFunctionButton[]{first, second}) {
                button.setOnClickListener(new IncreaseDecreaseButtonClickListener(id));
                button.setOnLongClickListener(new IncreaseDecreaseButtonLongClickListener(id, fragment));
                setTouchListener(button, new IncreaseDecreaseButtonTouchListener(id, fragment, null, button == second));
            }
        } else if (ConditionsHelper.getSwitchesWithPlusMinusButtons(mySwitch)) {
            view.findViewById(R.id.toggle_column_1).setVisibility(View.VISIBLE);
            // an icon would hide the text
            first.setIcon(null, 0);
            first.setText("-", 0);
            setTouchListener(first, new IncreaseDecreaseButtonTouchListener(id, fragment, null, false));
            second.setIcon(null, 0);
            second.setText("+", 0);
            setTouchListener(second, new IncreaseDecreaseButtonTouchListener(id, fragment, null, true));
        } else {
            // Single toggle: type 4 shows the brightness from getRgbSwitchValue as icon state,
            // other types the target value.
            second.setIcon(item.getSymbol(), type == 4 ? mySwitch.getRgbSwitchValue() : mySwitch.getTargetValue());
            setTouchListener(second, new ToggleButtonClickListener(id));
        }
        return view;
    }

    /**
     * A pressed button keeps the listener that saw the press, so its release is not lost when
     * an answer redraws the row.
     */
    private static void setTouchListener(View button, View.OnTouchListener listener) {
        if (!button.isPressed()) {
            button.setOnTouchListener(listener);
        }
    }

    /**
     * Shows an action's command on the button: its title as text when there is one, else its
     * symbol as icon; with neither the button is left as it was.
     */
    private void showCommand(ToggleFunctionButton button, Action action) {
        String title = ApplicationDataService.getInstance().getTitleForAction(action);
        String symbol = ApplicationDataService.getInstance().getSymbolForAction(action);
        if (title != null) {
            button.setIcon(null, 0);
            button.setText(title, 0);
        } else if (symbol != null) {
            button.setIcon(symbol, 0);
        }
    }

    /**
     * Returns null unless the row is a switch, gesture control is on in settings, and both the
     * switch and the fragment's clickable item tag pass the device-angle condition; callers must
     * handle null.
     */
    public View.OnLongClickListener getLongClickListener(CommonMenuItem item) {
        final Switch mySwitch = item.getMySwitch();
        if (mySwitch == null || !item.getEntity().equals(Entity.SWITCH.getValue()) || !SettingsManager.getInstance().getGestureControlUsed()
                || !ConditionsHelper.getTargetValueControlByDeviceAngleCondition(mySwitch)
                || !ConditionsHelper.getTargetValueControlByDeviceAngleCondition(fragment.getClickableItemTag().getIdentifier())) {
            return null;
        }
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // Control starts only if an accelerometer exists and registration succeeds; the
                // long press is consumed either way.
                if (sensor != null && manager.registerListener(FunctionViewAdapter.this, sensor, SensorManager.SENSOR_DELAY_UI)) {
                    angleSwitch = mySwitch;
                    // Clearing command and start angle makes the first reading the reference, so
                    // tilt is measured from how the device was held at the press.
                    angleCommand = 0;
                    startAngle = Float.NaN;
                    setAngleControllerVisible(true);
                }
                return true;
            }
        };
    }

    public boolean isAngleControlActive() {
        return angleSwitch != null;
    }

    /**
     * With no control active it only unregisters and hides the controller; otherwise command 0 is
     * sent first if a movement command was last pushed, so the release stops the movement.
     */
    public void turnOffAngleControler() {
        ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        if (angleSwitch != null && angleCommand != 0) {
            SynchronizationManager.sharedInstance().pushCommand(new Action(angleSwitch, 0));
        }
        angleSwitch = null;
        setAngleControllerVisible(false);
    }

    private void setAngleControllerVisible(boolean visible) {
        View angleController = fragment.getAngleController();
        if (angleController != null) {
            angleController.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (angleSwitch == null) {
            return;
        }
        // tilt of the device's top edge around its horizontal axis
        float angle = (float) Math.toDegrees(Math.atan2(event.values[1], event.values[2]));
        if (Float.isNaN(startAngle)) {
            startAngle = angle;
        }
        // Types 5 and 6 use commands 257 and 258 unless isZeptrion is true; all other cases use 5
        // and 6.
        boolean knxBlinds = !CommonApplication.isZeptrion() && (angleSwitch.getType() == 5 || angleSwitch.getType() == 6);
        int command = 0;
        // Example: start 20°, reading 32° gives +12 > 10 and the first command of the pair; 25°
        // gives +5 and command 0; 5° gives -15 and the second.
        if (angle - startAngle > ANGLE_THRESHOLD) {
            command = knxBlinds ? 257 : 5;
        } else if (angle - startAngle < -ANGLE_THRESHOLD) {
            command = knxBlinds ? 258 : 6;
        }
        // Only a change is pushed, so a steady tilt sends one command rather than one per reading.
        if (command != angleCommand) {
            angleCommand = command;
            SynchronizationManager.sharedInstance().pushCommand(new Action(angleSwitch, command));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
