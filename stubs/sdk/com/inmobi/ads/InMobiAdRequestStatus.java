// Stand-in for the InMobi SDK: the status of a failed ad request.
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    /**
     * Only two of the real SDK's status codes exist here.
     */
    public enum StatusCode { NO_FILL, NETWORK_UNREACHABLE }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
