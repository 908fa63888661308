/*
 * Runs an Android service that opens one PDF at a time, renders single pages into ARGB bitmaps and
 * streams the pixels to a client through a shared-memory region, with an ongoing notification
 * while a document is being opened or is open. Clients use the Messenger returned by onBind, and
 * each request is a Message whose what code selects a case in IncomingHandler, which holds all
 * per-document state. The expected order is SETUP with the URI and sizing options, OPEN_PDF,
 * BIND_ASHMEM, then RENDER_PAGE for each page. A render posts FILL_ASHMEM to the handler every 10
 * ms to move the bitmap in chunks under a flag handshake, and a failure or a stall posts
 * CLOSE_PDF. The renderPDF and orientation fields, changed under updateLock, decide whether the
 * service is in the foreground and which icon its notification shows.
 */
package com.cydario.pdfview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.util.Log;
import android.view.animation.AnimationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Messenger and its handler are created by field initializers, so they exist before onCreate
 * runs and are tied to the looper of the thread that constructs the service.
 */
public class PDFViewService extends Service {
    private final static boolean log = false;
    private final static boolean logError = true;
    private final static String appName = "PDFView";
    private final static String TAG = appName;
    /**
     * Prefix of every error log line; each call site appends its own code and, for render errors,
     * the page and sizes, so a log line can be traced to the branch that wrote it.
     */
    private final static String logErrorMsg = "[error] build:" + BuildConfig.VERSION_CODE + ", sdk:" + Build.VERSION.SDK_INT + ", id:3507, extra:";

    /**
     * The one handler instance owns all document state; the Messenger dispatches to it and
     * onDestroy also calls it directly.
     */
    private final IncomingHandler incomingHandler = new IncomingHandler(this);
    final Messenger messenger = new Messenger(incomingHandler);
    
    /**
     * Values of Message.what that IncomingHandler understands; FILL_ASHMEM is posted by the
     * handler to itself after a successful render.
     */
    private final static int MESSAGE_SETUP = 1;
    private final static int MESSAGE_BIND_ASHMEM = 2;
    private final static int MESSAGE_UNBIND_ASHMEM = 3;
    private final static int MESSAGE_OPEN_PDF = 4;
    private final static int MESSAGE_CLOSE_PDF = 5;
    private final static int MESSAGE_RENDER_PAGE = 6;
    private final static int MESSAGE_FILL_ASHMEM = 99;

    /**
     * Bundle keys read from Message data: URI through TRANSLUCENT by SETUP, SHARED_MEMORY or
     * FILE_DESCRIPTOR by BIND_ASHMEM, and PAGE by RENDER_PAGE.
     */
    private final static String EXTRA_URI = "URI";
    private final static String EXTRA_CONTENT_PROVIDER_CHANGE = "CONTENT_PROVIDER_CHANGE";
    private final static String EXTRA_SHARED_MEMORY = "SHARED_MEMORY";
    private final static String EXTRA_FILE_DESCRIPTOR = "FILE_DESCRIPTOR";
    private final static String EXTRA_PAGE = "PAGE";
    private final static String EXTRA_RESOLUTION = "RESOLUTION";
    private final static String EXTRA_PAGE_WIDTH = "PAGE_WIDTH";
    private final static String EXTRA_PAGE_HEIGHT = "PAGE_HEIGHT";
    private final static String EXTRA_AUTO_ROTATE = "AUTO_ROTATE";
    private final static String EXTRA_TRANSLUCENT = "TRANSLUCENT";

    /**
     * Action tested in onStartCommand; whatever the action, a start only refreshes the
     * notification.
     */
    public final static String ACTION_RENDER_PAGES_ASHMEM = "com.cydario.pdfview.action.RENDER_PAGES_ASHMEM";

    /**
     * True from the start of OPEN_PDF until the open fails or CLOSE_PDF runs; updateNotification
     * reads it to enter or leave the foreground, and it is only written under updateLock.
     */
    private boolean renderPDF = false;
    
