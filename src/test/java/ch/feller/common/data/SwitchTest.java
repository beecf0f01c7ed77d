/*
 * Unit tests for the value rules of Switch, run without Android. of() builds a switch from a type
 * code and a target value.
 */
package ch.feller.common.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The value rules the step buttons and the RGB commands rest on. */
public class SwitchTest {
    private static Switch of(int type, float target) {
        Switch s = new Switch();
        s.setType(type);
        s.setTargetValue(target);
        return s;
    }

    @Test
    public void stepsMoveByATenthAndStopExactlyAtTheLimitsTheHoldTimerWaitsFor() {
        // Ten steps up from 0 must land exactly on the maximum. An eleventh step must leave the
        // value at 1.
        Switch dimmer = of(3, 0);
        for (int i = 0; i < 10; i++) {
            dimmer.increaseDecreaseTargetValue(true);
        }
        assertEquals(dimmer.getMaximum(), dimmer.getTargetValue(), 0);
        dimmer.increaseDecreaseTargetValue(true);
        assertEquals(1f, dimmer.getTargetValue(), 0);
        // 0.05 minus a tenth would go below the range, so the step stops exactly at the minimum.
        dimmer.setTargetValue(0.05f);
        dimmer.increaseDecreaseTargetValue(false);
        assertEquals(dimmer.getMinimum(), dimmer.getTargetValue(), 0);
    }

    @Test
    public void thermostatStepsHalfDegreesWithinItsRangeAndAnUnsetValueStaysUnset() {
        // 34.8 plus half a degree is capped at 35, and 21 minus one step gives 20.5.
        Switch thermostat = of(10, 34.8f);
        thermostat.increaseDecreaseTargetValue(true);
        assertEquals(35f, thermostat.getTargetValue(), 0);
        thermostat.setTargetValue(21f);
        thermostat.increaseDecreaseTargetValue(false);
        assertEquals(20.5f, thermostat.getTargetValue(), 0);
        // Stepping a displayed value that was never set leaves it at Float.MAX_VALUE.
        thermostat.increaseDecreaseDisplayValue(true);
        assertEquals(Float.MAX_VALUE, thermostat.getDisplayedValue(), 0);
        thermostat.setTargetValue(5f);
        // 5 stepped down stays at 5, the lower limit.
        thermostat.increaseDecreaseTargetValue(false);
        assertEquals(5f, thermostat.getTargetValue(), 0);
    }

    @Test
    public void rgbValueIsTheBrightnessByteOfThePackedHueSaturationBrightness() {
        // In 0x3366CC the brightness byte is 0xCC = 204, and 204 / 255 = 0.8. In 0xFFFF00 that
        // byte is 0, giving 0.
        assertEquals(0xCC / 255f, of(4, 0x3366CC).getRgbSwitchValue(), 0);
        assertEquals(0f, of(4, 0xFFFF00).getRgbSwitchValue(), 0);
    }
}
