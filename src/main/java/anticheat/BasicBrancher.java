/*
 * Declares a Brancher implementation with no members of its own.
 */
package anticheat;

public final class BasicBrancher implements Brancher {
}
