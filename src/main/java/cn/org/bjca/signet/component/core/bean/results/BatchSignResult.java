/*
 * Result type with no fields or methods, and unlike the others it does not extend
 * SignetBaseResult.
 */
package cn.org.bjca.signet.component.core.bean.results;

public class BatchSignResult {
}
