/*
 * Pushes one in-memory byte array to one host and port as a sequence of 512-byte DATA packets,
 * sending each block only after the previous one is acknowledged. start opens a UDPEcho to the
 * destination, its start callback sends block 1, and every ACK reaching onDataReceived advances
 * blockNumber and sends the following block. Each send arms a one-second timer whose timeout
 * resends the pending block; timeouts share retryCount with send failures and received errors.
 * cancel stops the socket and timer and removes the stream from TftpServer's list, while start,
 * progress, finish and failure are announced as local broadcasts keyed by host.
 */
package ch.feller.common.communication;

import static ch.feller.common.communication.TftpServer.BLOCK_SIZE;
import static ch.feller.common.communication.TftpServer.OP_ACK;
import static ch.feller.common.communication.TftpServer.OP_DATA;
import static ch.feller.common.communication.TftpServer.OP_ERROR;
import static ch.feller.common.communication.TftpServer.OP_RRQ;
import static ch.feller.common.communication.TftpServer.OP_WRQ;
import static ch.feller.common.communication.TftpServer.TFTP_RETRIES;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.feller.common.CommonApplication;
import ch.feller.common.communication.discovery.UDPEcho;
import ch.feller.common.utils.data.ContextUtils;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

public class TftpStream implements UDPEcho.UDPEchoListener {

    private byte[] streamData;
    private String destinationHostName;
    private int destinationPort;
    /**
     * Last block number the receiver acknowledged, 0 before any ACK; the block in flight is
     * blockNumber + 1.
     */
    private int blockNumber;
    /**
     * Counts timeouts, send failures and received errors together; reset to 0 on each accepted
     * ACK.
     */
    private int retryCount;
    Context context;
    /**
     * Percent sent, recomputed on each ACK; lastProgress and dateOfLastUpdateCommand throttle the
     * update broadcasts.
     */
    private int progress;
    private int lastProgress;
    private long dateOfLastUpdateCommand;

    private UDPEcho udpEcho;
    private Timer timeoutTimer;

    public TftpStream(byte[] streamData, String hostname, int port, Context context) {
        this.streamData = streamData;
        this.destinationHostName = hostname;
        this.destinationPort = port;
        this.context = context;

        // Created here so cancel has a timer to stop even before the first send; sendNextBlock
        // replaces it on every send, since a cancelled Timer can't schedule again.
        this.timeoutTimer = new Timer();
    }

