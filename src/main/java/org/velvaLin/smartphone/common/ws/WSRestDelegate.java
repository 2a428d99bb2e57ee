package org.velvaLin.smartphone.common.ws;

/**
 * Told by WSRest, off the UI thread, when a request starts and when it ends. The tag is the one
 * given to execute; body is the response text for every status code.
 */
public interface WSRestDelegate {
    /**
     * Called before the connection is opened.
     */
    public void WSRESTRequestDidStart(String tag);

    /**
     * status is 0 when the request threw. body is then "".
     */
    public void WSRESTRequestDidFinish(int status, Object body, String tag);
}
