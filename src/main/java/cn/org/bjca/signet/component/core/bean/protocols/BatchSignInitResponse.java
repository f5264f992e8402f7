/*
 * Reply to starting a batch signing. Beyond the shared response base, it holds one entry per group
 * giving the group id, algorithm policy, sign type, data type and the data to sign. All values are
 * read-only.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import java.util.List;

public class BatchSignInitResponse extends MsspResponseBase {
    private List<BatchUserSignDataGroupInitListBean> batchUserSignDataGroupInitList;

    public List<BatchUserSignDataGroupInitListBean> getBatchUserSignDataGroupInitList() {
        return batchUserSignDataGroupInitList;
    }

    public static class BatchUserSignDataGroupInitListBean {
        private SignDataDetailBean signDataInfo;
        private String algoPolicy;
        private String signType;
        private String dataType;
        private String signDataGroupId;

        public SignDataDetailBean getSignDataInfo() {
            return signDataInfo;
        }

        public String getAlgoPolicy() {
            return algoPolicy;
        }

        public String getSignType() {
            return signType;
        }

        public String getDataType() {
            return dataType;
        }

        public String getSignDataGroupId() {
            return signDataGroupId;
        }

        /**
         * The data to sign: job id, data and signing parameters, the same three fields that open
         * SignDataInfos. A reader reaches it through each list entry's getSignDataInfo.
         */
        public static class SignDataDetailBean {
            private String signDataJobID;
            private String data;
            private String signParame;

            public String getSignDataJobID() {
                return signDataJobID;
            }

            public String getData() {
                return data;
            }

            public String getSignParame() {
                return signParame;
            }
        }
    }
}
