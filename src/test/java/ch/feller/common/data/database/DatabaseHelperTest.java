/*
 * Checks that the app, started on a version 2 database in the old z-prefixed table layout, moves
 * its site, gateway, room and switch into the current tables and shows them. The test closes the
 * live DatabaseHelper through reflection and rebuilds the database file by hand. It then installs
 * a new helper and reruns Application.onCreate, so the upgrade runs as it would on a normal start.
 */
package ch.feller.common.data.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import ch.feller.common.AppTestSupport;
import ch.feller.common.ApplicationDataService;
import ch.feller.common.R;
import ch.feller.common.activities.MainActivity;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @Test
    public void startOnADatabaseOfBeforeVersion3MovesItsDataIntoTheNewTables() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationDataService data = ApplicationDataService.getInstance();
        // databaseHelper is private, so reflection is used to reach it.
        Field helper = ApplicationDataService.class.getDeclaredField("databaseHelper");
        helper.setAccessible(true);
        ((DatabaseHelper) helper.get(data)).close();
        app.deleteDatabase("Feller.sqlite");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Feller.sqlite"), null);
        // The rows link through rowid 1 of each table: the gateway's zsite is 1, and the switch's
        // zgateway and zroom are both 1.
        for (String sql : new String[]{
                "CREATE TABLE zaction (zactive, zcommand, zorder, zactionobject, zscene, ztargetvalue, ztargetvalue2)",
                "CREATE TABLE zgateway (zaddress, zbootloader, zfirmware, zhardwaretype, zmacaddress, zmode, zorder, zpassword, zreachable, zrssi, zserialnumber, zsessionid, zsite, zstorecredentials, zsymbol, ztitle, zurl, zuseautoip, zusername)",
                "CREATE TABLE znetwork (zssid)",
                "CREATE TABLE zroom (zaccessible, zorder, zsite, zaddress, zsymbol, ztitle)",
                "CREATE TABLE zscene (zisfavorite, zorder, zselected, zsite, zsymbol, ztitle)",
                "CREATE TABLE zscheduler (ztitle)",
                "CREATE TABLE zsite (zcreationdate, zisdemosite, zorder, zssid, zstorecredentials, zsymbol, ztitle)",
                "CREATE TABLE zswitch (zaddress, zcommand, zdefinition, zdisplayedvalue, zfavorite, zfavoriteorder, zgateway, zgroup, zorder, zposition, zroom, zserialnumber, zsymbol, ztargetvalue, ztargetvalue2, ztitle, ztype, zunit, zupdown)",
                "INSERT INTO zsite VALUES (1, 0, 0, 'HomeWlan', 0, '1474_Tuer', 'Old home')",
                "INSERT INTO zgateway VALUES ('127.0.0.2', '01.00', '01.08.00', '3340-2', '', 0, 0, '', 0, 0, '30000001', '', 1, 0, '', 'zApp-30000001', '192.168.1.20', 0, '')",
                "INSERT INTO zroom VALUES (1, 0, 1, '', '1625_Wohnzimmer', 'Hall')",
                "INSERT INTO zswitch VALUES ('1', 0, 0, 0, 1, 0, 1, 'Lights', 0, 0, 1, '', '1409_Licht', 0, 0, 'Old lamp', 1, '', 0)"}) {
            old.execSQL(sql);
        }
        // Version 2 makes the new helper take the upgrade path from below version 3.
        old.setVersion(2);
        old.close();
        helper.set(data, new DatabaseHelper(app));
        // With preferences cleared, no active site is stored, so the last assertions depend on the
        // migrated site being chosen.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit(); // an older app version

        ((android.app.Application) app).onCreate();
        MainActivity activity = AppTestSupport.start();

        Site site = null;
        for (Site s : data.getAvailableSites()) if ("Old home".equals(s.getTitle())) site = s;
        Gateway gateway = data.getGatewayBySerialNumber("30000001");
        // The gateway must keep its link to the migrated site, even though the site gets a new id.
        assertEquals(site.getId(), gateway.getSite().getId());
        assertEquals("http://192.168.1.20", gateway.getUrl());
        List<Switch> switches = data.getAvailableSwitches(gateway);
        assertEquals("Old lamp", switches.get(0).getTitle());
        assertEquals("Hall", switches.get(0).getRoom().getTitle());
        assertEquals(site.getId(), data.getActiveSite().getId());
        // The migrated switch also appears on the start screen.
        assertTrue(AppTestSupport.texts(activity.findViewById(R.id.container)).contains("Old lamp"));
    }
}
