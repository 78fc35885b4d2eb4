/*
 * Empty per-target data type; TargetMetadataSource stores instances by target id.
 */
package targets;

public class TargetData {
}