    /**
     * Registers the low-importance channel that the notification uses on Android O and later;
     * creating a channel with an existing ID does not add a second one, so updateNotification can
     * call this on every update.
     */
    public static void createNotificationChannel(Context context, NotificationManager notificationManager) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_silent), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }
    
    /**
     * Overload for callers that hold only a Context; it looks up the NotificationManager itself.
     */
    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(context, notificationManager);
    }
    
    private static final String CHANNEL_ID = "com.cydario.pdfview.CHANNEL";
    /**
     * A fixed ID, so notify replaces the notification shown by startForeground instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 2207;
    
    /**
     * Orientation of the last rendered page; it is used only to pick the notification icon.
     */
    private enum Orientation {
        Portrait,
        Landscape
    }
    
    private Orientation orientation = Orientation.Portrait;
    
    private NotificationManager notificationManager = null;
    /**
     * Set once startForeground has been attempted and cleared after stopForeground; it decides
     * whether the next update starts the foreground or only re-posts.
     */
    private boolean isForeground = false;
    /**
     * Guards renderPDF, orientation and isForeground so that reading and applying them happen as
     * one step.
     */
    private final Object updateLock = new Object();
    
    /**
     * Brings the notification in line with renderPDF and orientation. While rendering, the first
     * call promotes the service with startForeground and later calls re-post with notify under the
     * same ID, so an orientation change only swaps the icon. When not rendering,
     * stopForeground(true) removes the notification. Callers must hold updateLock, and
     * notificationManager must already be set by onCreate.
     */
    private void updateNotification() {
        if (this.renderPDF) {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.notification_title))
                    .setOngoing(true)
                    .setSmallIcon(this.orientation == Orientation.Portrait ? R.drawable.ic_menu_port_dark : R.drawable.ic_menu_land_dark)
                    .setContentText(getString(R.string.notification_rendering_active))
                    ;
            // Channels exist only from O on, and there a notification needs a channel ID to be
            // shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PDFViewService.createNotificationChannel(this, this.notificationManager);
                builder.setChannelId(PDFViewService.CHANNEL_ID);
            }
            if (this.isForeground) {
                // build() exists from Jelly Bean on; older releases use getNotification().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
                else {
                    this.notificationManager.notify(NOTIFICATION_ID, builder.getNotification());
                }
            }
            else {
                // Failures of startForeground are logged and swallowed; isForeground is set either
                // way, so the next update goes through notify.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startForeground(NOTIFICATION_ID, builder.build());
                    } 
                    else {
                        startForeground(NOTIFICATION_ID, builder.getNotification());
                    }
                }
                catch(Exception e) {
                    if (logError) {
                        Log.e(PDFViewService.TAG, logErrorMsg + "850");
                    }
                }
                catch(Error e) {
                    if (logError) {
                        Log.e(PDFViewService.TAG, logErrorMsg + "853");
                    }
                }
                this.isForeground = true;
            }
        }
        else {
            // Leaves the foreground only once; further updates with renderPDF false do nothing.
            if (this.isForeground) {
                try {
                    stopForeground(true);
                }
                catch(Exception e) {
                    if (logError) {
                        Log.e(PDFViewService.TAG, logErrorMsg + "864");
                    }
                }
                catch(Error e) {
                    if (logError) {
                        Log.e(PDFViewService.TAG, logErrorMsg + "867");
                    }
                }
                this.isForeground = false;
            }
        }
    }
    
    /**
     * Re-applies the current state without changing it; used by onStartCommand.
     */
    private void updateNotificationSynchronized() {
        synchronized (this.updateLock) {
            updateNotification();
        }
    }
    
    /**
     * Setting the flag and applying it under one lock keeps another caller from applying a state
     * in between.
     */
    private void setRenderPDFSynchronized(boolean state) {
        synchronized (this.updateLock) {
            this.renderPDF = state;
            updateNotification();
        }
    }
    
    /**
     * Re-posts only on a real change, so rendering many pages of the same orientation does not
     * redraw the notification each time.
     */
    private void setOrientationSynchronized(Orientation orientation) {
        synchronized (this.updateLock) {
            if (this.orientation != orientation) {
                this.orientation = orientation;
                updateNotification();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here; onCreate runs before onStartCommand or onBind, which are the first
        // paths that reach updateNotification.
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // release what is still held: the shared memory, the open PDF and its bitmap
        this.incomingHandler.handleMessage(Message.obtain(null, MESSAGE_UNBIND_ASHMEM));
        // These go straight to handleMessage rather than through the queue, so both finish before
        // super.onDestroy; CLOSE_PDF also clears renderPDF, which takes the service out of the
        // foreground.
        this.incomingHandler.handleMessage(Message.obtain(null, MESSAGE_CLOSE_PDF));
        super.onDestroy();
    }
    
    /**
     * START_STICKY asks the system to recreate the service after it is killed, then with a null
     * Intent, which the null checks allow.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_RENDER_PAGES_ASHMEM)) {
                }
            }
        }

        updateNotificationSynchronized();
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the Messenger's binder and send their requests as Messages to
        // incomingHandler.
        return messenger.getBinder();
    }
    
    /**
     * Holds the state of one document: its source and file URIs, the sizing options from SETUP,
     * the open core, the bitmap being streamed and the handshake status. All of it changes inside
     * handleMessage, on the handler's looper or through the direct calls in onDestroy.
     */
    private class IncomingHandler extends Handler {
        private Uri uri = null;
        private Uri originalUri = null;
        private boolean originalUriFileScheme = false;
        private boolean contentProviderChange = false;
        /**
         * Dots per inch used when no target size is set; 72 keeps the bitmap at the page's own
         * dimensions.
         */
        private float resolution = 72.0f;
        /**
         * Requested bitmap size; when either value is 0 or less, the size comes from resolution
         * instead.
         */
        private int pageWidth = -1;
        private int pageHeight = -1;
        private boolean autoRotate = false;
        private boolean translucent = false;
        /**
         * Open document, or null; while it is set, OPEN_PDF does nothing until CLOSE_PDF clears
         * it.
         */
        private MuPDFCore minimalMuPDFCore = null;
        /**
         * Tried on encrypted documents; each open replaces it with the stored preference when one
         * exists.
         */
        private String password = "";
        /**
         * Stays -1 while no document is open; RENDER_PAGE ignores requests while it is 0 or less.
         */
        private int numberOfPages = -1;
        /**
         * State of the chunked transfer driven by FILL_ASHMEM; RENDER_PAGE sets it to 1 or -2, and
         * CLOSE_PDF puts it back to 0.
         */
        private int status = 0;
        private Bitmap bitmap = null;
        /**
         * Bytes already copied to shared memory; bitmapSize is the total, width × height × 4.
         */
        private int bitmapOffset = 0;
        private int bitmapSize = 0;
        /**
         * Milliseconds allowed since the last write to shared memory before the transfer is given
         * up and the PDF is closed.
         */
        private final static int dataSentWaitingTime = 5000;
        /**
         * Time of the last write, in milliseconds from the AnimationUtils clock.
         */
        private long dataSentTimeStamp = 0;
        /**
         * True only after AShMem.bind succeeded; RENDER_PAGE closes the document while it is
         * false.
         */
        private boolean pdfAShMemBound = false;
        
        private PDFViewService renderPDFService;
        
        public IncomingHandler(PDFViewService renderPDFService) {
            // Posted messages, including the 10 ms transfer steps, run in order on this looper.
            super(Looper.myLooper());
            this.renderPDFService = renderPDFService;
        }
        
        @Override
        public void handleMessage(Message msg) {
            
            // Below Honeycomb every message is ignored, including the cleanup that onDestroy
            // sends.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                return;
            }

            // The outer catches keep a failure in any case from reaching the looper; the message
            // is logged and dropped, and state stays as far as the case got.
            try {
                switch (msg.what) {
    
                // One step of the transfer, re-posted every 10 ms until it is done, fails or times
                // out. After each write, status stays 1 until AShMem.getReadOK turns true (2). The
                // writer then calls setWriteOK(false) (3) and waits for getReadOK to turn false
                // again (0) before it copies the next chunk.
                case MESSAGE_FILL_ASHMEM: {
                    
                    int copied = 0;
                    // When unbound, without a live bitmap or with a negative status, the step
                    // returns without re-posting, so the loop simply stops.
                    if (this.pdfAShMemBound) {
                        if (this.bitmap != null && !this.bitmap.isRecycled()) {
                            if (this.status >= 0) {
                                // status = 0, ready
                                // status = 1, sent, waiting
                                // status = 2, waiting ok, not set
                                // status = 3, waiting ok, set
                                // status = -1, done
                                // status = -2, error
                                
                                if (this.status == 1) {
                                    // The reader has answered the last write.
                                    if (AShMem.getReadOK()) {
                                        this.status = 2;
                                    }
                                }
                                else if (this.status == 3) {
                                    // The reader has cleared its flag, so the next chunk may go
                                    // out.
                                    if (!AShMem.getReadOK()) {
                                        this.status = 0;
                                    }
                                }
                                
                                if (this.status == 0) {
                                    // Copies from bitmapOffset onward, and the return counts as
                                    // bytes moved. If each call moved 1,000,000 bytes of a
                                    // 3,200,000-byte bitmap, the offset would step through
                                    // 1,000,000, 2,000,000 and 3,000,000 with status 1, and the
                                    // fourth call would reach 3,200,000 and set status -1.
                                    copied = AShMem.copyBitmap2AShMem(this.bitmap, this.bitmapOffset, this.bitmapSize);
    
                                    // The clock restarts only on writes, so time spent waiting in
                                    // states 1, 2 and 3 counts against the five seconds.
                                    this.dataSentTimeStamp = AnimationUtils.currentAnimationTimeMillis();
        
                                    if (copied > 0) {
                                        this.bitmapOffset += copied;
                                        if (this.bitmapOffset < this.bitmapSize) {
                                            this.status = 1;
                                        }
                                        else {
                                            this.status = -1;
                                        }
                                    }
                                    else {
                                        if (logError) {
                                            Log.e(TAG, logErrorMsg + "385");
                                        }
                                        this.status = -2;
                                    }
                                }
                                else if (this.status == 2) {
                                    // The writer answers the reader's acknowledgment by clearing
                                    // its write flag; state 3 then waits for getReadOK to turn
                                    // false.
                                    AShMem.setWriteOK(false);
                                    this.status = 3;
                                }
                               
                                // Within the time limit and without error, a finished transfer
                                // frees the bitmap and ends the loop while the document stays open
                                // for the next page. An error, or more than 5000 ms since the last
                                // write, closes the document, even when status is already -1.
                                if (this.status != -2 && (int)(AnimationUtils.currentAnimationTimeMillis() - this.dataSentTimeStamp) < dataSentWaitingTime) {
                                    if (this.status == -1) { // Received all data
                                        this.bitmap.recycle();
                                        this.bitmap = null;
                                        this.bitmapOffset = 0;
                                        this.bitmapSize = 0;
                                        return;
                                    }
                                }
                                else {
                                    // The close is posted rather than done here, so it runs as its
                                    // own message after this step returns.
                                    this.sendMessageDelayed(Message.obtain(null, MESSAGE_CLOSE_PDF), 10);
                                    return;
                                }
                                
                                // Still in progress (status 0 to 3), so poll again in 10 ms.
                                this.sendMessageDelayed(Message.obtain(null, MESSAGE_FILL_ASHMEM), 10);
                            }
                        }
                    }
                    break;
                }

                // Stores the source URI and sizing options for the next OPEN_PDF. A URI that fails
                // to parse or has no scheme leaves originalUri null and returns before any option
                // is read, so a following OPEN_PDF does nothing.
                case MESSAGE_SETUP: {
        
                    Bundle data = msg.getData();
                    if (data != null) {
                        try {
                            this.uri = this.originalUri = Uri.parse(data.getString(EXTRA_URI));
                        }
                        catch(Exception e) {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "283");
                            }
                            this.originalUri = null;
                        }
                        catch(Error e) {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "288");
                            }
                            this.originalUri = null;
                        }
                        
                        if (this.originalUri != null) {
                            String uriScheme = this.originalUri.getScheme();
                            if (uriScheme != null) {
                                // File URIs are opened in place; any other scheme is copied to a
                                // buffer file by OPEN_PDF.
                                this.originalUriFileScheme = uriScheme.equals("file");
                            }
                            else {
                                if (logError) {
                                    Log.e(TAG, logErrorMsg + "312");
                                }
                                this.originalUri = null;
                                return;
                            }
                        }
                        else {
                            return;
                        }
                        // Absent keys fall back to the same values the fields start with: 72 dpi,
                        // no target size, no rotation and translucent off.
                        this.contentProviderChange = data.getBoolean(EXTRA_CONTENT_PROVIDER_CHANGE, false);
                        this.resolution = data.getFloat(EXTRA_RESOLUTION, 72.0f);
                        this.pageWidth = data.getInt(EXTRA_PAGE_WIDTH, -1);
                        this.pageHeight = data.getInt(EXTRA_PAGE_HEIGHT, -1);
                        this.autoRotate = data.getBoolean(EXTRA_AUTO_ROTATE, false);
                        this.translucent = data.getBoolean(EXTRA_TRANSLUCENT, false);
                    }
                    break;
                }
                
                // Replaces any earlier binding, which is released first. On Android Q and later a
                // SharedMemory under SHARED_MEMORY is used; otherwise, including Q and later
                // without that key, a ParcelFileDescriptor under FILE_DESCRIPTOR. If nothing
                // binds, the handler stays unbound.
                case MESSAGE_BIND_ASHMEM: {
                    
                    if (this.pdfAShMemBound) {
                        AShMem.unbind();
                    }
                    this.pdfAShMemBound = false;
        
                    Bundle data = msg.getData();
                    if (data != null) {
                        // SharedMemory is a Q-level class, so the version is tested before the
                        // key.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && data.containsKey(EXTRA_SHARED_MEMORY)) {
                            SharedMemory sharedMemory = data.getParcelable(EXTRA_SHARED_MEMORY);
    
                            if (sharedMemory != null) {
                                if (AShMem.bind(sharedMemory)) {
                                    this.pdfAShMemBound = true;
                                }
                            }
                        }
                        else {
                            if (data.containsKey(EXTRA_FILE_DESCRIPTOR)) {
                                ParcelFileDescriptor parcelFileDescriptor = data.getParcelable(EXTRA_FILE_DESCRIPTOR);
        
                                if (parcelFileDescriptor != null) {
                                    if (AShMem.bind(parcelFileDescriptor)) {
                                        this.pdfAShMemBound = true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
        
                // Releases only an existing binding; sending it again changes nothing.
                case MESSAGE_UNBIND_ASHMEM:
                    if (this.pdfAShMemBound) {
                        AShMem.unbind();
                    }
                    this.pdfAShMemBound = false;
                    break;
        
                // Opens originalUri once. renderPDF is set first, so the service is in the
                // foreground during the copy, which can take long, and it is cleared at the end if
                // no core came out of it.
                case MESSAGE_OPEN_PDF: {
                    if (this.originalUri != null && this.minimalMuPDFCore == null) {
                        this.renderPDFService.setRenderPDFSynchronized(true);

                        try {
                            if (!this.originalUriFileScheme) {
                                File externalFilesDir = PDFViewService.this.getExternalFilesDir(null);
                                
                                if (externalFilesDir != null) {
                                    externalFilesDir.mkdirs();
                                    
                                    // One buffer file in the app's external files directory serves
                                    // every document; the "uri" preference records which source it
                                    // currently holds.
                                    File buffer = new File(externalFilesDir, "buffer.pdf");
                                    
                                    String originalUriString = this.originalUri.toString();
    
                                    SharedPreferences sp = PDFViewService.this.getSharedPreferences(appName, MODE_PRIVATE);
                                    String lastOriginalUri = sp.getString("uri", "");
                                    
                                    // Reuse needs all four: the file exists, the client did not
                                    // set CONTENT_PROVIDER_CHANGE, a source was recorded, and it
                                    // equals this one. Opening the same content URI twice without
                                    // that flag therefore copies it only once.
                                    if (buffer.exists() && !this.contentProviderChange && !lastOriginalUri.isEmpty() && originalUriString.equals(lastOriginalUri)) {
                                        // Use existing buffer file
                                        
                                        this.uri = Uri.fromFile(buffer);
                                    }
                                    else {
                                        // Buffer file missing or content provider change
                                        // store a copy to buffer; until it is whole, no URI owns it
    
                                        sp.edit().remove("uri").commit();

                                        // FileUtils.copy exists from Q on, and older releases use
                                        // the manual loop. Both stream pairs are closed by
                                        // try-with-resources even when copying throws, and the
                                        // exception then reaches the catches at the end of this
                                        // case.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            // Try FileUtils API
    
                                            try (InputStream inputStream = PDFViewService.this.getContentResolver().openInputStream(this.originalUri);
                                                 OutputStream outputStream = new FileOutputStream(buffer)) {
                                            
                                                FileUtils.copy(inputStream, outputStream);
                    
                                                outputStream.flush();
                                            }
                                        }
                                        else {
                                            // Try manual file IO
                                            
                                            final int bufferSize = 1048576;
                                            // A 1 MiB read buffer; each pass writes only the num
                                            // bytes actually read, and read returns -1 at end of
                                            // stream, which ends the loop.
                                            byte[] bytes = new byte[bufferSize];
                                            
                                            try (BufferedInputStream inputStream = new BufferedInputStream(PDFViewService.this.getContentResolver().openInputStream(this.originalUri));
                                                 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(buffer))) {
                                            
                                                int num = inputStream.read(bytes, 0, bufferSize);
    
                                                while (num > 0) {
                                                    outputStream.write(bytes, 0, num);
                                                    num = inputStream.read(bytes, 0, bufferSize);
                                                }
                    
                                                outputStream.flush();
                                            }
                                        }
                                        
                                        // Verify copy was successful
                                        
                                        if (buffer.exists()) {
                                            // Reached only after the copy finished without
                                            // throwing; the record is written last, so it names a
                                            // source only once the buffer is complete.
                                            this.uri = Uri.fromFile(buffer);
    
                                            // Store the original URI that was used to create the current buffer file
                                            
                                            sp.edit().putString("uri", originalUriString).commit();
                                        }
                                        else {
                                            if (logError) {
                                                Log.e(TAG, logErrorMsg + "485");
                                            }
                                            this.uri = null;
                                        }
                                    }
                                }
                                else {
                                    // getExternalFilesDir returned null
                                    
                                    if (logError) {
                                        Log.e(TAG, logErrorMsg + "494");
                                    }
                                    // Without external storage the document cannot be buffered, so
                                    // no core is created.
                                    this.uri = null;
                                }
                            }
    
                            // For file URIs this is still the URI from SETUP; otherwise it points
                            // at buffer.pdf.
                            if (this.uri != null) {
                                // uri is either a buffer file or a file
                                
                                String filePath = this.uri.getPath();
    
                                File file = new File(filePath);
                                
                                if (file.exists()) {
                                    this.minimalMuPDFCore = new MuPDFCore(filePath);
                                }
                                else {
                                    if (logError) {
                                        Log.e(TAG, logErrorMsg + "511");
                                    }
                                }
                                
                                if (this.minimalMuPDFCore != null) {
                                    // An encrypted document is tried with the stored password, or
                                    // with the current field (empty at first) when none is stored;
                                    // if that fails, the core is destroyed and the open counts as
                                    // failed.
                                    if (this.minimalMuPDFCore.needsPassword()) {
                                        SharedPreferences sp = PDFViewService.this.getSharedPreferences(appName, MODE_PRIVATE);
                                        this.password = sp.getString("password", this.password);
                                        if (!this.minimalMuPDFCore.authenticatePassword(this.password)) {
                                            if (logError) {
                                                Log.e(TAG, logErrorMsg + "520");
                                            }
                                            this.minimalMuPDFCore.destroy();
                                            this.minimalMuPDFCore = null;
                                        }
                                    }
                                }
    
                                if (this.minimalMuPDFCore != null) {
                                    // A count of 0 or less makes later RENDER_PAGE requests do
                                    // nothing.
                                    this.numberOfPages = this.minimalMuPDFCore.countPages();
                                }
                            }
                        }
                        catch(FileNotFoundException e) {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "535");
                            }
                            // Each failure while opening, from a missing file to OutOfMemoryError,
                            // leaves minimalMuPDFCore null, and the check after these catches then
                            // takes the service out of the foreground.
                            this.minimalMuPDFCore = null;
                        }
                        catch(SecurityException e) {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "540");
                            }
                            this.minimalMuPDFCore = null;
                        }
                        catch(OutOfMemoryError e) {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "545");
                            }
                            this.minimalMuPDFCore = null;
                        }
                        catch(Exception e) {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "550");
                            }
                            this.minimalMuPDFCore = null;
                        }
                        catch(Error e) {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "555");
                            }
                            this.minimalMuPDFCore = null;
                        }
                    }
                    
                    if (this.minimalMuPDFCore == null) {
                        this.renderPDFService.setRenderPDFSynchronized(false);
                    }
        
                    break;
                }
            
                // Frees the bitmap and the core and resets every setup field to its default, so a
                // new SETUP is needed before the next OPEN_PDF; the shared-memory binding is kept.
                // The resets run even when no core is open, as after a failed open.
                case MESSAGE_CLOSE_PDF:
                    if (this.minimalMuPDFCore != null) {
                        if (this.bitmap != null && !this.bitmap.isRecycled()) {
                            this.bitmap.recycle();
                        }
                        this.bitmap = null;
                        this.bitmapOffset = 0;
                        this.bitmapSize = 0;
        
                        try {
                            this.minimalMuPDFCore.destroy();
                        } 
                        catch (Exception e) {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "757");
                            }
                        } 
                        catch (Error e) {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "760");
                            }
                        } 
                        this.minimalMuPDFCore = null;
                        
                        this.numberOfPages = -1;
                    }

                    this.originalUri = null;
                    this.uri = null;
                    this.originalUriFileScheme = false;
                    this.contentProviderChange = false;
                    this.resolution = 72.0f;
                    this.pageWidth = -1;
                    this.pageHeight = -1;
                    this.autoRotate = false;
                    this.translucent = false;
                    this.status = 0;
                    this.dataSentTimeStamp = 0;

                    // renderPDF false makes updateNotification call stopForeground.
                    this.renderPDFService.setRenderPDFSynchronized(false);
                    break;
        
                // Renders one page, numbered from 1 in PAGE, into a new bitmap, writes its width
                // and height to shared memory and starts the FILL_ASHMEM loop. A bitmap still
                // being sent is recycled first, so a new request drops the transfer in progress.
                case MESSAGE_RENDER_PAGE: {
                    
                    // Without shared memory nothing can be delivered, so the document is closed.
                    if (!this.pdfAShMemBound) {
                        this.sendMessageDelayed(Message.obtain(null, MESSAGE_CLOSE_PDF), 10);
                        break;
                    }
                    
                    // With no open document the request is ignored and, unlike the failures below,
                    // nothing is closed.
                    if (this.minimalMuPDFCore == null || numberOfPages <= 0) {
                        break;
                    }

                    if (this.bitmap != null && !this.bitmap.isRecycled()) {
                        this.bitmap.recycle();
                    }
                    this.bitmap = null;
                    this.bitmapOffset = 0;
                    this.bitmapSize = 0;

                    int bmWidth;
                    int bmHeight;
                    int page = -1;
                    
                    Bundle data = msg.getData();
                    if (data != null && data.containsKey(EXTRA_PAGE)) {
                        page = data.getInt(EXTRA_PAGE);
                        
                        // A page outside 1..numberOfPages fails the request and closes the
                        // document; PAGE 0, for instance, is rejected.
                        if (page >= 1 && page <= this.numberOfPages) {
                            try {
                                // The core counts pages from 0, and pageWidth and pageHeight are
                                // read from it after the load.
                                if (this.minimalMuPDFCore.loadPage(page - 1)) {
                                    // Page size divided by 72, so at resolution 72 the bitmap has
                                    // the page's own dimensions; a 612 × 792 page gives 8.5 × 11.
                                    float width = minimalMuPDFCore.pageWidth / 72.0f;
                                    float height = minimalMuPDFCore.pageHeight / 72.0f;
                                    
                                    if (width > 0 && height > 0) {
                                        // A square page counts as portrait; the result sets the
                                        // notification icon and feeds the rotation test below.
                                        Orientation pageOrientation = width <= height ? Orientation.Portrait : Orientation.Landscape;
                                        this.renderPDFService.setOrientationSynchronized(pageOrientation);
                                        
                                        // Fit case: a 1080 × 1920 request for an 8.5 × 11 page
                                        // gives factors 127.06 and 174.55; the smaller wins, so
                                        // the width stays 1080 and the height becomes (int)(127.06
                                        // × 11 + 0.5) = 1398.
                                        if (this.pageWidth > 0 && this.pageHeight > 0) {
                                            Orientation requestedOrientation = this.pageWidth <= this.pageHeight ? Orientation.Portrait : Orientation.Landscape;
                                            
                                            // A landscape 11 × 8.5 page with a portrait 1080 ×
                                            // 1920 request swaps to 1920 × 1080; the factors are
                                            // 127.06 for height and 174.55 for width, so the
                                            // height becomes (int)(174.55 × 8.5 + 0.5) = 1484,
                                            // giving 1920 × 1484.
                                            if (this.autoRotate && pageOrientation != requestedOrientation) {
                                                // requested size rotated, scale with the larger factor
                                                bmWidth = this.pageHeight;
                                                bmHeight = this.pageWidth;
                                                if (bmHeight / height <= bmWidth / width) {
                                                    bmHeight = (int)(bmWidth / width * height + 0.5f);
                                                }
                                                else {
                                                    bmWidth = (int)(bmHeight / height * width + 0.5f);
                                                }
                                            }
                                            else {
                                                // fit into requested size
                                                bmWidth = this.pageWidth;
                                                bmHeight = this.pageHeight;
                                                if (bmWidth / width <= bmHeight / height) {
                                                    bmHeight = (int)(bmWidth / width * height + 0.5f);
                                                }
                                                else {
                                                    bmWidth = (int)(bmHeight / height * width + 0.5f);
                                                }
                                            }
                                        }
                                        else {
                                            // With no target size it is inches times resolution,
                                            // rounded: 8.5 × 11 at 150 gives (int)1275.5 = 1275 by
                                            // (int)1650.5 = 1650, and the check below makes it
                                            // 1274 × 1650.
                                            bmWidth = (int)(width * this.resolution + 0.5f);
                                            bmHeight = (int)(height * this.resolution + 0.5f);
                                        }
                                        
                                        // Bitmap size must be even
                                        
                                        if ((bmWidth & 1) != 0) {
                                            bmWidth--;
                                        }
                                        if ((bmHeight & 1) != 0) {
                                            bmHeight--;
                                        }
                                        
                                        try {
                                            // A fresh bitmap for every page, since the previous
                                            // one was recycled above.
                                            this.bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
                                                
                                            if (this.bitmap != null) {
                                                // Four bytes per ARGB_8888 pixel, so 1274 × 1650
                                                // means 8,408,400 bytes to stream.
                                                this.bitmapSize = bmWidth * bmHeight * 4;
                                                try {
                                                    // translucent is passed to drawing, and a false
                                                    // return counts as a failure that closes the
                                                    // document.
                                                    if (this.minimalMuPDFCore.drawPage(this.bitmap, bmWidth, bmHeight, this.translucent)) {
                                                        // send bitmap info via ashmem
                                                        // actual data sent via MESSAGE_FILL_ASHMEM
                                    
                                                        int written = AShMem.write(new int[] { bmWidth, bmHeight }, 2);
                        
                                                        // The two ints just written are the header the
                                                        // client reads before the pixels. The timestamp
                                                        // opens the five-second window, and status 1 makes
                                                        // the first FILL step wait for the reader before any
                                                        // pixels are copied.
                                                        this.dataSentTimeStamp = AnimationUtils.currentAnimationTimeMillis();
                                                        
                                                        if (written > 0) {
                                                            this.status = 1; // bitmap info sent, waiting
                                                        }
                                                        else {
                                                            if (logError) {
                                                                Log.e(TAG, logErrorMsg + "660," + page + "," + bmWidth + "," + bmHeight);
                                                            }
                                                            this.status = -2;
                                                        }
                                                    }
                                                    else {
                                                        if (logError) {
                                                            Log.e(TAG, logErrorMsg + "666," + page + "," + bmWidth + "," + bmHeight);
                                                        }
                                                        this.status = -2;
                                                    }
                                                } 
                                                catch (Exception e) {
                                                    if (logError) {
                                                        Log.e(TAG, logErrorMsg + "672," + page + "," + bmWidth + "," + bmHeight);
                                                    }
                                                    this.status = -2;
                                                }
                                                catch (Error e) {
                                                    if (logError) {
                                                        Log.e(TAG, logErrorMsg + "677," + page + "," + bmWidth + "," + bmHeight);
                                                    }
                                                    this.status = -2;
                                                }
                                            }
                                            else {
                                                if (logError) {
                                                    Log.e(TAG, logErrorMsg + "683," + page + "," + bmWidth + "," + bmHeight);
                                                }
                                                this.status = -2;
                                            }
                                        }
                                        catch(OutOfMemoryError e) {
                                            // this will happen with too big pages 
                                            if (logError) {
                                                Log.e(TAG, logErrorMsg + "689," + page + "," + bmWidth + "," + bmHeight);
                                            }
                                            this.status = -2;
                                        }
                                    }
                                    else {
                                        if (logError) {
                                            Log.e(TAG, logErrorMsg + "695," + page + "," + width + "," + height);
                                        }
                                        this.status = -2;
                                    }
                                }
                                else {
                                    if (logError) {
                                        Log.e(TAG, logErrorMsg + "701," + page);
                                    }
                                    this.status = -2;
                                }
                            }
                            catch(Exception e) {
                                if (logError) {
                                    Log.e(TAG, logErrorMsg + "707," + page);
                                }
                                this.status = -2;
                            }
                            catch(Error e) {
                                if (logError) {
                                    Log.e(TAG, logErrorMsg + "712," + page);
                                }
                                this.status = -2;
                            }
                        }
                        else {
                            if (logError) {
                                Log.e(TAG, logErrorMsg + "718," + page);
                            }
                            this.status = -2;
                        }
                    }
                    else {
                        if (logError) {
                            Log.e(TAG, logErrorMsg + "724");
                        }
                        this.status = -2;
                    }
                    
                    // Started MESSAGE_FILL_ASHMEM

                    this.sendMessageDelayed(Message.obtain(null, this.status >= 0 ? MESSAGE_FILL_ASHMEM : MESSAGE_CLOSE_PDF), 10);

                    // Exactly one follow-up has been posted: the transfer loop when status is 0 or
                    // more, otherwise CLOSE_PDF, which discards the document after any render
                    // failure.
                    break;
                }
                
                // Unknown codes go to the Handler default.
                default:
                    super.handleMessage(msg);
                } 
            } 
            catch (Exception e) {
                if (logError) {
                    Log.e(TAG, logErrorMsg + "788");
                }
            } 
            catch (Error e) {
                if (logError) {
                    Log.e(TAG, logErrorMsg + "792");
                }
            } 
        }
    }

}
