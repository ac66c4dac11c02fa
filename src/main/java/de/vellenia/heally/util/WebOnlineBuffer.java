/*
 * Collects online measurement frames, repackages them as Base64-encoded JSON records and posts
 * them in batches to an HTTP endpoint. onlineFrame stamps each matching frame with its arrival
 * time and puts it on a bounded queue, dropping the oldest entry when the queue is full. run
 * drains that queue on its own thread and decodes each frame into channel and 24-bit value pairs.
 * It appends one record per frame to a pending JSON array and hands each serialized batch to a
 * small thread pool. WebSender performs each POST, optionally gzipped, and counts failures in
 * iDataErrors.
 */
package de.vellenia.heally.util;

import android.util.Base64;
import android.util.Log;

import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_Cmd;
import de.vellenia.healthlab.heally.data.TKValue;
import de.vellenia.healthlab.heally.data.TOnlineDataBuffer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebOnlineBuffer extends  TOnlineDataBuffer {
    public static final String TAG = "WebOnlineBuffer";
    private boolean strictFlag;
    private URL url;
    private String masterName;
    private String encodedPW;
    private SimpleDateFormat sdf ;
    private JSONArray jarray;

    private ThreadPoolExecutor executor;
    /**
     * Used both as the capacity of the incoming frame queue and as the batch limit: a send is
     * forced once more than 512 records are pending.
     */
    private static final int PRI_QUEUE_SIZE = 512;

    private ArrayBlockingQueue<TimedFrame>  onlineFrameList;

    /**
     * On an empty queue, a batch goes out only when more than this many milliseconds have passed
     * since the previous send.
     */
    public static final  long pktDiffTime      =  300 ; // ms
    long oldPktMillis;
    /**
     * A 128 KiB scratch buffer allocated in run. It holds the decoded bytes of one frame and is
     * rewound to 0 after each record is built.
     */
    byte frameBuffer[];
    int  frameBufPos;
    private boolean dropFlag;
    private boolean doGzip;
    /**
     * A 16-bit counter stored in each TimedFrame.
     */
    private int frameCtr = 0;
    /**
     * Atomic because pool threads increment it. It counts non-200 responses and I/O failures, but
     * not other throwables.
     */
    public final AtomicInteger iDataErrors = new AtomicInteger();
    /**
     * Number of batches handed to the executor; only the processing thread increments it.
     */
    public int iDataFrames;

    /**
     * Pairs a queued frame, stored by reference, with its arrival time.
     */
    private class TimedFrame {
        public byte frame[];
        public Date time;
        public int  counter;
        public TimedFrame( byte frame[] , Date time, int counter) {
            this.frame = frame;
            this.time = time;
            this.counter =  counter;
        }
    }

    public WebOnlineBuffer(String sMasterName, String url, String encodedPW, boolean doGzip ) throws MalformedURLException {
        super();
        strictFlag = url.contains("tembit");
        jarray = new JSONArray();
        onlineFrameList = new ArrayBlockingQueue<>( PRI_QUEUE_SIZE,false );
        this.doGzip = doGzip;
        this.url = new URL( url );
        this.masterName = sMasterName;
        this.encodedPW = encodedPW;
        // Timestamps carry milliseconds and the numeric zone offset, and the fixed locale keeps
        // the output independent of the device settings.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    }


    @Override
    public boolean onlineFrame(byte[] frame) {
        boolean ret = true;
        // Only frames whose first byte is the online ID are queued. All others are refused, and
        // the method reports this with false.
        if( frame[0] == THCC_Cmd.HCC_OnlineID ) {
          long tmi = System.currentTimeMillis();
          TimedFrame tf = new TimedFrame(frame, new Date( tmi ),frameCtr);
          // The counter is incremented first and then reduced modulo 0x10000, so 65535 becomes
          // 65536 % 65536 = 0.
          frameCtr = ++frameCtr % 0x10000;
          // When all 512 slots are taken, the oldest frame is removed and the offer retried, so
          // the newest data is kept.
          if( !onlineFrameList.offer( tf ) ) { // Drop Online Frames
              onlineFrameList.poll();
              dropFlag = true;
              onlineFrameList.offer(tf);
              Log.v(TAG, "Drop Online Frame");
          }
        } else  {
            ret = false;
        }
      return ret;
    }


    /**
     * Writes the low 24 bits, big-endian, into three bytes. For example, 0x012345 becomes
     * 01 23 45. Callers advance their position by 3 to match.
     */
    private void putInt24(int pos, byte[] data, int value ) {
        data[pos++] = ( byte ) ( value >> 16);
        data[pos++] = ( byte ) ( value >> 8 );
        data[pos++] = ( byte ) ( value );
    }


    /**
     * Turns one frame into a JSON record and then decides whether to flush. tf is null when the
     * poll timed out; decoding is then skipped, but a pending batch can still be sent.
     * checkBufferEmpty reports whether the queue was empty right after the poll.
     */
    private void processFrame( TimedFrame tf, boolean checkBufferEmpty ) {
        if( tf != null ) {
            TKValue hval = new TKValue();
            int pos = 1;
            // A valid frame is one ID byte followed by whole 4-byte words (channel byte plus three
            // data bytes), so its length is 1 modulo 4. A 9-byte frame holds two words; an 8-byte
            // frame is rejected and records nothing.
            if ((tf.frame.length % 4) != 1) {
                Log.e(TAG, "Online Frame Len invalid: " + Integer.toString(tf.frame.length));
                return;
            }
            while (pos < tf.frame.length) { // frame processing
                byte cha = tf.frame[pos++];
                int lval = frametoint(pos, tf.frame);
                pos += 3;
                hval.decodeHLword(cha, lval);
                // Single-value types emit 4 bytes: the channel plus a 24-bit value. TYPE_TWOINT12
                // emits 8 bytes by repeating the channel, and any other type emits nothing. One
                // TYPE_ONEINT16 word plus one TYPE_TWOINT12 word therefore yields 12 bytes.
                switch (hval.type) {
                    case TKValue.TYPE_ONEINT24:
                    case TKValue.TYPE_ONEINT16:
                    case TKValue.TYPE_SGL1:
                        frameBuffer[frameBufPos++] = hval.channel;
                        putInt24(frameBufPos, frameBuffer, hval.value1);
                        frameBufPos += 3;
                        break;
                    case TKValue.TYPE_TWOINT12:
                        frameBuffer[frameBufPos++] = hval.channel;
                        putInt24(frameBufPos, frameBuffer, hval.value1);
                        frameBufPos += 3;
                        frameBuffer[frameBufPos++] = hval.channel; // Channel twice
                        putInt24(frameBufPos, frameBuffer, hval.value2);
                        frameBufPos += 3;
                        break;
                }
            }
            // JSON Construction

            try {
                JSONObject jobj = new JSONObject();
                // Encodes only the bytes written for this frame, without line breaks.
                jobj.put("messageContent", Base64.encodeToString(frameBuffer, 0, frameBufPos, Base64.NO_WRAP));
                jobj.put("sendTimeFromDevice", sdf.format(tf.time));
                jobj.put("device", masterName);
                jobj.put("isNew", false);
                jarray.put( jobj );
                frameBufPos = 0;
            } catch (JSONException e) {
                Log.wtf(TAG, "Json Error", e);
            }
        }
        try {
            // A flush happens with more than 512 records, that is at 513. It also happens when the
            // queue was empty, records are pending and more than 300 ms have passed since the last
            // send. With oldPktMillis at 1000, an idle check at 1300 waits and one at 1301 sends.
            if( ( jarray.length() > PRI_QUEUE_SIZE ) ||(  checkBufferEmpty && jarray.length() > 0 &&  System.currentTimeMillis() - pktDiffTime > oldPktMillis )) {
                oldPktMillis = System.currentTimeMillis();
               // getBytes with a charset name declares UnsupportedEncodingException, which is an
               // IOException; that is what this block catches.
               byte body[] = jarray.toString().getBytes("UTF-8");
                Log.v( TAG, "PKTw " + Integer.toString( body.length ));
               jarray = new JSONArray();
               frameBufPos = 0;
               iDataFrames++;
               // This call may block in BlockThenRunPolicy while the pool and its queue are full.
               // Meanwhile the frame queue keeps filling and starts dropping old frames.
               executor.execute( new WebSender( body ));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Waits in 100 ms steps until the frame queue exists, and wait releases the monitor
        // between checks. An interrupt here ends run before anything is allocated.
        synchronized (this) {
            while (onlineFrameList == null) {
                try {
                    this.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        frameBuffer = new byte[ 128*1024 ];
        frameBufPos = 0;
        oldPktMillis = System.currentTimeMillis();
        // The pool has one core thread, at most two threads, a one-second keep-alive for the extra
        // thread and a fair queue of three tasks. So two batches can be sending and three waiting
        // before execute hands off to BlockThenRunPolicy.
        executor =new ThreadPoolExecutor( 1, 2, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3,true),  new BlockThenRunPolicy() );
       try {
            while (true) { // onlineFrameList should be non null only here
                // The timeout returns null when no frame arrives, so processFrame still runs and
                // can flush pending records while input is idle.
                TimedFrame tf = onlineFrameList.poll(150, TimeUnit.MILLISECONDS);
                processFrame(tf, onlineFrameList.isEmpty());
            }
        } catch (InterruptedException e) {
           // shutdown accepts no new tasks but lets queued and running sends finish.
           executor.shutdown();
        }
    }


    /**
     * Makes execute block instead of failing: the task is put straight into the work queue, where
     * a running worker picks it up.
     */
    private   class BlockThenRunPolicy implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            Log.v( TAG, "PKT wait");
            BlockingQueue<Runnable> queue = executor.getQueue();
            if (executor.isShutdown()) {
                throw new RejectedExecutionException(
                        "ThreadPoolExecutor has shutdown while attempting to offer a new"
                                + " task.");
            }
            try {
                // Blocks until a queue slot frees. If interrupted, the batch is lost and the
                // interrupt status is kept, so the processing loop ends.
                queue.put(r);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Posts one serialized batch on a pool thread; each instance has its own body.
     */
    private class WebSender implements Runnable {
        byte[] body;
        public WebSender( byte[] body) {
            this.body = body;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                ByteArrayOutputStream baos = null;
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json");

                // The body is compressed fully into memory first, so the compressed size can be
                // set as Content-Length before anything is written.
                if (doGzip) {
                    baos = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(baos);
                    gzip.write(body);
                    gzip.finish();
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setRequestProperty("Content-Length", Integer.toString(baos.size()));
                    Log.v(TAG, "Frame " + Integer.toString(body.length) + " GZip " + Integer.toString(baos.size()));
                } else {
                    conn.setRequestProperty("Content-Length", Integer.toString(body.length));
                }
                if (encodedPW != null) {
                    conn.setRequestProperty("Authorization", encodedPW);
                }
                // Enabling output makes HttpURLConnection use POST instead of the default GET.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    if (doGzip) {
                        baos.writeTo(out);
                    } else {
                        out.write(body);
                    }
                } finally {
                    out.close(); // Send GZIP stream finally here
                }
                InputStream inputstr;
                // Codes from 400 up are read through the error stream; below that, through the
                // normal input stream.
                int stat = conn.getResponseCode();
                if (stat < 400) {
                    inputstr = conn.getInputStream();
                } else {
                    inputstr = conn.getErrorStream();
                }
                // Any status other than 200, including other 2xx codes, counts as a data error,
                // but the body is still read and logged.
                if (stat != HttpURLConnection.HTTP_OK) { //HTTP_OK
                    Log.w(TAG, "HTTP return code " + Integer.toString(conn.getResponseCode()));
                    iDataErrors.incrementAndGet();
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(inputstr));
                try {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        Log.v(TAG, inputLine);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Each I/O failure counts as a data error. The response code lookup returns -1
                // when no valid HTTP status arrived, and only then is the message lookup skipped.
                iDataErrors.incrementAndGet();
                Log.e(TAG, e.getMessage(), e);
                if (conn != null) {
                    try {
                        int rcode = conn.getResponseCode();
                        Log.d(TAG, "Response Code: " + Integer.toString(rcode));
                        if (rcode != -1) {
                            String mess = conn.getResponseMessage();
                            Log.d(TAG, "Response: " + mess);
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "Error in IOException", ex);
                    }
                }
            } catch ( Throwable e) { // Represent all other errors
                Log.wtf(TAG, "HTTP Error", e );
            }
        }
    }

}
