/*
 * Names the immutable string-to-Object map type used for JSON input.
 */
package operators

package object GlobalDefs {
  type JSONInput = scala.collection.immutable.Map[String, Object]
}
