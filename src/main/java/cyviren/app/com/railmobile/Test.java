/*
 * Annotation type with no members, visible only within this package; by Java's default it is
 * retained in class files but is not readable at runtime.
 */
package cyviren.app.com.railmobile;

@interface Test {
}
