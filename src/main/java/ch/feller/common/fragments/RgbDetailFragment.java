/*
 * Runs the detail screen for an RGB switch. It holds one color state as hue, saturation and
 * brightness fields, with an optional color temperature in kelvin, and keeps the color wheel,
 * cursor, RGB sliders, brightness bar, percentage label and preview in step with it. Each input
 * (wheel, RGB sliders, brightness bar) writes the shared fields, redraws the views that depend on
 * them, then calls updateModel. updateModel packs the color as 0xHHSSBB into an Action and pushes
 * it through SynchronizationManager. Widgets whose progress is set by code have their listener
 * detached first, so the change is not treated as user input.
 */
package ch.feller.common.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.components.ColorSlider;
import ch.feller.common.components.RgbColorSample;
import ch.feller.common.components.buttons.ToggleFunctionButton;
import ch.feller.common.components.buttons.ToggleRgbPanelButton;
import ch.feller.common.components.buttons.callbacks.ToggleRgbPanelButtonClickCallback;
import ch.feller.common.data.Action;
import ch.feller.common.data.Switch;
import ch.feller.common.listeners.switchRelated.FavoritesClickListener;
import ch.feller.common.listeners.switchRelated.IncreaseDecreaseButtonClickListener;
import ch.feller.common.listeners.switchRelated.ItemChangedCallback;
import ch.feller.common.listeners.switchRelated.SeekBarListener;
import ch.feller.common.utils.graphics.ColorUtils;
import ch.feller.common.utils.graphics.GraphicsUtils;
import ch.feller.common.utils.graphics.KnxViewUtils;

public class RgbDetailFragment extends SwitchDetailsFragment {

    private float minimumBrightness;
    private SwitchBrightnessSeekBarListener switchSeekBarListener;
    private ColorSeekBarListener redColorChangeListener;
    private ColorSeekBarListener blueColorChangeListener;
    private ColorSeekBarListener greenColorChangeListener;
    private ColorSlider colorSlider;
    private ToggleFunctionButton modeButton;
    private TextView kelvinLabel;
    private RgbColorSample colorFieldView;
    private ToggleRgbPanelButton rgbButton;
    private ToggleRgbPanelButton rgbPanelRgbButton;
    private RelativeLayout rgbSliders;
    /**
     * True when the switch carries a second target value (a color temperature). Float.MAX_VALUE in
     * that value marks RGB mode, and the mode button flips this flag.
     */
    private boolean kelvinMode;
    private ImageView rgbCursor;
    private SeekBar redValueSlider;
    private SeekBar greenValueSlider;
    private SeekBar blueValueSlider;

