/*
 * Serves read requests over a TFTP-like UDP protocol on a fixed port. It answers each request with
 * a separate TftpStream that pushes the requested file, taken from the app cache folder or the
 * bundled firmware assets, to the requesting host. startServer opens a UDPEcho listener whose
 * callbacks land here. onDidStartWithAddress or onDidStopWithError report the outcome once to the
 * completion listener, and send failures and received errors count toward an automatic restart.
 * onDataReceived dispatches incoming packets by opcode. The static stream list is shared by all
 * instances: streams join it through addStream before starting, leave it through removeStream when
 * they cancel, and ACK packets are routed to the stream registered for the sender's host.
 */
package ch.feller.common.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.discovery.UDPEcho;
import ch.feller.common.listeners.CompletionListener;
import ch.feller.common.utils.data.FileUtils;
import ch.feller.common.utils.network.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class TftpServer implements UDPEcho.UDPEchoListener {

    /**
     * Every active transfer, shared across all server instances and created lazily by addStream;
     * removeStream relies on it already existing.
     */
    private static ArrayList<TftpStream> allStreams;

    public static final int TFTP_PORT = 10069;
    public static final int TFTP_RETRIES = 10;
    public static final int TFTP_TIMEOUT = 1000;  // milli-seconds
    /**
     * A full DATA packet: a 4-byte header holding opcode and block number, plus one 512-byte
     * block.
     */
    public static final int PACKET_SIZE = 516;
    public static final int BLOCK_SIZE = 512;
    /**
     * Number of send failures or errors that triggers a stop and a delayed restart; a successful
     * send resets the count.
     */
    public static final int MAX_RETRY_COUNT = 3;
    public static final String DEFAULT_MODE = "netascii";

    /**
     * Opcodes as read from the first two bytes of a packet, big-endian.
     */
    public static final int OP_RRQ = 1;
    public static final int OP_WRQ = 2;
    public static final int OP_DATA = 3;
    public static final int OP_ACK = 4;
    public static final int OP_ERROR = 5;

    /**
     * Error codes as they appear in bytes 2 and 3 of an ERROR packet.
     */
    public static final int EC_UNDEF = 0;
    public static final int EC_NOTFOUND = 1;
    public static final int EC_NOACCESS = 2;
    public static final int EC_DISKFULL = 3;
    public static final int EC_ILLEGAL = 4;
    public static final int EC_BAD_TID = 5;
    public static final int EC_EXISTS = 6;

    /**
     * Local broadcast action names sent by TftpStream, each carrying the destination host under
     * the "hostname" extra; the update one also carries "progress".
     */
    public static final String TftpStreamDidStartNotification = "TftpStreamDidStartNotification";
    public static final String TftpStreamDidFinishNotification = "TftpStreamDidFinishNotification";
    public static final String TftpStreamDidFailNotification = "TftpStreamDidFailNotification";
    public static final String TftpStreamDidUpdateNotification = "TftpStreamDidUpdateNotification";

    /**
     * Registers a stream and sets the FirmwareUpdateIsRunning preference to 1, which stays set
     * until removeStream empties the list.
     */
    public static void addStream(TftpStream stream) {
        if (allStreams == null) {
            allStreams = new ArrayList<>();
        }

        allStreams.add(stream);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CommonApplication.getContext());
        prefs.edit().putInt("FirmwareUpdateIsRunning", 1).apply();
    }

    /**
     * Unregisters a stream and clears the preference once none remain. It must follow at least one
     * addStream, because the list is only created there.
     */
    public static void removeStream(TftpStream stream) {
        allStreams.remove(stream);

        if (allStreams.size() == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CommonApplication.getContext());
            prefs.edit().remove("FirmwareUpdateIsRunning").apply();
        }
    }

    /**
     * Returns the first registered stream whose destination host equals addr exactly, comparing
     * host only and not port; null when none matches or nothing was ever registered.
     */
    public static TftpStream streamForAddress(String addr) {
        if (allStreams != null) {
            for (TftpStream stream : allStreams) {
                if (stream.getDestinationHostName().equals(addr)) return stream;
            }
        }

        return null;
    }

    /**
     * Initialized at construction, Started once UDPEcho reports its address, Stopped by stopServer
     * only from Started, StoppedByError after a listener error.
     */
    public enum TftpServerStatus {
        TftpServerStatusInitialized,
        TftpServerStatusStarted,
        TftpServerStatusStopped,
        TftpServerStatusStoppedByError
    }

    private Context context;
    private TftpServerStatus status;
    private int retryCount;
    private UDPEcho udpEcho;
    private CompletionListener completionListener;

    public TftpServer(Context context) {
        this.context = context;
        this.status = TftpServerStatus.TftpServerStatusInitialized;
    }

    /**
     * Stops any previous listener first so a restart does not leave the old one open, then starts
     * a new one. The result arrives later through onDidStartWithAddress or onDidStopWithError,
     * which call completionListener once and then drop it. The local address is looked up only for
     * the log line.
     */
    public void startServer(CompletionListener completionListener) {
        this.completionListener = completionListener;
        stopServer();
        udpEcho = new UDPEcho(null, 0, this);
        udpEcho.start(TFTP_PORT);

        retryCount = 0;

        InetAddress myIPAddress = NetworkUtils.getIPAddress(true);
        if (myIPAddress != null) {
            Log.i(CommonApplication.LOG_TAG, "TftpServer: Starting on IP " + myIPAddress.getHostAddress() + ", port " + TFTP_PORT);
        } else {
            Log.i(CommonApplication.LOG_TAG, "TftpServer: Starting on port " + TFTP_PORT);
        }
    }

    /**
     * Resets retryCount so the failure count starts over after each stop; the status moves to
     * Stopped only from Started, leaving Initialized or StoppedByError as they were.
     */
    public void stopServer() {
        if (udpEcho != null) {
            Log.i(CommonApplication.LOG_TAG, "TftpServer: Stopping");
            udpEcho.stop();
        }

        retryCount = 0;

        if (this.status == TftpServerStatus.TftpServerStatusStarted) {
            this.status = TftpServerStatus.TftpServerStatusStopped;
        }
    }

    public boolean isRunning() {
        return udpEcho != null && udpEcho.isRunning();
    }

    @Override
    public void onDidStopWithError(String message) {
        Log.e(CommonApplication.LOG_TAG, "TftpServer: did stop with error " + message);
        stopServer();
        // Set after stopServer, which leaves a non-Started status unchanged, so the error status
        // is what remains.
        this.status = TftpServerStatus.TftpServerStatusStoppedByError;
        if (completionListener != null) {
            completionListener.onCompletion(false, new Error(message));
            completionListener = null;
        }
    }

    @Override
    public void onDidStartWithAddress(String addr) {
        retryCount = 0;
        this.status = TftpServerStatus.TftpServerStatusStarted;

        if (completionListener != null) {
            completionListener.onCompletion(true, null);
            completionListener = null;
        }
    }

    /**
     * Each failed send counts toward MAX_RETRY_COUNT. On exactly the third, the server stops,
     * which resets the count, and restarts 10 seconds later on the main thread with a null
     * completion listener, so that restart's outcome is reported to no one.
     */
    @Override
    public void onFailedToSend(String errorMessage) {
        retryCount++;
        if (retryCount == MAX_RETRY_COUNT) {
            stopServer();
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startServer(null);
                }
            }, 10000);
        }
    }

    /**
     * Same counting and delayed restart as onFailedToSend; both share retryCount, so two send
     * failures plus one error also reach the limit.
     */
    @Override
    public void onErrorReceived(String errorMessage) {
        retryCount++;
        if (retryCount == MAX_RETRY_COUNT) {
            stopServer();
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startServer(null);
                }
            }, 10000);
        }
    }

    /**
     * Receives every packet arriving on the server port, with addr in "host:port" form; an address
     * that does not split into exactly two parts, such as one containing extra colons, is dropped.
     */
    @Override
    public void onDataReceived(byte[] data, String addr) {
        String[] comp = addr.split(":");
        if (comp.length != 2) {
            Log.i(CommonApplication.LOG_TAG, String.format("Illegal address received: %s", addr));
            return;
        }

        String host = comp[0];
        int port = Integer.valueOf(comp[1]);

        // For example, the bytes 0x00 0x01 give 1, a read request.
        int opcode = (data[0] & 0xff) << 8 | data[1] & 0xff;

        switch (opcode) {
            case OP_RRQ: {
                // A new read request from a host cancels that host's running transfer, so a
                // repeated request restarts from the first block.
                TftpStream stream = streamForAddress(host);
                if (stream != null) {
                    stream.cancel();
                }
                try {
                    // Finds the first two zero bytes after the opcode: the filename ends at the
                    // first, the mode at the second. If either is missing, the String constructor
                    // gets a negative length and throws, and the catch below logs it.
                    int sepIdx0 = -1;
                    int sepIdx1 = -1;
                    for (int k=2; k < data.length; ++k) {
                        if (data[k] == 0x00) {
                            if (sepIdx0 >= 0) {
                                sepIdx1 = k;
                                break;
                            }
                            else {
                                sepIdx0 = k;
                            }
                        }
                    }
                    String filename = new String(data, 2, sepIdx0 - 2, StandardCharsets.ISO_8859_1).trim();
                    // The mode slice includes its terminating zero byte; trim removes it, because
                    // trim strips every character up to U+0020.
                    String mode = new String(data, sepIdx0 + 1, sepIdx1 - sepIdx0, StandardCharsets.ISO_8859_1).trim();

                    // The name is resolved against the cache folder and canonicalized, so a name
                    // such as "../x" that leaves the folder is refused; break here ends the case
                    // without sending anything.
                    String filePath = context.getCacheDir().getPath() + "/" + filename;
                    if (!isInsideFolder(context.getCacheDir(), new File(filePath))) {
                        Log.i(CommonApplication.LOG_TAG, String.format("Illegal TFTP file name received: %s", filename));
                        break;
                    }
                    byte[] fileData;

                    // A file in the cache folder takes precedence over the bundled asset of the
                    // same name under firmware/.
                    if (new File(filePath).exists()) {
                        fileData = FileUtils.readFileBytes(context, filePath);
                    } else {
                        fileData = FileUtils.readAssetsFileBytes(context, "firmware/" + filename);
                    }

                    // An empty file starts no stream. The stream is registered before start so
                    // that streamForAddress can find it when ACKs for its first block arrive.
                    if (fileData.length > 0) {
                        TftpStream newStream = new TftpStream(fileData, host, port, context);
                        addStream(newStream);
                        newStream.start();
                    }
                } catch( Exception e ) {
                    Log.i(CommonApplication.LOG_TAG, String.format("Handling TFTP RRQ causes exception: %s", e.toString()));
                    e.printStackTrace();
                }
                break;
            }
            case OP_WRQ:
            case OP_DATA: {
                // write requests and data packets are ignored by the server
                break;
            }
            // ACKs are routed by host alone; the stream itself checks the block number.
            case OP_ACK: {
                TftpStream stream = streamForAddress(host);
                if (stream != null) {
                    stream.onDataReceived(data, addr);
                }
                break;
            }
            case OP_ERROR: {
                // The error code is bytes 2-3, big-endian; the message is the rest of the packet
                // decoded as ASCII, including any trailing zero byte. Errors are only logged here
                // and are not passed to a stream.
                int errorCode = (data[2] & 0xff) << 8 | data[3] & 0xff;
                String errorMessage = new String(data, 4, data.length - 4, StandardCharsets.US_ASCII);
                Log.i(CommonApplication.LOG_TAG, String.format("TFTP error %d ('%s') received.", errorCode, errorMessage));
                break;
            }
            default: {
                Log.i(CommonApplication.LOG_TAG, String.format("Illegal TFTP opcode %d received", opcode));
                break;
            }
        }
    }

    @Override
    public void onDataSent(byte[] data, String addr) {
        // A successful send clears the failure count, so only failures with no successful send in
        // between trigger a restart.
        retryCount = 0;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the separator appended to
     * the base keeps a sibling folder such as cache2 from matching cache. Throws IOException if a
     * path can't be canonicalized, which the read-request handler's catch logs.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

}
