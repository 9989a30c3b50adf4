/*
 * Declares an empty interface, a type with no members to implement.
 */
package unnamed

interface Marker