    private TextView redValueLabel;
    private TextView greenValueLabel;
    private TextView blueValueLabel;
    /**
     * Hue in degrees 0 to 360, with saturation and brightness below in 0 to 1; currentColor is
     * always rebuilt from these three.
     */
    float currentHue;
    private float currentSaturation;
    private float currentBrightness;
    private float currentKelvin;
    private boolean rgbSlidersShown;
    int currentColor;
    /**
     * Starts at 0, which no opaque color from HSVToColor or Color.rgb equals, so the first change
     * always passes the duplicate check in updateModel.
     */
    private int lastSentColor;
    /**
     * The "Change" callback handles each step of a wheel drag and sends only when the switch is
     * ready. The "Changed" callback releases the scroll view and forces a send.
     */
    private ItemChangedCallback colorPickerOnChangeListener;
    private ItemChangedCallback colorPickerOnChangedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rgb_detail, container, false);
        initData();
        // Read after initData and before initUi, because the initial states built from the views
        // depend on the mode.
        kelvinMode =  mySwitch.getTargetValue2() != Float.MAX_VALUE;
        initUi();
        return rootView;
    }

    @Override
    protected void initUi() {

        colorSlider = (ColorSlider) rootView.findViewById(R.id.colorPicker);
        modeButton = (ToggleFunctionButton)rootView.findViewById(R.id.modeButton);
        kelvinLabel = (TextView) rootView.findViewById(R.id.kelvinLabel);

        colorFieldView = (RgbColorSample) rootView.findViewById(R.id.rgbColorSample);

        rgbButton = (ToggleRgbPanelButton) rootView.findViewById(R.id.rgb_button);
        rgbPanelRgbButton = (ToggleRgbPanelButton) rootView.findViewById(R.id.rgb_panel_rgb_button);
        rgbSliders = (RelativeLayout) rootView.findViewById(R.id.rgb_panel);
        rgbCursor = (ImageView) rootView.findViewById(R.id.rgb_cursor);
        redValueSlider = (SeekBar) rootView.findViewById(R.id.seek_bar_red);
        greenValueSlider = (SeekBar) rootView.findViewById(R.id.seek_bar_green);
        blueValueSlider = (SeekBar) rootView.findViewById(R.id.seek_bar_blue);

        redValueLabel = (TextView) rootView.findViewById(R.id.value_red);
        greenValueLabel = (TextView) rootView.findViewById(R.id.value_green);
        blueValueLabel = (TextView) rootView.findViewById(R.id.value_blue);

        // setFonts works on the fields looked up just above, so it must follow them.
        setFonts();
        super.initUi();
    }

    private void setFonts() {
        Typeface tfLight = GraphicsUtils.getLightFont(getActivity());
        GraphicsUtils.assignFont(rgbButton, tfLight);
        GraphicsUtils.assignFont(rgbPanelRgbButton, tfLight);
        GraphicsUtils.assignFont(redValueLabel, tfLight);
        GraphicsUtils.assignFont(greenValueLabel, tfLight);
        GraphicsUtils.assignFont(blueValueLabel, tfLight);
        GraphicsUtils.assignFont(rootView.findViewById(R.id.label_red), tfLight);
        GraphicsUtils.assignFont(rootView.findViewById(R.id.label_green), tfLight);
        GraphicsUtils.assignFont(rootView.findViewById(R.id.label_blue), tfLight);
        GraphicsUtils.assignFont(kelvinLabel, tfLight);
    }

    @Override
    protected void setUiInitialStates() {

        // target value holds hue, saturation and brightness as 0xHHSSBB
        int color = (int) getTargetValue();
        // Decodes the packed byte triple. For example 0x80 gives 128/255*360 ≈ 180.7°, and a low
        // byte of 0x40 gives brightness 64/255 ≈ 0.25.
        currentHue = ((float)((color >> 16) & 0xFF) / 255) * 360;
        currentSaturation = ((color >> 8) & 0xFF) / (float) 255;
        currentBrightness = ((color >> 0) & 0xFF) / (float) 255;
        currentColor = Color.HSVToColor(new float[] {currentHue, currentSaturation, currentBrightness});

        // In kelvin mode hue and saturation are derived from the color temperature, and only the
        // stored brightness byte is kept.
        if (kelvinMode) {
            currentKelvin = getTargetValue2();
            // With no stored temperature, one is estimated from the stored hue and saturation at
            // full brightness. This also happens when the mode button switches from RGB to kelvin.
            if (currentKelvin == Float.MAX_VALUE) {
                currentKelvin = ColorUtils.RGBtoCCT(Color.HSVToColor(new float[] {currentHue, currentSaturation, 1}));
            }
            // Both bounds count as out of range, because the comparisons are <= and >=. Any such
            // value falls back to the default temperature.
            if (currentKelvin <= ColorSlider.MIN_KELVIN_VALUE || currentKelvin >= ColorSlider.MAX_KELVIN_VALUE) {
                currentKelvin = ColorSlider.DEFAULT_KELVIN_VALUE;
            }
            mySwitch.setTargetValue2(currentKelvin);
            currentColor = ColorUtils.CCTtoRGB(currentKelvin);
            // The RGB for the temperature is converted to HSV only to take its hue and saturation.
            // The color is then rebuilt at the stored brightness.
            float[] hsv = new float[] {0f, 0f, 1f};
            Color.colorToHSV(currentColor, hsv);
            currentHue = hsv[0];
            currentSaturation = hsv[1];
            currentColor = Color.HSVToColor(new float[] {currentHue, currentSaturation, currentBrightness});
        }

        // Rebuilds every view from the fields just computed. It also runs again whenever the mode
        // button toggles.
        setFavoritesIcon();
        setTargetValueInitialPercentage();
        setSeekBarInitialState();
        setButtonsSet();
        setModeButtonIcon();
        setColorPickerInitialState();
        setRgbColorStateInitialStet();
        setRgbPanelValues();

        setRgbButtonInitialState();
        setRgbCursorInitialState();
        kelvinLabel.setVisibility(isRGB && kelvinMode ? View.VISIBLE : View.GONE);
    }

    private void setRgbColorStateInitialStet() {
        colorFieldView.setColor(currentColor);
    }

    private void setRgbButtonInitialState() {
        rgbButton.setVisibility(kelvinMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Places the cursor on the color wheel in polar form: the angle is the hue and the radius is
     * saturation times half the wheel diameter, offset by the wheel's padding.
     */
    private void setRgbCursorInitialState() {
        int colorCircleHalfDimen = (int) getResources().getDimension(R.dimen.color_picker_dimen) / 2;
        int colorCircleLeftPadding = (int) getResources().getDimension(R.dimen.color_picker_left);
        int colorCircleTopPadding = (int) getResources().getDimension(R.dimen.color_picker_top);
        int rgbCursorSize = (int) getResources().getDimension(R.dimen.rgb_cursor_dimen);
        int kelvinCursorHeight = GraphicsUtils.getPixelsFromDp(getMainActivity(), 50);

        float angle = currentHue;
        float saturation = currentSaturation;

        if (kelvinMode) {
            // in kelvin mode the cursor sits on a fixed radius within the slider gap
            saturation = 0.75f;
            // Maps the temperature linearly into the slider gap, given as fractions of a turn,
            // then converts to degrees. The minimum kelvin lands at the gap start and the midpoint
            // halfway across the gap.
            angle = ((ColorSlider.PLANE_SLIDER_GAP_START + (ColorSlider.PLANE_SLIDER_GAP_END - ColorSlider.PLANE_SLIDER_GAP_START)*(currentKelvin - ColorSlider.MIN_KELVIN_VALUE) / (ColorSlider.MAX_KELVIN_VALUE - ColorSlider.MIN_KELVIN_VALUE)))*360;
            rgbCursor.setRotation(angle);
            // Rounds to the nearest 10 K. For example 2734.6 becomes 273.46, rounds to 273, and
            // shows 2730K.
            kelvinLabel.setText(String.format("%dK", Math.round(currentKelvin / 10) * 10));
        } else {
            rgbCursor.setMinimumHeight(0);
            rgbCursor.setRotation(0);
            // RGB mode writes the Float.MAX_VALUE marker, so onCreateView will open this switch in
            // RGB mode next time.
            mySwitch.setTargetValue2(Float.MAX_VALUE);
        }

        // Subtracting 90° puts hue 0 at the top of the wheel, growing clockwise because screen y
        // points down. Hue 90 gives cos 1 and sin 0, the right edge.
        float angle2 = angle - 90;

        double cosA = Math.cos(Math.toRadians(angle2));
        double sinA = Math.sin(Math.toRadians(angle2));

        // Example: half diameter 100, left padding 10, top padding 20, hue 90, saturation 0.5.
        // This gives cursorX = 50+100+10 = 160 and cursorY = 0+100+20 = 120.
        int cursorX = (int) (cosA * saturation * colorCircleHalfDimen) + colorCircleHalfDimen + colorCircleLeftPadding;
        int cursorY = (int) (sinA * saturation * colorCircleHalfDimen) + colorCircleHalfDimen + colorCircleTopPadding;


        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rgbCursor.getLayoutParams();
        lp.leftMargin = (int) cursorX - (rgbCursorSize / 2);
        // The kelvin cursor is a 50 dp tall rotated bar; the RGB cursor is square. The top margin
        // centres whichever height is used.
        lp.height = kelvinMode ? kelvinCursorHeight : rgbCursorSize;
        lp.topMargin = (int) (cursorY - lp.height / 2);
        rgbCursor.setLayoutParams(lp);
        rgbCursor.setBackgroundColor(currentColor);
    }

    private void setColorPickerInitialState() {
        colorSlider.setKelvinMode(kelvinMode);
        colorSlider.setHue(currentHue);
        colorSlider.setSaturation(currentSaturation);
        colorSlider.setKelvin(currentKelvin);
    }

    @Override
    public void setButtonsSet() {
        // Brightness 0 counts as off and anything above as on. The two icons always get opposite
        // values.
        boolean on = currentBrightness > 0;
        offButton.setIcon("1493_Aus", on ? 0d : 1d);
        onButton.setIcon("1492_Ein", on ? 1d : 0d);
    }

    private void setRgbPanelValues() {
        // Only updates while the panel is open. Listeners are detached so that setProgress does
        // not run ColorSeekBarListener, which would recompute the color and send a command.
        if (isRGB && rgbSliders.getVisibility() == View.VISIBLE) {
            int r = Color.red(currentColor);
            int g = Color.green(currentColor);
            int b = Color.blue(currentColor);

            redValueSlider.setOnSeekBarChangeListener(null);
            greenValueSlider.setOnSeekBarChangeListener(null);
            blueValueSlider.setOnSeekBarChangeListener(null);

            redValueSlider.setProgress(r);
            greenValueSlider.setProgress(g);
            blueValueSlider.setProgress(b);

            redValueLabel.setText("" + r);
            greenValueLabel.setText("" + g);
            blueValueLabel.setText("" + b);

            redValueSlider.setOnSeekBarChangeListener(redColorChangeListener);
            greenValueSlider.setOnSeekBarChangeListener(greenColorChangeListener);
            blueValueSlider.setOnSeekBarChangeListener(blueColorChangeListener);


        }
    }

    @Override
    protected void setSeekBarInitialState() {
        // Brightness 0 to 1 becomes a percentage, so 0.25 gives 25.
        int progress = Math.round(currentBrightness * 100);
        setHorizontalSeekBar(progress);
    }

    @Override
    protected void setHorizontalSeekBar(int percent) {
        // Detached so that setting the position from code does not run the brightness listener and
        // send a command.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(percent);
        seekBar.setOnSeekBarChangeListener(switchSeekBarListener);
    }

    @Override
    protected void setTargetValueInitialPercentage() {
        int percent = (int) Math.round(currentBrightness * 100);
        String percentage = percent + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit();
        targetValuePercentage2.setText(percentage);
    }

    private void setModeButtonIcon() {
        if (isRGB) {
            modeButton.setVisibility(View.VISIBLE);
            if (kelvinMode) {
                modeButton.setText("K", 1.0);
            } else {
                modeButton.setText("RGB", 1.0);
            }
        } else {
            modeButton.setVisibility(View.GONE);
        }
    }

    private void showRgbPanel() {
        rgbButton.setVisibility(View.GONE);
        rgbSliders.setVisibility(View.VISIBLE);
        setRgbPanelValues();
    }

    private void closeRgbPanel() {
        rgbSliders.setVisibility(View.GONE);
        rgbButton.setRgbPanelMode(false);
        rgbButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setEventListeners() {
        addToFavorites.setOnTouchListener(new FavoritesClickListener(mySwitch));

        onButton.setTag(Integer.valueOf(3));
        onButton.setOnClickListener(new IncreaseDecreaseButtonClickListener(mySwitch.getId()));

        offButton.setTag(Integer.valueOf(4));
        offButton.setOnClickListener(new IncreaseDecreaseButtonClickListener(mySwitch.getId()));

        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the RGB panel and rebuilds the whole screen for the other mode from the
                // switch's target values.
                kelvinMode = !kelvinMode;
                rgbSliders.setVisibility(View.GONE);
                setUiInitialStates();
            }
        });

        // The index selects the channel each slider edits: 0 red, 1 green, 2 blue.
        redColorChangeListener = new ColorSeekBarListener(0);
        greenColorChangeListener = new ColorSeekBarListener(1);
        blueColorChangeListener = new ColorSeekBarListener(2);

        // Created only once, so repeated calls keep the same callback objects on the wheel.
        if (colorPickerOnChangeListener == null) {
            colorPickerOnChangeListener = new ColorValueChangeCallback();
        }

        if (colorPickerOnChangedListener == null) {
            colorPickerOnChangedListener = new ColorValueChangedCallback(this);
        }

        colorSlider.setOnColorChangeListener(colorPickerOnChangeListener);
        colorSlider.setOnColorChangedListener(colorPickerOnChangedListener);

        rgbButton.setCallback(new ToggleRgbPanelButtonClickCallback() {
            @Override
            public void toggleRgbPanel(boolean rgbPanelMode) {
                // The closed-panel button opens the panel only when it reports it is not in panel
                // mode. The button inside the panel always closes it.
                if (!rgbPanelMode) {
                    showRgbPanel();
                }
            }
        });

        rgbPanelRgbButton.setCallback(new ToggleRgbPanelButtonClickCallback() {
            @Override
            public void toggleRgbPanel(boolean rgbPanelMode) {
                closeRgbPanel();
            }
        });

        // The brightness listener is created and attached only on the first call.
        if (switchSeekBarListener == null) {
            switchSeekBarListener = new SwitchBrightnessSeekBarListener();
            seekBar.setOnSeekBarChangeListener(switchSeekBarListener);
        }

    }

    /**
     * Sends only when the switch is ready or the caller forces it, and only if the RGB color
     * differs from the last one sent. Forced calls come from the end-of-gesture callbacks;
     * per-step updates pass false.
     */
    private void updateModel(boolean force) {
        if ((SynchronizationManager.sharedInstance().isSwitchReady(mySwitch.getId()) || force) && lastSentColor != currentColor) {
            Action a = new Action(mySwitch, 1000);
            // pack hue, saturation and brightness as 0xHHSSBB
            int colorValue = (int) (currentHue * 255f / 360f) << 16 | (int) (currentSaturation * 255f) << 8 | (int) (currentBrightness * 255f);
            a.setTargetValue(colorValue);
            SynchronizationManager.sharedInstance().pushCommand(a);
            // The duplicate check compares RGB colors, not the packed value, so an HSV change that
            // yields the same RGB is not sent again.
            lastSentColor = currentColor;
        }
    }

    private class ColorValueChangedCallback implements ItemChangedCallback {
        private CommonFragment fragment;

        private ColorValueChangedCallback(CommonFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemChanged() {
            Switch mySwitch = RgbDetailFragment.this.mySwitch;
            // The gesture is over: the scroll view may intercept touches again, and the final
            // color is sent regardless of readiness.
            scrollView.requestDisallowInterceptTouchEvent(false);
            updateModel(true);
        }
    }

    private class ColorValueChangeCallback implements ItemChangedCallback {
        @Override
        public void onItemChanged() {
            // Keeps the scroll view from taking vertical drags while the wheel is being moved.
            scrollView.requestDisallowInterceptTouchEvent(true);

            // Picking a color while brightness is 0 switches to full brightness, so the chosen
            // color is visible and sent as on.
            if (currentBrightness == 0) {
                currentBrightness = 1;
            }

            currentHue = colorSlider.getHue();
            currentSaturation = colorSlider.getSaturation();
            currentColor = Color.HSVToColor(new float[] { currentHue, currentSaturation, currentBrightness });
            currentKelvin = colorSlider.getKelvin();
            // In kelvin mode the temperature overrides the wheel's hue and saturation, computed
            // the same way as in setUiInitialStates.
            if (kelvinMode) {
                mySwitch.setTargetValue2(currentKelvin);
                currentColor = ColorUtils.CCTtoRGB(currentKelvin);
                float[] hsv = new float[] {0f, 0f, 1f};
                Color.colorToHSV(currentColor, hsv);
                currentHue = hsv[0];
                currentSaturation = hsv[1];
                currentColor = Color.HSVToColor(new float[] {currentHue, currentSaturation, currentBrightness});

            }

            colorFieldView.setColor(currentColor);
            setRgbCursorInitialState();
            setRgbPanelValues();


            // The brightness bar and label are refreshed because brightness may have just been
            // raised from 0.
            setSeekBarInitialState();
            setTargetValueInitialPercentage();
            updateModel(false);
        }
    }

    /**
     * Edits one RGB channel and converts the result back to HSV. The first callback forces a send;
     * the second rebuilds the color and sends only when the switch is ready.
     */
    private class ColorSeekBarListener extends SeekBarListener {
        public ColorSeekBarListener(final int colorPosition) {
            super(new ItemChangedCallback() {
                @Override
                public void onItemChanged() {
                    Switch mySwitch = RgbDetailFragment.this.mySwitch;
                    updateModel(true);
                }
            }, new ItemChangedCallback() {
                @Override
                public void onItemChanged() {

                    // The two untouched channels come from the current color. For example
                    // (200,100,50) with red set to 120 becomes rgb(120,100,50), giving hue ≈
                    // 42.9°, saturation ≈ 0.58 and brightness ≈ 0.47.
                    int r = Color.red(currentColor);
                    int g = Color.green(currentColor);
                    int b = Color.blue(currentColor);

                    if (colorPosition == 0) {
                        r = redValueSlider.getProgress();
                        redValueLabel.setText("" + r);
                    }
                    if (colorPosition == 1) {
                        g = greenValueSlider.getProgress();
                        greenValueLabel.setText("" + g);
                    }

                    if (colorPosition == 2) {
                        b = blueValueSlider.getProgress();
                        blueValueLabel.setText("" + b);
                    }

                    currentColor = Color.rgb(r, g, b);
                    float[] hsv = new float[] { 0f, 0f, 1f };
                    Color.colorToHSV(currentColor, hsv);
                    currentHue = hsv[0];
                    currentSaturation = hsv[1];
                    // Unlike the wheel, the RGB sliders also set brightness, so the percentage
                    // label and brightness bar are updated below.
                    currentBrightness = hsv[2];

                    String percentage = Math.round(currentBrightness * 100) + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit();
                    targetValuePercentage2.setText(percentage);

                    // Detached so that moving the brightness bar from code does not run its own
                    // listener.
                    seekBar.setOnSeekBarChangeListener(null);
                    seekBar.setProgress(RgbDetailFragment.this.getProgress());
                    seekBar.setOnSeekBarChangeListener(switchSeekBarListener);

                    colorFieldView.setColor(currentColor);
                    setRgbCursorInitialState();

                    updateModel(false);
                }
            }
            );
        }
    }

    /**
     * The first callback refreshes the on/off icons and forces a send. The second rescales
     * progress to brightness while keeping hue and saturation.
     */
    protected class SwitchBrightnessSeekBarListener extends SeekBarListener {
        private SwitchBrightnessSeekBarListener() {
            super(new ItemChangedCallback() {
                      @Override
                      public void onItemChanged() {
                          Switch mySwitch = RgbDetailFragment.this.mySwitch;
                          KnxViewUtils.setOnOffIcon(onButton, offButton, auto, mySwitch);

                          updateModel(true);
                      }
                  }, new ItemChangedCallback() {
                      @Override
                      public void onItemChanged() {
                          // Progress 0 to 100 maps to brightness 0 to 1, so 40 gives 0.4.
                          currentBrightness = (float) (seekBar.getProgress() / 100.0);
                          currentColor = Color.HSVToColor(new float[] { currentHue, currentSaturation, currentBrightness });

                          int percent = (int) Math.round(currentBrightness * 100);
                          String percentage = percent + ApplicationDataService.getInstance().getSwitchTypesKnx().getUnitOfTheSwitch(mySwitch).getUnit();
                          targetValuePercentage2.setText(percentage);

                          colorFieldView.setColor(currentColor);
                          setRgbCursorInitialState();
                          // Keeps the RGB slider values in step when the panel is open, because
                          // the brightness change alters all three channels.
                          setRgbPanelValues();

                          updateModel(false);

                      }
                  }

            );
        }


    }
}
