/*
 * Two reachability states, unreachable first, then reachable.
 */
package app.permission;

public enum Reachability {
  UNREACHABLE,
  REACHABLE
}
