/*
 * Checks that the started app has package ch.feller.knx, that isZeptrion is false, and that
 * SynchronizationManager's shared instance is a KnxSynchronizationManager.
 */
package ch.feller.knx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.feller.common.AppTestSupport;
import ch.feller.common.CommonApplication;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.communication.SynchronizationManager;
import ch.feller.common.communication.knx.KnxSynchronizationManager;

@RunWith(RobolectricTestRunner.class)
public class KnxStartTest {
    @Test
    public void knxBuildStartsWithTheKnxSynchronizationManager() {
        MainActivity activity = AppTestSupport.start();

        assertEquals("ch.feller.knx", activity.getPackageName());
        assertFalse(CommonApplication.isZeptrion());
        // Compares exact classes, so a subclass of KnxSynchronizationManager would fail.
        assertEquals(KnxSynchronizationManager.class, SynchronizationManager.sharedInstance().getClass());
    }
}
