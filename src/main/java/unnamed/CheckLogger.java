/*
 * Declares an empty interface that types can implement as a tag.
 */
package unnamed;

public interface CheckLogger {
}
