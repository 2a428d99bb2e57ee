/*
 * Checks that a bearer-authenticated request to the update-check endpoint still gets 200 after the
 * backend expires its tokens and after it is reset. bearerGet sends one request through WSRest,
 * stores the status code from the delegate's finish callback and idles until that code arrives.
 */
package org.velvaLin.smartphone.common;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

import org.junit.Test;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;

public class WSRestTest extends AppTest {

    private static int bearerGet() throws Exception {
        // -1 means no answer yet, and the wait below ends only once the finish callback overwrites
        // it, so any real status code, including an error, ends the wait.
        final AtomicInteger status = new AtomicInteger(-1);
        new WSRest().withURL(Settings.API_UPDATE_CHECK).withDefaultHeaders().withBearerAuthentication()
                .withDelegate(new WSRestDelegate() {
                    @Override
                    public void WSRESTRequestDidStart(String tag) {
                    }

                    @Override
                    public void WSRESTRequestDidFinish(int code, Object body, String tag) {
                        status.set(code);
                    }
                }).execute("check");
        idleUntil(() -> status.get() != -1);
        return status.get();
    }

    @Test
    public void tokenTheServerNoLongerTakesIsRenewed() throws Exception {
        signInAsAlice();
        assertEquals(200, bearerGet());

        // The same request follows each backend change, and it must end in 200 each time; that
        // means the token held before the change did not cause the request to fail.
        BackendServer.expireTokens();
        assertEquals(200, bearerGet());

        BackendServer.reset();
        assertEquals(200, bearerGet());
    }
}
