/*
 * Writes the JSON of each site into its own file under the app's private "export" directory, then
 * offers those files to other apps through a share chooser. The files are exposed through
 * FileProvider content URIs, with read grants for every app that can handle the chooser.
 * getGatewayInfoFile only works out a path in the same directory and writes nothing.
 */
package ch.feller.common.utils.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import ch.feller.common.CommonApplication;
import ch.feller.common.R;
import ch.feller.common.data.DataObject;
import ch.feller.common.data.Site;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ExportUtils {

    public static void exportSites(List<DataObject> theSites, Context context) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> anUriList = new ArrayList<Uri>();
        for(DataObject aSite : theSites) {
            // Each element is cast to Site, so the list must hold only Site objects or a
            // ClassCastException is thrown.
            File anExportFile = exportSite((Site) aSite, context);
            Uri aUri = FileProvider.getUriForFile(context, CommonApplication.getFileProvider(), anExportFile);
            anUriList.add(aUri);
        }
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, anUriList);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, context.getString(R.string.str_export));
        // Each app able to receive the share gets read access to every URI; without the grant it
        // could not open files in this app's private storage.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            for(Uri anUri : anUriList) {
                context.grantUriPermission(packageName, anUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        context.startActivity(shareIntent);
    }

    /**
     * Open, write and close errors are ignored and the File is returned either way, so the result
     * alone does not show whether the content reached disk.
     */
    public static File exportSite(Site aSite, Context context) {
        String siteExportString = aSite.toJson(context);
        FileOutputStream anOutputStream = null;
        File anExportFile = null;
        File anExportDirectory = new File(context.getFilesDir(), "export");
        if(!anExportDirectory.exists()) {
            anExportDirectory.mkdirs();
        }
        // The name is base + site id + "." + extension, so site 7 gives base7.ext; exporting the
        // same site again truncates and overwrites that file.
        anExportFile = new File(anExportDirectory, CommonApplication.getExportsFilenameBase() + aSite.getId() + "." + CommonApplication.getExportsFilenameExtension());
        try {
            anOutputStream = new FileOutputStream(anExportFile);
        } catch (FileNotFoundException e) {
        }
        if(anOutputStream != null) {
            try {
                anOutputStream.write(siteExportString.getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
            } finally {
                try {
                    anOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return anExportFile;
    }

    public static File getGatewayInfoFile(Site theSite) {
        // A null site falls back to id 0, so its path still resolves.
        long theSiteId = 0;
        if(theSite != null) {
            theSiteId = theSite.getId();
        }
        File anExportDirectory = new File(CommonApplication.getContext().getFilesDir(), "export");
        if(!anExportDirectory.exists()) {
            anExportDirectory.mkdirs();
        }
        File anExportFile = new File(anExportDirectory, CommonApplication.getExportsFilenameBaseGateway() + theSiteId + ".json");
        return anExportFile;
    }
}
