/*
 * Pairs a value with its time; covariant in the value type.
 */
package operators

case class Digest[+T](time:Double, value:T){
  
}
