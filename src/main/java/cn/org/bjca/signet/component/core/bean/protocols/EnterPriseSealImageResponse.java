/*
 * Server reply that carries one seal image as text, along with the errCode and errMsg it inherits
 * from MsspResponseBase.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class EnterPriseSealImageResponse extends MsspResponseBase {
    private String image;

    public String getImage() {
        return image;
    }
}
