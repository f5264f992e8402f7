/*
 * Reply to opening a verification: a status and a message, plus a data part holding the verify id,
 * the same field that GetVerifyStatusRequest carries.
 */
package cn.org.bjca.amiibo.protocols;

public class ReqVerifyResponse {
    private String status;
    private String message;
    private Data data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String verifyId;

        public String getVerifyId() {
            return verifyId;
        }
    }
}
