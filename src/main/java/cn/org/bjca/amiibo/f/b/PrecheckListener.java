package cn.org.bjca.amiibo.f.b;

/**
 * Declares no methods, so implementing it requires nothing at all.
 */
public interface PrecheckListener {
}
