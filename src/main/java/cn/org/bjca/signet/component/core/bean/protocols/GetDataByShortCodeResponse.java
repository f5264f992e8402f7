package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * Reply to a short-code lookup. Unlike most replies here it does not extend MsspResponseBase: it
 * reports an int status and a message in place of errCode and errMsg.
 */
public class GetDataByShortCodeResponse {
    /**
     * Reads 0 when the JSON has no status key, because that is the default for an int field.
     */
    private int status;
    private String message;
    private Data data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    /**
     * Nested payload that so far exposes only the scene string.
     */
    public static class Data {
        private String scene;

        public String getScene() {
            return scene;
        }
    }
}
