/*
 * Runs the SDK start-up sequence on an AsyncTask thread. It first gets a params file, from the
 * on-disk cache when that is enabled and still valid, otherwise over HTTP, parsed by
 * ParamsFileParser. It hands that file to the listener on the UI thread through publishProgress,
 * then waits until the device id is known. Next it sends the launch beacon, sends every conversion
 * on the first launch only, and finally writes the params file back to the cache. Every request
 * goes through an HttpHelper subclass that routes it to the httpClient field, and each phase is
 * bracketed by start and end events on envInfo.debug. Any failure stops the sequence at that step;
 * it is logged and recorded as an initialize error rather than thrown.
 */
package com.seldania.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.seldania.sdk.except.RetriesExhaustedException;
import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.params.ParamsFileParser;
import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Debug.EventNames;
import com.seldania.sdk.util.http.HttpHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The InitializeTask fetches the necessary data for the SDK to function. It
 * doesn't return any views directly. This data includes the parameters file
 * (see {@link ParamsFile}).
 * <p>
 * After fetching the parameters file, the task sends a launch beacon and, on
 * the first launch, the conversions.
 *
 */
public class InitializeTask extends AsyncTask<String, ParamsFile, Void> {

    /**
     * File name inside the context's cache directory, shared by getCachedParamsFile and
     * cacheParamsFile.
     */
    private static final String CACHED_PARAMS_FILE_NAME = "cachedParamsFile";

    private final UrlBuilder urlBuilder;
    private final EnvironmentInfo envInfo;
    private final CompletionListener completionListener;
    private final HttpHelper httpHelper;
    /**
     * Built from envInfo and passed to every request; InitializeTaskHttpHelper casts the client
     * back to this type, so requests must be made with this field.
     */
    private final OpenXHttpClient httpClient;

    /**
     * Receives the params file once per task, on the UI thread, as soon as it is available and
     * before the beacon and conversions are sent.
     */
    public static interface CompletionListener {

        void onInitializationComplete(ParamsFile paramsFile);

    }

    /**
     * @param urlBuilder
     *            The builder for URLs that should be used for all communication
     *            with Blu Trumpet servers
     * @param envInfo
     *            States stored and used in communication with Blu Trumpet
     *            servers.
     * @param completionListener
     *            An optional (nullable) completion listener to be notified
     *            after the params file has been fetched.
     */
    public InitializeTask(UrlBuilder urlBuilder, EnvironmentInfo envInfo,
            CompletionListener completionListener) {
        this.httpClient = new OpenXHttpClient(envInfo);
        this.urlBuilder = urlBuilder;
        this.envInfo = envInfo;
        this.completionListener = completionListener;

        // Uses HttpHelper's no-argument constructor, so the attempt settings come from the base
        // class.
        httpHelper = new InitializeTaskHttpHelper();
    }

