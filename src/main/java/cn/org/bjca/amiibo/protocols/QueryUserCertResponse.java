/*
 * Reply to a certificate lookup: a status and a message, plus a nested data part carrying the
 * certificates as a list of strings, read through getters only.
 */
package cn.org.bjca.amiibo.protocols;

import java.util.List;

public class QueryUserCertResponse {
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
        private List<String> certList;

        public List<String> getCertList() {
            return certList;
        }
    }
}
