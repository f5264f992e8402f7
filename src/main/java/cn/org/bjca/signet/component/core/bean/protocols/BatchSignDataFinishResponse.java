/*
 * Adds nothing to the shared response base; all of its fields are inherited.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class BatchSignDataFinishResponse extends MsspResponseBase {
}
