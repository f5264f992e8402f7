/*
 * The two activation kinds that ActivateCallback.onActivate reports, FINDBACK and REGISTER.
 */
package cn.org.bjca.signet.component.core.enums;

public enum ActivateType {
    FINDBACK,
    REGISTER
}
