/*
 * Android service that can be bound and runs a TFTP server from each start request until it is
 * destroyed. It listens for local TFTP stream start, fail and finish broadcasts. Each broadcast
 * finds a gateway by its hostname extra and then updates that gateway's firmware upgrade state. A
 * start cancels any pending timeout handler for the gateway. A fail or finish saves the gateway
 * and broadcasts a data change.
 */
package ch.feller.common.communication.zeptrion;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.feller.common.ApplicationDataService;
import ch.feller.common.communication.TftpServer;
import ch.feller.common.data.Gateway;
import ch.feller.common.utils.data.ContextUtils;

import java.util.HashMap;
import java.util.Map;

public class ZeptrionService extends Service {

    protected IBinder binder;
    private TftpServer tftpServer;
    /**
     * Keyed by gateway id; a stream start for a gateway cancels all pending messages of its
     * handler and drops the entry.
     */
    private Map<Long, Handler> otauTimeoutHandlers = new HashMap<>();
    /**
     * Written to the gateway as its firmware when a stream finishes, whatever value it holds at
     * that moment.
     */
    String firmwareVersionForUpgrade;

    @Override
    public void onCreate() {
        super.onCreate();

        binder = new CommonServiceBinder();

        // The three receivers are registered here and unregistered in onDestroy with the same
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(tftpDidStartReceiver,
                new IntentFilter("TftpStreamDidStartNotification"));

        LocalBroadcastManager.getInstance(this).registerReceiver(tftpDidFailReceiver,
                new IntentFilter("TftpStreamDidFailNotification"));

        LocalBroadcastManager.getInstance(this).registerReceiver(tftpDidFinishReceiver,
                new IntentFilter("TftpStreamDidFinishNotification"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request creates and starts a new TftpServer, replacing the previous
        // reference; START_NOT_STICKY means the system does not recreate the service after killing
        // it.
        tftpServer = new TftpServer(this);
        tftpServer.startServer(null);

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        tftpServer.stopServer();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(tftpDidStartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tftpDidFailReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tftpDidFinishReceiver);
    }

    public class CommonServiceBinder extends Binder {
        public ZeptrionService getService() {
            return ZeptrionService.this;
        }
    }

    private BroadcastReceiver tftpDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // The gateway is matched by the hostname extra; an unknown address is ignored.
            Bundle b = i.getExtras();
            String address = b.getString("hostname");

            Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(address);

            if (gateway != null) {
                Handler handler = otauTimeoutHandlers.get(gateway.getId());

                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    otauTimeoutHandlers.remove(gateway.getId());
                }
            }
        }
    };

    private BroadcastReceiver tftpDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Bundle b = i.getExtras();
            String address = b.getString("hostname");

            Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(address);

            if (gateway != null) {
                // Failure sets firmware status 4 and progress -1, then notifies listeners.
                gateway.setFirmwareStatus(4);
                gateway.setProgress(-1);

                ApplicationDataService.getInstance().updateGateway(gateway);

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), c);
            }
        }
    };

    private BroadcastReceiver tftpDidFinishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            Bundle b = i.getExtras();
            String address = b.getString("hostname");

            Gateway gateway = ApplicationDataService.getInstance().getGatewayByAddress(address);

            if (gateway != null) {
                // A gateway without a site is deleted rather than updated; listeners are notified
                // with its id in both cases.
                if (gateway.getSite() == null) {
                    ApplicationDataService.getInstance().deleteGateway(gateway);
                } else {
                    gateway.setReachable(1);
                    gateway.setFirmwareStatus(0);
                    gateway.setProgress(-1);
                    gateway.setFirmware(firmwareVersionForUpgrade);

                    ApplicationDataService.getInstance().updateGateway(gateway);
                }

                ContextUtils.sendLocalBroadcastForObject("ch.feller.common.onDataChanged", "Gateway", gateway.getId(), c);
            }
        }
    };

}
