/*
 * Takes a file opened from outside the app and either imports it as a site or stores it as
 * temporary firmware, then returns to MainActivity. Site files are read whole as UTF-8 JSON,
 * rewritten and parsed with Gson into a Site graph, then written to ApplicationDataService, asking
 * first when a gateway with the same serial number already exists. Firmware zips are unpacked into
 * the cache directory, and their module list, version and validity are kept in shared preferences.
 * The shouldResume flag lets a pending dialog take over the final navigation.
 */
package ch.feller.common.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.Action;
import ch.feller.common.data.Gateway;
import ch.feller.common.data.Room;
import ch.feller.common.data.Scene;
import ch.feller.common.data.Site;
import ch.feller.common.data.Switch;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.settings.SettingsManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ImportDataActivity extends Activity {



    /**
     * Set by saveSite; its id is passed to MainActivity as the ImportedSite extra.
     */
    private Site importedSite;
    /**
     * Cleared when the overwrite dialog is shown, so that the dialog buttons call resume() instead
     * of fillStoreWithSiteWithInfoFile.
     */
    private boolean shouldResume = true;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkForFileImport();
    }

    private void checkForFileImport() {

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String path = uri.getPath();
            // A file counts as firmware when the intent type is the firmware MIME type or the text
            // after the last dot is z43, e.g. /x/update.z43; any other file goes to the site
            // import.
            if (!"application/zeptrion-firmware".equals(intent.getType())
                    && !path.substring(path.lastIndexOf(".") + 1).equals("z43")) {
                // type is a site export file
                fillStoreWithSiteWithInfoFile(uri);
            } else {
                // type is firmware zip
                storeTemporaryFirmwareWithUrl(uri);
                // finish() inside resume() does not stop execution, so every available gateway of
                // the active site still runs updateFirmwareStatus after the firmware was stored.
                for (final Gateway gw : ApplicationDataService.getInstance().getAvailableGateways(ApplicationDataService.getInstance().getActiveSite())) {
                    gw.updateFirmwareStatus();
                }
            }
        }
    }

    private void fillStoreWithSiteWithInfoFile(final Uri uri) {
        InputStream inputStream;
        try {
            // An unreadable URI closes the activity without navigating to MainActivity.
            inputStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            finish();
            return;
        }

        if (inputStream != null) {
            int size = 0;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while ((size = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
                inputStream.close();
                String json = new String(out.toByteArray(), StandardCharsets.UTF_8);

                // An empty file skips parsing and falls through to resume() with no imported site.
                if (json.length() > 0) {
                    parseJson(json);
                }

            } catch (IOException igonred) {
            }
        }

        // parseJson has already run synchronously here; if it showed the overwrite dialog, this is
        // skipped and the dialog buttons navigate instead.
        if (shouldResume) {
            resume();
        }
    }

    private void resume() {
        // CLEAR_TOP with NEW_TASK brings an existing MainActivity to the front and clears the
        // activities above it, before this activity finishes.
        Intent i = new Intent(this, MainActivity.class);
        if (importedSite != null) {
            i.putExtra("ImportedSite", importedSite.getId());
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    private void parseJson(String json) {
        final Site site;

        // Renames reference keys to their Uri-suffixed fields before Gson maps them; the match is
        // literal and needs a space before the colon, so "room" : becomes "roomUri" : while
        // "room": is left unchanged.
        json = json.replace("\"site\" :", "\"siteUri\" :");
        json = json.replace("\"gateway\" :", "\"gatewayUri\" :");
        json = json.replace("\"scene\" :", "\"sceneUri\" :");
        json = json.replace("\"room\" :", "\"roomUri\" :");
        json = json.replace("\"switch\" :", "\"switchUri\" :");
        json = json.replace("\"actionObject\" :", "\"actionObjectUri\" :");
        json = json.replace("\"network\" :", "\"networkUri\" :");

        try {
            GsonBuilder builder = new GsonBuilder();
            // Custom adapters handle primitive boolean and int fields; any parse failure is logged
            // and ends the import, after which the caller still resumes.
            builder.registerTypeAdapter(boolean.class, new BooleanTypeAdapter());
            builder.registerTypeAdapter(int.class, new IntegerTypeAdapter());
            Gson gson = builder.create();
            site = gson.fromJson(json, Site.class);
        } catch (Exception e) {
            Log.e(CommonApplication.LOG_TAG, "Importing site causes exception: " + e.toString());
            return;
        }

        // Only JSON whose classname field is "Site" is imported; anything else is dropped without
        // a message.
        if (site != null && site.getClassname() != null && site.getClassname().equals("Site")) {
            final List<Gateway> gwsToDeleteBeforeImport = new ArrayList<>();
            // Collects local gateways whose serial numbers match gateways in the file; a non-empty
            // list means the user must confirm an overwrite.
            for (Gateway gatewayToImport : site.getGateways()) {
                Gateway gateway = ApplicationDataService.getInstance().getGatewayBySerialNumber(gatewayToImport.getSerialNumber());
                if(gateway != null) {
                    gwsToDeleteBeforeImport.add(gateway);
                }
            }

            if(gwsToDeleteBeforeImport.size() > 0){
                new AlertDialog.Builder(this, R.style.AppThemeDialog).setTitle(R.string.str_import_user_settings_q).setMessage(CommonApplication.isZeptrion() ? R.string.str_msg_overwrite_on_import_zeptrion : R.string.str_msg_overwrite_on_import_knx).setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        resume();
                    }
                }).setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // On yes, the matching gateways are deleted first and then every site left
                        // without gateways, before the imported site is saved.
                        for (Gateway gatewayToDelete : gwsToDeleteBeforeImport) {
                            ApplicationDataService.getInstance().deleteGateway(gatewayToDelete);
                        }


                        for (Site siteWithoutGateway : ApplicationDataService.getInstance().getEmptySites()) {
                            ApplicationDataService.getInstance().deleteSite(siteWithoutGateway);
                        }
                        saveSite(site);
                        resume();
                    }
                }).show();
                // show() returns without waiting for a choice, so this runs before either button
                // and keeps the caller from resuming early.
                shouldResume = false;
            }else{
                saveSite(site);
            }
        }
    }

    private void saveSite(Site site) {
        ApplicationDataService ds = ApplicationDataService.getInstance(this);
        ds.loadData();

        if (site.getGateways() != null && site.getGateways().size() > 0) {
            // Only the first gateway's serial number is checked; if it already belongs to a site,
            // that whole site is deleted before inserting, so re-importing replaces it rather than
            // adding a copy.
            Gateway gateway = ds.getGatewayBySerialNumber(site.getGateways().get(0).getSerialNumber());
            if (gateway != null) {
                Site siteToDelete = gateway.getSite();
                if (siteToDelete != null) {
                    ds.deleteSite(siteToDelete);
                }
            }
        }

        // Parents are inserted before their children because the id read after each insert becomes
        // the children's foreign key: site before rooms and gateways, gateway before switches,
        // scene before actions.
        ds.insertSite(site);
        importedSite = site;

        for (Room room : site.getRooms()) {
            room.setSiteId(site.getId());
            ds.insertRoom(room);
        }

        for (Gateway gateway : site.getGateways()) {
            gateway.setSiteId(site.getId());
            if(!gateway.getUrl().contains("http://")) {
                gateway.setUrl("http://" + gateway.getUrl());
            }
            // files without an address get it derived from the url
            if(gateway.getAddress() == null) {
                gateway.setAddress(gateway.getUrl().replace("/","").replace("http:",""));
            }
            ds.insertGateway(gateway);

            for (Switch swtch : gateway.getSwitches()) {
                swtch.setGatewayId(gateway.getId());

                // Links the switch to the first room whose uriPath equals its roomUri, ignoring
                // case; a switch with no match is inserted with no room set.
                String in = swtch.getRoomUri();
                for (Room room : site.getRooms()) {
                    if (room.getUriPath() != null && in != null && room.getUriPath().toLowerCase().equals(in.toLowerCase())) {
                        swtch.setRoom(room);
                        break;
                    }
                }
                ds.insertSwitch(swtch);
            }
        }

        for (Scene scene : site.getScenes()) {
            if (scene != null) {
                scene.setSiteId(site.getId());
                ds.insertScene(scene);

                for (Action action : scene.getActions()) {
					action.setSceneId(scene.getId());

					// Compares actionObjectUri with switch uriPaths, ignoring case, using the
					// switch ids assigned above; the break leaves only the current gateway's
					// switch loop, so a match in a later gateway replaces an earlier one, and an
					// unmatched action keeps its parsed actionObjectId.
					String in = action.getActionObjectUri();
					if (site.getGateways() != null) {
                        for (Gateway gateway : site.getGateways()) {
                            if (gateway.getSwitches() != null) {
                                for (Switch swtch : gateway.getSwitches()) {
                                    if (swtch.getUriPath() != null && in != null && swtch.getUriPath().toLowerCase().equals(in.toLowerCase())) {
                                        action.setActionObjectId(swtch.getId());
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    ds.insertAction(action);
                }
            }
        }

        // Applied last, once rooms, gateways, switches, scenes and actions are stored.
        ds.fillDefaultValuesToSite(site);
    }

    private boolean storeTemporaryFirmwareWithUrl(Uri uri) {
        long now = System.currentTimeMillis();
        // Matches names such as 3340-2-A_01-02-03.a43; the unescaped dot before a43 accepts any
        // character.
        final Pattern regex = Pattern.compile("3340-[24]-[AB]_\\d\\d-\\d\\d-\\d\\d.a43");
        File dirPath = getCacheDir();

        // delete old firmware files
        if (dirPath.isDirectory()) {
            // Cached files matching the same pattern are removed before unpacking, so files from
            // an earlier zip do not mix with this one.
            FileUtils.removeFilesWithRegex(this, dirPath, regex);

            unpackZip(dirPath.getPath(), uri, regex);
        }

        // Returns to MainActivity whether or not unpacking succeeded; the return value is always
        // false.
        resume();
        return false;
    }
    private boolean unpackZip(String path, Uri uri,final Pattern regex) {

        InputStream is;
        ZipInputStream zis;
        StringBuilder modules = new StringBuilder();
        // Tracks the newest modification time over every entry, including entries that are not
        // extracted.
        long latestTime = 0;
        String v1 = null;
        boolean success = false;
        try {

            String filename;
            is = getContentResolver().openInputStream(uri);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            String separator = "";
            String v2;
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Directory parts are dropped, so an entry such as fw/3340-2-A_01-02-03.a43 is
                // written flat into the cache directory.
                if(filename.contains("/")){
                    filename = filename.substring(filename.lastIndexOf("/")+1);
                }
                long time = ze.getTime();
                if(time > latestTime) {
                    latestTime = time;
                }
                if(regex.matcher(filename).matches()) {
                    String fullName = path + (path.endsWith("/") ? "" : "/") + filename;
                    if (ze.isDirectory()) {
                        new File(fullName).mkdirs();
                    } else {
                        FileOutputStream fout = new FileOutputStream(fullName);
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                        fout.close();
                        zis.closeEntry();

                        modules.append(separator);
                        // For 3340-2-A_01-02-03.a43, characters 0-7 give module 3340-2-A and
                        // characters 9-16 give version 01.02.03; modules are joined with colons,
                        // e.g. 3340-2-A:3340-4-B.
                        modules.append(filename.substring(0,8));
                        separator = ":";
                        v2 = filename.substring(9,17).replace("-",".");
                        // all firmware files must carry the same version
                        if(v1 != null && !v1.equals(v2)){
                            // A mismatch stops reading with success false, so the preferences are
                            // cleared below even though earlier files were already written to the
                            // cache.
                            success = false;
                            break;
                        }
                        v1 = v2;
                        success = true;
                    }
                }
            }
            zis.close();
        } catch (IOException e) {
            Log.e(CommonApplication.LOG_TAG,"unpackZip(" + path + "): " + e.getLocalizedMessage());

            return false;
        }
        // Entries without a time report -1, so latestTime stays 0 when none has one, and that also
        // counts as failure.
        if(success && latestTime != 0){
            String date = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date(latestTime));
            Log.i(CommonApplication.LOG_TAG,"Success, latest file date "+date + ", modules: " +modules.toString() + ", version " + v1);
            // Validity is the newest entry time plus two days: 1000*60*60*24*2 = 172,800,000 ms.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("TemporaryFirmwareValidity", latestTime + 1000 * 60 * 60 * 24 * 2).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("TemporaryFirmwareModules",modules.toString()).apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("TemporaryFirmwareVersion",v1).apply();
        } else{
            // On failure, or when no file matched, all three firmware keys are removed through
            // SettingsManager.
            SettingsManager.getInstance().removeForKey("TemporaryFirmwareValidity");
            SettingsManager.getInstance().removeForKey("TemporaryFirmwareVersion");
            SettingsManager.getInstance().removeForKey("TemporaryFirmwareModules");
        }


        return success;
    }

}
