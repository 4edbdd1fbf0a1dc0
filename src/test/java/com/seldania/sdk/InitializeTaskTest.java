/*
 * Runs InitializeTask against the shared local AdServer and checks the results through the
 * server's request log. The checks cover the params file fetch, the launch beacon, one conversion
 * request per conversion id, and the cached params file on disk. Each test starts with an empty
 * log and new Debug and environment objects, then changes Debug fields between runs to reach the
 * cache and first-run branches. The last test parses params XML directly.
 */
package com.seldania.sdk;

import static com.seldania.sdk.TestEnv.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.params.ParamsFileParser;
import com.seldania.sdk.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTaskTest {

    private Debug debug;
    private EnvironmentInfo envInfo;

    @Before
    public void setUp() throws Exception {
        // Clearing the log keeps requests made by earlier tests out of the counts.
        TestEnv.server().requests.clear();
        debug = TestEnv.debug();
        envInfo = TestEnv.envInfo(debug);
    }

    private InitializeTask task() {
        // The listener is null because the tests that use this call fetchParamsFile directly and
        // need nothing delivered.
        return new InitializeTask(debug.getDebugUrlBuilder(envInfo), envInfo, null);
    }

    private ParamsFile runTask() throws Exception {
        // A one-element array lets the lambda store the delivered file, since a lambda can capture
        // only effectively final locals.
        ParamsFile[] delivered = new ParamsFile[1];
        InitializeTask task = new InitializeTask(debug.getDebugUrlBuilder(envInfo), envInfo,
                paramsFile -> delivered[0] = paramsFile);
        task.execute();
        // AsyncTask sets FINISHED only after onPostExecute returns, so the listener has been
        // called by the time the wait ends.
        TestEnv.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return delivered[0];
    }

    @Test
    public void initializationFetchesParamsAndReportsTheLaunch() throws Exception {
        ParamsFile params = runTask();

        assertEquals(Arrays.asList("cv-install", "cv-open"), params.conversionIds);
        assertEquals(1, requests("GET /app1.params.xml"));
        assertEquals(1, requests("GET /ma/1.0/arx?"));
        // Index 1 is the request right after the params file fetch in the cleared log. The beacon
        // must carry auid 5501 and end with the campaign parameter.
        String beacon = TestEnv.server().requests.get(1);
        assertTrue(beacon, beacon.contains("auid=5501") && beacon.endsWith("&c.campaign=winter"));
        // The trailing & makes each prefix match only that exact conversion id.
        assertEquals(1, requests("GET /w/1.0/rai?cvid=cv-install&"));
        assertEquals(1, requests("GET /w/1.0/rai?cvid=cv-open&"));
        assertTrue(new File(envInfo.context.getCacheDir(), "cachedParamsFile").exists());
    }

    @Test
    public void cachedParamsAreUsedWhileFreshAndEnabled() throws Exception {
        // With the cache on, the first run writes cachedParamsFile and the direct fetch reads it,
        // so the server still has only one params request.
        debug.paramsCacheEnabled = true;
        ParamsFile params = runTask();
        task().fetchParamsFile();
        assertEquals(1, requests("GET /app1.params.xml"));

        // With the cache off, the fetch goes to the server even though a fresh file is on disk.
        debug.paramsCacheEnabled = false;
        task().fetchParamsFile();
        assertEquals(2, requests("GET /app1.params.xml"));

        debug.paramsCacheEnabled = true;
        // Overwriting the cached file with a copy whose validUntil has passed makes it stale. The
        // next fetch then goes to the server and returns a file that is valid into the future.
        params.validUntil = System.currentTimeMillis() - 1;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(envInfo.context.getCacheDir(), "cachedParamsFile")))) {
            out.writeObject(params);
        }
        assertTrue(task().fetchParamsFile().validUntil > System.currentTimeMillis());
        assertEquals(3, requests("GET /app1.params.xml"));
    }

    @Test
    public void conversionsAreSentOnTheFirstLaunchOnly() throws Exception {
        // A second launch sends a beacon but no conversions, so rai stays at 2 while arx reaches
        // 2. actLikeFirstRun makes the third run send both conversions again.
        runTask();
        runTask();
        assertEquals(2, requests("GET /w/1.0/rai?"));
        assertEquals(2, requests("GET /ma/1.0/arx?"));

        debug.actLikeFirstRun = true;
        runTask();
        assertEquals(4, requests("GET /w/1.0/rai?"));
    }

    @Test
    public void paramsFileWithEmptyCvidListAndNoExpiry() throws Exception {
        // A cvid holding only a comma and spaces gives an empty list. A missing expiry gives an
        // interval of 0 and a validUntil that is not in the future, so the file counts as stale at
        // once.
        ParamsFile params = new ParamsFileParser().parse(new ByteArrayInputStream(
                "<params><cvid> , </cvid><launch-beacon-auid>9</launch-beacon-auid></params>".getBytes()));
        assertEquals(Collections.emptyList(), params.conversionIds);
        assertEquals("9", params.launchBeaconAuid);
        assertNull(params.appWallUrl);
        assertEquals(0, params.fileExpiryInterval);
        assertTrue(params.validUntil <= System.currentTimeMillis());

        // An absent cvid element also gives an empty list rather than null.
        assertEquals(Collections.emptyList(), new ParamsFileParser().parse(new ByteArrayInputStream(
                "<params><launch-beacon-auid>9</launch-beacon-auid></params>".getBytes())).conversionIds);
    }
}