    /**
     * Resets the counters so numbering starts at block 1; sending begins only once UDPEcho calls
     * onDidStartWithAddress.
     */
    public void start() {
        this.blockNumber = 0;
        this.retryCount = 0;
        this.progress = 0;
        this.lastProgress = 0;
        udpEcho = new UDPEcho(destinationHostName, destinationPort, this);
        udpEcho.start();
        ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidStartNotification, "hostname", destinationHostName, context);
    }

    /**
     * Stops the socket and any pending timeout and unregisters from TftpServer. It sends no
     * broadcast, so each caller announces finish or failure itself.
     */
    public synchronized void cancel() {
        if (udpEcho != null) {
            udpEcho.stop();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        TftpServer.removeStream(this);
    }

    /**
     * Sends block blockNumber + 1 and rearms the timeout; since blockNumber moves only on an ACK,
     * a second call resends the same block. A last partial block is padded to 512 bytes, e.g. 1300
     * bytes give 512, 512, then 276 plus 236 zeros. With no bytes left it cancels without a
     * broadcast.
     */
    public synchronized void sendNextBlock() {
        int newBlockNumber = blockNumber + 1;
        int offset;
        int length;
        int zeros = 0;

        if (streamData.length > (blockNumber + 1) * BLOCK_SIZE) {
            length = BLOCK_SIZE;
        } else if (streamData.length > blockNumber * BLOCK_SIZE) {
            length = streamData.length - blockNumber * BLOCK_SIZE;
            if (length < BLOCK_SIZE) {
                zeros = BLOCK_SIZE - length;
            }
        } else {
            this.cancel();
            return;
        }

        // Layout: opcode 3 in bytes 0-1, block number big-endian in bytes 2-3, then the payload;
        // the padding bytes stay zero from array creation.
        byte[] data = new byte[length + 4 + zeros];
        data[0] = 0;
        data[1] = (byte) OP_DATA;
        data[2] = (byte) (newBlockNumber >> 8);
        data[3] = (byte) (newBlockNumber & 0xFF);
        System.arraycopy(streamData, blockNumber * BLOCK_SIZE, data, 4, length);

        udpEcho.sendData(data);

        // Cancelling the old timer discards its pending timeout before a new one is scheduled.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeout();
            }
        }, 1000);
    }

    /**
     * Runs on the timer thread and is synchronized with onDataReceived and sendNextBlock. It
     * resends while retryCount <= TFTP_RETRIES, up to 11 times, then judges by position. For
     * example, 1300 bytes make (1300 + 511) / 512 = 3 blocks; with blockNumber 2, 2 + 1 < 3 is
     * false, so it reports finished although the last ACK never came. An earlier block reports
     * failure.
     */
    public synchronized void timeout() {
        if (retryCount <= TFTP_RETRIES) {
            sendNextBlock();
            retryCount++;
            return;
        } else {
            if (blockNumber + 1 < (streamData.length + BLOCK_SIZE - 1) / BLOCK_SIZE) {
                Log.i(CommonApplication.LOG_TAG, String.format("TftpStream: failed at block %d after %d retries.", blockNumber + 1, retryCount));
                cancel();
                ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFailNotification, "hostname", destinationHostName, context);
            } else {
                cancel();
                ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFinishNotification, "hostname", destinationHostName, context);
            }
        }
    }

    public String getDestinationHostName() {
        return this.destinationHostName;
    }

    /**
     * The failure broadcast goes out only when a message is given; a null message cancels without
     * a broadcast.
     */
    @Override
    public void onDidStopWithError(String message) {
        Log.e(CommonApplication.LOG_TAG, "TftpStream: did stop with error " + message);
        cancel();

        if (message != null) {
            ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFailNotification, "hostname", destinationHostName, context);
        }
    }

    /**
     * The socket is ready, so the first block goes out now.
     */
    @Override
    public void onDidStartWithAddress(String addr) {
        sendNextBlock();
    }

    /**
     * Fails the transfer once retryCount reaches TFTP_RETRIES; earlier timeouts for the same block
     * count too, because only an ACK resets it.
     */
    @Override
    public void onFailedToSend(String errorMessage) {
        retryCount++;
        if (retryCount >= TFTP_RETRIES) {
            cancel();
            ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFailNotification, "hostname", destinationHostName, context);
        }
    }

    /**
     * Counts exactly like onFailedToSend.
     */
    @Override
    public void onErrorReceived(String errorMessage) {
        retryCount++;
        if (retryCount >= TFTP_RETRIES) {
            cancel();
            ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFailNotification, "hostname", destinationHostName, context);
        }
    }

    /**
     * Only ACK and ERROR packets change state; every other opcode is just logged.
     */
    @Override
    public synchronized void onDataReceived(byte[] data, String addr) {
        String[] comp = addr.split(":");
        if (comp.length != 2) {
            return;
        }

        String host = comp[0];
        int port = Integer.valueOf(comp[1]);

        int opcode = (data[0] & 0xff) << 8 | data[1] & 0xff;

        switch (opcode) {
            case OP_RRQ: {
                Log.i(CommonApplication.LOG_TAG, "Should not receive OP_RRQ in TFTP stream.");
                break;
            }
            case OP_WRQ: {
                Log.i(CommonApplication.LOG_TAG, "Should not receive OP_WRQ in TFTP stream.");
                break;
            }
            case OP_DATA: {
                Log.i(CommonApplication.LOG_TAG, "Should not receive OP_DATA in TFTP write stream.");
                break;
            }
            case OP_ACK: {
                int newBlock = (data[2] & 0xff) << 8 | data[3] & 0xff;

                // An ACK repeating the block already acknowledged is ignored. Any other number is
                // accepted, even one that skips ahead, and becomes blockNumber; numbers other than
                // the next one are also logged.
                if (newBlock != blockNumber) {
                    if (newBlock != blockNumber+1) {
                        Log.i(CommonApplication.LOG_TAG, "TftpStream: unexpected blocknumber " + newBlock + " received (expected " + (blockNumber+1) + ")");
                    }
                } else {
                    break;
                }
                blockNumber = newBlock;
                // Integer percent over length / 512 + 1 blocks: with 1300 bytes the divisor is 3,
                // so ACKs 1 and 2 give 33 and 66.
                progress = blockNumber * 100 / (streamData.length / BLOCK_SIZE + 1);
                retryCount = 0;
                // Data left after the acknowledged block means another send; otherwise the
                // transfer is complete.
                if (streamData.length > blockNumber * BLOCK_SIZE) {
                    sendNextBlock();
                    if (progress != lastProgress) {
                        // do not send local notifications too frequently
                        if (dateOfLastUpdateCommand == 0 || (dateOfLastUpdateCommand - System.currentTimeMillis()) < -500 ) {
                            Intent intent = new Intent(TftpServer.TftpStreamDidUpdateNotification);
                            Bundle bundle = new Bundle();
                            bundle.putString("hostname", destinationHostName);
                            bundle.putInt("progress", progress);
                            intent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            lastProgress = progress;
                            dateOfLastUpdateCommand = System.currentTimeMillis();
                        }
                    }
                } else {
                    // The final progress value is not broadcast; the finish broadcast is sent
                    // instead.
                    cancel();
                    ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFinishNotification, "hostname", destinationHostName, context);
                }
                break;
            }
            case OP_ERROR: {
                int errorCode = (data[2] & 0xff) << 8 | data[3] & 0xff;
                String errorMessage = new String(data, 4, data.length - 4, StandardCharsets.US_ASCII);
                Log.i(CommonApplication.LOG_TAG, String.format("TFTP error %d ('%s') received.", errorCode, errorMessage));
                // A receiver error ends the transfer at once, without retries.
                cancel();
                ContextUtils.sendLocalBroadcastWithString(TftpServer.TftpStreamDidFailNotification, "hostname", destinationHostName, context);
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

    }

}
