package cn.org.bjca.signet.component.core.bean.params;

/**
 * The user info of a self-registration: that of a precheck, and the mobile number.
 */
public class SelfRegUserInfo extends UserInfoBean {
    private String mobile;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
