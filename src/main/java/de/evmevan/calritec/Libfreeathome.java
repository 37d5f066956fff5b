package de.evmevan.calritec;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Main Java class of libfreeathome for Android.
 */
public class Libfreeathome
{
    private static final String DEFAULT_LOG_TAG = "f@h";

    /**
     * Handler() binds to the Looper of the thread that runs init(), so init() must run on the main
     * thread for events to be emitted there.
     */
    private static class MyHandler extends Handler
    {
        static final int MSG_EMIT_NEXT_EVENT = 1; ///< Payload = event pointer as Long: EmitNextEvent()

        @Override
        public void handleMessage(Message msg)
        {
            // Messages with another code or a payload that is not a Long are dropped.
            if (msg.what == MSG_EMIT_NEXT_EVENT &&
                msg.obj instanceof Long)
            {
                LibfreeathomeJNI.EmitNextEvent((Long) msg.obj);
            }
        }
    }

    private final MyHandler mHandler = new MyHandler();

    private final Context mApplicationContext;
    private static Libfreeathome sInstance= null;

    private Libfreeathome(Context applicationContext)
    {
        mApplicationContext= applicationContext.getApplicationContext();
    }

    /**
     * Initializer.
     *
     * Gets the application's context from the passed context and stores it in an instance.
     *
     * @param applicationContext Current context, e.g. the current Activities "this" pointer. Only the "application context" from this will be stored.
     * @param logTag Log tag used by libfreeathome, should be unique for each application
     */
    public static void init(@NonNull Context applicationContext, @Nullable String logTag)
    {
        // The JNI side is updated on every call, even when the instance already exists. Only the
        // first context is kept in sInstance.
        LibfreeathomeJNI.init(applicationContext, logTag);

        if (sInstance != null)
        {
            return;
        }

        sInstance= new Libfreeathome(applicationContext);
    }

    /**
     * Initializer using the default log tag.
     */
    public static void init(@NonNull Context applicationContext)
    {
        init(applicationContext, DEFAULT_LOG_TAG);
    }

    /**
     * @return The instance created by init()
     */
    @SuppressWarnings("unused") public static Libfreeathome getInstance()
    {
        return sInstance;
    }

    /**
     * Emit the next queued event from the queue on the main thread.
     *
     * @param pAsyncEventQueue Pointer as Long of AsyncEventQueue
     */
    static void App_EmitNextEventOnMainThread(long pAsyncEventQueue)
    {
        // The static is read once into a local. Calls before init() drop the event without
        // logging.
        Libfreeathome instance= sInstance;
        if (instance == null) return;

        instance.mHandler.sendMessage(instance.mHandler.obtainMessage(MyHandler.MSG_EMIT_NEXT_EVENT, pAsyncEventQueue));
    }

    /**
     * Load file from assets folder.
     *
     * @param pFileName File name to load in assets folder as {@link String} bytes, UTF8 encoded
     *
     * @return Contents of file as byte array, or {@code null} if it could not be opened
     */
    @Nullable
    public static byte[] App_LoadAssetsFile(@Nullable byte[] pFileName)
    {
        Libfreeathome instance= sInstance;
        if (instance == null) return null;

        String fileName= Utils.byteArrayToString(pFileName);
        // A null name returns null before the assets are touched.
        if (pFileName == null) return null;

        byte[] buffer= null;
        try (InputStream in = instance.mApplicationContext.getAssets().open(fileName))
        {
            // The stream's available() count is used as the file length, read until full or the
            // stream ends. If fewer bytes come, a warning is logged and the buffer is returned as it is.
            buffer = new byte[in.available()];
            int read = 0;
            int n;
            while (read < buffer.length && (n = in.read(buffer, read, buffer.length - read)) > 0)
            {
                read += n;
            }
            if (read != buffer.length)
            {
                Log.w(LibfreeathomeJNI.LOG_TAG, "Expected to read " + buffer.length + " bytes from \"" + fileName + "\", but read " + read);
            }
        }
        catch (IOException e)
        {
            Log.w(LibfreeathomeJNI.LOG_TAG, "Failed loading from assets file \"" + fileName + "\": " + e);
            buffer = null;
        }

        // Null if open() or a read failed. Try-with-resources closes the stream on both paths.
        return buffer;
    }
}
