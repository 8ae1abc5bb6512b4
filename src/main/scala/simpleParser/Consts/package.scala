/*
 * Shares one mutable setting across the package through the Consts package object.
 */
package simpleParser

package object Consts {

  /**
   * Starts at 50, and any code can reassign it.
   */
  var batchsize = 50

}
