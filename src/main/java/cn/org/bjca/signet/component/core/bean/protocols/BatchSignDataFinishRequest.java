/*
 * Completes a batch signing: an access token and a list of entries, each pairing a sign-data group
 * id with a detail that holds a job id and its signature. Every part is set-only.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import java.util.List;

public class BatchSignDataFinishRequest {
    private String accessToken;
    private List<SignDataFinishListBean> signDataFinishList;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setSignDataFinishList(List<SignDataFinishListBean> signDataFinishList) {
        this.signDataFinishList = signDataFinishList;
    }

    /**
     * One entry per group; if no detail is set, the detail stays null.
     */
    public static class SignDataFinishListBean {
        private String signDataGroupId;
        private ClientSignDataDetailBean clientSignDataDetail;

        public void setSignDataGroupId(String signDataGroupId) {
            this.signDataGroupId = signDataGroupId;
        }

        public void setClientSignDataDetail(ClientSignDataDetailBean clientSignDataDetail) {
            this.clientSignDataDetail = clientSignDataDetail;
        }

        /**
         * Holds the job id and the signature made for it, as strings.
         */
        public static class ClientSignDataDetailBean {
            private String signDataJobID;
            private String signature;

            public void setSignDataJobID(String signDataJobID) {
                this.signDataJobID = signDataJobID;
            }

            public void setSignature(String signature) {
                this.signature = signature;
            }
        }
    }
}
