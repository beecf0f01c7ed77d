/*
 * Builds action Intents with extras and sends them either system-wide through
 * Context.sendBroadcast or inside the app through LocalBroadcastManager. The sync-info senders all
 * share one action and differ only in which extras they add, so receivers tell them apart by
 * "infoId" and by which extras are present. Two helpers also report memory figures in megabytes.
 */
package ch.feller.common.utils.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.feller.common.utils.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ContextUtils {
    /**
     * Only the action is set, with no target component; most senders start from this Intent and
     * add their extras to it.
     */
    public static Intent createBroadcastIntent(String anAction) {
        Intent anIntent = new Intent();
        anIntent.setAction(anAction);

        return anIntent;
    }

    /**
     * Goes through Context.sendBroadcast, so receivers registered with LocalBroadcastManager do
     * not get this one.
     */
    public static void sendBroadcast(String anAction, Context aContext) {
        Intent anIntent = new Intent();
        anIntent.setAction(anAction);
        aContext.sendBroadcast(anIntent);
    }

    public static void sendBroadcastForObject(String anAction, String aTypeIdentifier, long anItemId, Context aContext) {
        Intent anIntent = createBroadcastIntent(anAction);
        anIntent.putExtra("entity", aTypeIdentifier);
        anIntent.putExtra("itemId", anItemId);
        aContext.sendBroadcast(anIntent);
    }

    public static void sendLocalBroadcast(String anAction, Context aContext) {
        Intent anIntent = new Intent();
        anIntent.setAction(anAction);
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(anIntent);
    }

    public static void sendLocalBroadcastForObject(String anAction, String aTypeIdentifier, long anItemId, Context aContext) {

        Intent anIntent = createBroadcastIntent(anAction);
        anIntent.putExtra("entity", aTypeIdentifier);
        anIntent.putExtra("itemId", anItemId);
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(anIntent);

        // On panel devices the data-changed action is also sent as a global broadcast, so
        // receivers outside the local manager learn of it; every other action stays local.
        if(NetworkUtils.isPanel() && anAction.equals("ch.feller.common.onDataChanged")) {
            sendBroadcastForObject(anAction, aTypeIdentifier, anItemId, aContext);
        }
    }

    public static void sendLocalBroadcastWithString(String anAction, String aTitle, String aValue, Context aContext) {
        Intent anIntent = createBroadcastIntent(anAction);
        anIntent.putExtra(aTitle, aValue);
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(anIntent);
    }

    public static void sendLocalBroadcastForPager(int aCommand, Context aContext) {
        Intent anIntent = createBroadcastIntent("ch.feller.common.onPagerClicked");
        anIntent.putExtra("command", aCommand);
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(anIntent);
    }

    public static void sendLocalBroadcastForSyncInfo(int anInfoId, Context aContext) {
        Intent anIntent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        anIntent.putExtra("infoId", anInfoId);
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(anIntent);
    }

    public static void sendLocalBroadcastForSyncInfo(int anInfoId, String aTitle, Context aContext) {
        Intent anIntent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        anIntent.putExtra("infoId", anInfoId);
        anIntent.putExtra("bundleInfoTitle", aTitle);
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(anIntent);
    }

    public static void sendLocalBroadcastForSyncInfo(int anInfoId, String aTypeIdentifier, long anItemId, Context aContext) {
        Intent anIntent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        anIntent.putExtra("infoId", anInfoId);
        anIntent.putExtra("entity", aTypeIdentifier);
        anIntent.putExtra("itemId", anItemId);
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(anIntent);
    }

    public static void sendLocalBroadcastForSyncInfo(int anInfoId, ArrayList<Integer> successGatewayIds, ArrayList<Integer> failedGatewayIds, Context aContext) {
        Intent anIntent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        anIntent.putExtra("infoId", anInfoId);
        // A null list is left out instead of being put in as an extra, so receivers see the key as
        // missing.
        if(successGatewayIds != null) {
            anIntent.putExtra("infoSuccessGateways", successGatewayIds);
        }
        if(failedGatewayIds != null) {
            anIntent.putExtra("infoFailGateways", failedGatewayIds);
        }
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(anIntent);
    }

    public static void sendBroadcastForError(String aTitle, String aMessage, Context aContext) {
        // Despite the name this goes through LocalBroadcastManager with the sync-info action,
        // carrying a fixed info id of 4 plus a title and a message extra.
        Intent anIntent = createBroadcastIntent("ch.feller.common.onSynchronizationInfo");
        anIntent.putExtra("infoId", 4);
        anIntent.putExtra("bundleInfoTitle", aTitle);
        anIntent.putExtra("infoMessage", aMessage);
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(anIntent);
    }

    /**
     * Reads the first line of /proc/meminfo, splits it on whitespace and takes the second token,
     * which is in kB, then divides by 1024; "MemTotal: 2048000 kB" gives 2000 MB. Returns -1 when
     * the file cannot be read.
     */
    public static long getTotalMemory() {
        String str1 = "/proc/meminfo";
        String str2;
        String[] arrayOfString;
        long initial_memory = -1L;
        try {
            FileReader localFileReader = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            str2 = localBufferedReader.readLine();

            arrayOfString = str2.split("\\s+");
            for (String num : arrayOfString) {
                // Logs every token, using the whole line as the log tag.
                Log.i(str2, num + "\t");
            }
            initial_memory = Integer.valueOf(arrayOfString[1]).intValue();
            localBufferedReader.close();

            return initial_memory/1024;
        } catch (IOException e) {
            return -1;
        }
    }

    public static long getAvailableMemmory(Context aContext) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes; integer division by 1048576 truncates to whole MiB, so
        // 1,572,864,000 bytes gives 1500.
        long availableMegs = mi.availMem / 1048576L;

        return availableMegs;
    }
}