    @Override
    protected Void doInBackground(String... params) {
        // The matching end event is recorded only when initializeSdk returns normally; on failure
        // a one-time error event is recorded instead.
        envInfo.debug.recordStartEvent(EventNames.EVENT_INITIALIZE);

        try {
            initializeSdk();
            envInfo.debug.recordEndEvent(EventNames.EVENT_INITIALIZE);
        } catch (RetriesExhaustedException e) {
            BtLog.log(Log.ERROR, "Failed to initialize. No more retries");
            envInfo.debug.recordOneTimeEvent(EventNames.EVENT_INITIALIZE_ERROR);
        } catch (Exception e) {
            BtLog.log(Log.ERROR,
                    "An exception occurred while attempting to initialize");
            BtLog.log(Log.ERROR, Log.getStackTraceString(e));
            envInfo.debug.recordOneTimeEvent(EventNames.EVENT_INITIALIZE_ERROR);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(ParamsFile... paramsFile) {
        // Runs on the UI thread for each publishProgress. initializeSdk publishes exactly one
        // params file, so the listener fires once. A null listener is allowed.
        if ((this.completionListener != null) && (paramsFile.length > 0)) {
            this.completionListener.onInitializationComplete(paramsFile[0]);
        }
    }

    /**
     * Initialization needs to send and parse the parameters file so it behaves
     * correctly
     * 
     * @throws Exception
     *             if an unexpected error occurs during the initialization task
     */
    private void initializeSdk() throws Exception {
        // Publishing right after the fetch lets the delegates use the params before the network
        // calls below finish; the listener has already been notified even if a later step fails.
        ParamsFile paramsFile = fetchParamsFile();
        publishProgress(paramsFile);

        // Blocks until the device id is set, so the URLs built for the beacon and conversions
        // carry the current id.
        ensureDeviceIdPresent();
        sendLaunchBeacon(paramsFile);
        // The first-launch flag is cleared only after every conversion succeeded. If one throws,
        // nothing is marked, and all conversions, including those already sent, are sent again on
        // the next launch.
        if (envInfo.isFirstLaunch()) {
            sendConversions(paramsFile);
            envInfo.setFirstLaunch(true);
        }

        // Reached only when every request succeeded; a params file taken from the cache is written
        // back unchanged.
        cacheParamsFile(paramsFile);
    }

    /**
     * Fetches the params file. It attempts to load the cached version first. If
     * that fails, we load the params from the Blu Trumpet servers.
     * 
     * @return the parameters to use for this SDK
     * @throws RetriesExhaustedException
     * @throws Exception
     *             if an unexpected error occurs
     */
    protected ParamsFile fetchParamsFile() throws Exception,
            RetriesExhaustedException {
        // With debug.paramsCacheEnabled false the cache is never read, although cacheParamsFile
        // still writes it.
        ParamsFile paramsFile = (envInfo.debug.paramsCacheEnabled) ? getCachedParamsFile()
                : null;
        // A cached file is used only while validUntil is later than System.currentTimeMillis(); a
        // validUntil equal to the current millisecond already counts as expired. A null or expired
        // file falls through to the network.
        if (paramsFile != null && !hasParamsFileExpired(paramsFile)) {
            BtLog.log(Log.INFO, "Using cached params file");
            return paramsFile;
        }

        envInfo.debug.recordStartEvent(EventNames.EVENT_FETCH_PARAMS_FILE);

        String paramsUrl = urlBuilder.getParamsUrl();

        try {
            BtLog.log(Log.DEBUG, String.format(
                    "Loading params file, url=\"%s\"", paramsUrl));
            HttpGet fetchParams = new HttpGet(paramsUrl);
            HttpResponse response = httpHelper.executeHttpRequest(
                    httpClient, fetchParams);
            paramsFile = parseParamsFromStream(response.getEntity()
                    .getContent());
        } catch (Exception e) {
            BtLog.log(Log.ERROR, "Unable to fetch params file");
            // The exception is rethrown after logging, so the fetch end event is skipped and
            // doInBackground records the initialize error.
            throw e;
        }

        envInfo.debug.recordEndEvent(EventNames.EVENT_FETCH_PARAMS_FILE);

        BtLog.log(Log.INFO, "Params file fetched, url=\"" + paramsUrl + "\"");
        return paramsFile;
    }

    /**
     * Checks if a cached params file has expired and needs to be loaded
     * 
     * @param paramsFile
     *            the params file on disk
     * 
     * @return true if the params file has expired (and thus, needs to be
     *         reloaded), false otherwise
     */
    private boolean hasParamsFileExpired(ParamsFile paramsFile) {
        // If current time exceeds the valid time, then the params have expired
        return !(paramsFile.validUntil > System.currentTimeMillis());
    }

    /**
     * Attempts to load the cached params file from disk
     * 
     * @return the params file loaded from disk. returns null if there are any
     *         errors
     */
    private ParamsFile getCachedParamsFile() {
        // Returns null for a missing file and for any failure while reading or casting, such as a
        // corrupt file or a stored object of another class, so the caller falls back to the
        // network.
        File cacheDir = this.envInfo.context.getCacheDir();
        File paramsFile = new File(cacheDir, CACHED_PARAMS_FILE_NAME);

        if (!paramsFile.exists()) {
            return null;
        }

        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(paramsFile);
            ois = new ObjectInputStream(fis);
            return (ParamsFile) ois.readObject();
        } catch (Exception e) {
            BtLog.log(Log.WARN,
                    "An exception occurred while attempting to deserialize the cached params file");
            BtLog.log(Log.WARN, Log.getStackTraceString(e));
            BtLog.log(Log.WARN,
                    "Falling back on fetching params file from web");
        } finally {
            // Closing the ObjectInputStream also closes the FileInputStream beneath it; fis alone
            // is closed when the ObjectInputStream constructor threw.
            if (ois != null || fis != null) {
                try {
                    (ois != null ? ois : fis).close();
                } catch (Exception e) {
                    // Can't do anything useful with this exception
                }
            }
        }

        return null;
    }

    /**
     * Caches the params file to disk
     * 
     * @param paramsFile
     *            The params file to cache
     */
    private void cacheParamsFile(ParamsFile paramsFile) {
        // FileOutputStream replaces any earlier cache file. Write errors are only logged, so the
        // initialization still ends normally.
        File cacheDir = this.envInfo.context.getCacheDir();
        File cacheFile = new File(cacheDir, CACHED_PARAMS_FILE_NAME);

        ObjectOutputStream oos = null;
        try {
            FileOutputStream fos = new FileOutputStream(cacheFile);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(paramsFile);
        } catch (Exception e) {
            BtLog.log(Log.WARN,
                    "An exception occurred while attempting to serialize and cache the params file");
            BtLog.log(Log.WARN, Log.getStackTraceString(e));
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    // Can't do anything useful with this exception
                }
            }
        }
    }

    /**
     * Will block until a device id has been identified.
     */
    private void ensureDeviceIdPresent() {
        // ... this is so we can ensure that the device id has been found
        // and set, so we don't encode old versions of the device id from
        // the InitializeTask when sending pings, etc.
        envInfo.__getInitializerRequirementFuture().getDeviceId();
    }

    /**
     * Sends the launch beacon.
     * 
     * @throws RetriesExhaustedException
     *             if the launch beacon request fails retries
     */
    protected void sendLaunchBeacon(ParamsFile paramsFile)
            throws RetriesExhaustedException {
        BtLog.log(
                Log.INFO,
                "Sending launch beacon, launchBeaconAuid="
                        + paramsFile.launchBeaconAuid);

        envInfo.debug.recordStartEvent(EventNames.EVENT_LAUNCH_BEACON);

        // The beacon URL is built by urlBuilder from paramsFile. A RetriesExhaustedException from
        // executeHttpRequest propagates, skipping the end event and the "sent" log.
        HttpGet sendBeacon = new HttpGet(
                urlBuilder.getLaunchBeaconUrl(paramsFile));
        httpHelper.executeHttpRequest(httpClient, sendBeacon);

        envInfo.debug.recordEndEvent(EventNames.EVENT_LAUNCH_BEACON);

        BtLog.log(Log.INFO, "Launch beacon sent");
    }

    /**
     * Sends any necessary conversion
     * 
     * @param paramsFile
     *            The params file specifying the conversions to send
     * @throws RetriesExhaustedException
     */
    protected void sendConversions(ParamsFile paramsFile)
            throws RetriesExhaustedException {
        envInfo.debug.recordStartEvent(EventNames.EVENT_SEND_CONVERSIONS);

        // Conversions are sent in list order, one request each, and the first failure stops the
        // loop and skips the end event. An empty list sends nothing but still records both events.
        for (String conversionId : paramsFile.conversionIds) {
            sendConversion(paramsFile, conversionId);
        }

        envInfo.debug.recordEndEvent(EventNames.EVENT_SEND_CONVERSIONS);
    }

    /**
     * Sends a specific conversion
     * 
     * @param paramsFile
     *            The params file to use for configuring the conversion
     * @param conversionId
     *            The ID of the conversion
     * @throws RetriesExhaustedException
     *             if the conversion attempt returns after all retries have
     *             failed
     */
    protected void sendConversion(ParamsFile paramsFile, String conversionId)
            throws RetriesExhaustedException {
        BtLog.log(Log.INFO,
                "Sending conversion, conversionId=" + conversionId);

        HttpGet sendConversion = new HttpGet(urlBuilder.getConversionUrl(
                paramsFile, conversionId));
        httpHelper.executeHttpRequest(httpClient, sendConversion);

        BtLog.log(Log.INFO, "Conversion sent");
    }

    /**
     * Parses the params file from a stream
     * 
     * @param paramSource
     *            An input stream containing the params data
     * @return the parsed params
     * @throws Exception
     *             if parsing fails
     */
    protected ParamsFile parseParamsFromStream(InputStream paramSource)
            throws Exception {
        // A new ParamsFileParser is made per call; its exceptions propagate to fetchParamsFile,
        // which logs and rethrows them.
        return new ParamsFileParser().parse(paramSource);
    }

    /**
     * Starts a fresh InitializeTask through SeldaNia with its current urlBuilder and envInfo; an
     * AsyncTask runs only once, so a rerun needs a new instance.
     */
    public static void __beginTask() {
        SeldaNia.beginInitializeTask();
    }

    /**
     * Executes requests through the OpenX HTTP client.
     * 
     */
    private class InitializeTaskHttpHelper extends HttpHelper {

        @Override
        protected HttpResponse _executeHttpRequest(HttpClient httpClient,
                HttpUriRequest httpUriRequest) throws Exception {
            // The cast relies on the client being of the httpClient field's type; every call in
            // this class passes that field.
            return ((OpenXHttpClient) httpClient)
                    .executeOpenXRequest(httpUriRequest);
        }

    }

}
