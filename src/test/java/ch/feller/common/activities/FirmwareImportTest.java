/*
 * Checks importing a firmware zip through a VIEW intent. The importer unpacks the module files
 * into the cache and records a version, the module types and an expiry in SettingsManager; Gateway
 * then reports that version until the expiry passes. The single test runs four imports in order on
 * shared settings and cache: a valid day-old archive, an expired one, bytes that are not a zip,
 * and an archive whose modules differ in version. Each later step relies on the state the earlier
 * ones left.
 */
package ch.feller.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ch.feller.common.AppTestSupport;
import ch.feller.common.data.Gateway;
import ch.feller.common.utils.settings.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class FirmwareImportTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void firmwareFileIsCheckedAndKeptForTwoDays() throws Exception {
        MainActivity activity = AppTestSupport.start();
        SettingsManager settings = SettingsManager.getInstance();
        // Only the first module file is checked in the cache; its entry sits under "v/" in the zip
        // but is expected at the cache root.
        File cached = new File(activity.getCacheDir(), "3340-2-A_01-09-00.a43");
        Gateway gateway = new Gateway();
        gateway.setHardwareType("3340-2-A");
        gateway.setFirmware("01.08.26");

        // Dated one day back, so with two days of validity the import still has one day left.
        long made = System.currentTimeMillis() - DAY;
        open(zip(made, "3340-2-A_01-09-00.a43", "3340-4-B_01-09-00.a43", "readme.txt"), "application/zeptrion-firmware", "download/42");
        assertEquals("01.09.00", settings.getStringForKey("TemporaryFirmwareVersion"));
        // The hardware types come from the file names before "_" and are joined with ":" in zip
        // order; readme.txt adds none.
        assertEquals("3340-2-A:3340-4-B", settings.getStringForKey("TemporaryFirmwareModules"));
        // Zip entry times keep only even seconds, so the stored time is rounded down: made =
        // 1000003500 reads back as 1000002000, and the 2000 ms tolerance covers that rounding
        // before the two days are added.
        assertEquals(made / 2000 * 2000 + 2 * DAY, settings.getLongForKey("TemporaryFirmwareValidity"), 2000);
        assertEquals("01.09.00", Gateway.firmwareVersion());
        assertTrue(cached.length() > 0 && !new File(activity.getCacheDir(), "readme.txt").exists());
        // The gateway has an imported module type and runs 01.08.26, which is below 01.09.00, so
        // an update is wanted.
        assertTrue(gateway.firmwareNeedsUpdate());

        // Three days old exceeds the two-day validity, so the reported version falls back to
        // 01.08.26; the octet-stream type with a .z43 path still resolves to the importer.
        open(zip(System.currentTimeMillis() - 3 * DAY, "3340-2-A_01-09-00.a43"), "application/octet-stream", "fw.z43");
        assertEquals("01.08.26", Gateway.firmwareVersion());

        // A failed unpack clears the validity to 0 and deletes the module file the first import
        // cached.
        open("no zip".getBytes(), "application/octet-stream", "broken.z43");
        assertEquals(0, settings.getLongForKey("TemporaryFirmwareValidity"));
        assertFalse(cached.exists());

        // An archive whose modules carry differing versions is refused as a whole, even though
        // every entry is well-formed.
        open(zip(made, "3340-2-A_01-09-00.a43", "3340-4-B_01-08-26.a43"), "application/zeptrion-firmware", "download/43");
        assertEquals(0, settings.getLongForKey("TemporaryFirmwareValidity"));
        assertEquals("01.08.26", Gateway.firmwareVersion());
    }

    /**
     * Each entry holds 700 zero bytes under "v/", and all entries share the same modification
     * time.
     */
    private static byte[] zip(long time, String... names) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry("v/" + name);
                entry.setTime(time);
                out.putNextEntry(entry);
                out.write(new byte[700]);
                out.closeEntry();
            }
        }
        return zip.toByteArray();
    }

    private static void open(byte[] content, String type, String path) {
        Uri file = Uri.parse("content://mail.test/" + path);
        // Every call uses its own path, so each import reads from a freshly registered stream.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, type);
        // Confirms that the manifest routes this type and path to ImportDataActivity before the
        // activity is built directly.
        assertEquals(ImportDataActivity.class.getName(), view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        ImportDataActivity importer = Robolectric.buildActivity(ImportDataActivity.class, view).setup().get();
        AppTestSupport.idle(300);
        // Whatever the outcome of the import, the importer hands over to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
    }
}
