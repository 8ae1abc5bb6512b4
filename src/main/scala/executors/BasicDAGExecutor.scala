/*
 * Orders every operator reachable upstream from the given outputs so each one comes after all its
 * upstream operators. It then runs batches by calling forward on all of them, followed by commit
 * on all of them, in that order.
 */
package executors

import operators.AbstractOperator
import scala.util.control.Breaks.{break, breakable}
import scala.collection.mutable
import scala.language.postfixOps

class BasicDAGExecutor(outputs: Iterable[AbstractOperator]) {

  private var sorted_operators = new mutable.ArrayBuffer[AbstractOperator]()
  // Runs in the constructor, so the order exists before any forward call.
  initialize()

  def initialize(): Unit = { // Topological Sort
    val indegs = mutable.Map[AbstractOperator, Int]()
    val Q = mutable.Queue[AbstractOperator]()
    outputs foreach {
      x => Q.append(x)
    }
    while (Q nonEmpty) {
      val op = Q.dequeue()
      // An operator reached along several paths is counted only once. Its indegree is its number
      // of upstream entries; for example, a Tuple over three inputs starts at 3.
      if (!(indegs contains op)) {
        var sz = 0
        op.getUpstreamOperators foreach {
          x => {
            Q.enqueue(x)
            sz += 1
          }
        }
        indegs(op) = sz
      }
    }
    while(indegs nonEmpty) {
      breakable {
        indegs foreach {
          case (op, deg) => if(deg == 0){
            sorted_operators.append(op)
            op.getDownstreamOperators foreach {
              case down_op => if (indegs.contains(down_op)) indegs(down_op) -= 1
            }
            indegs.remove(op)
            // Breaking after each pick restarts the scan, because indegs was just changed while
            // being iterated.
            break()
          }
        }
      }
    }
  }

  def forward() : Unit = {
    sorted_operators foreach {
      x => x.forward()
    }
  }

  def backward() : Unit = {
    sorted_operators foreach {
      x => x.commit()
    }
  }

  def execute_batches(nbatch:Int) : Unit = {
    1 to nbatch foreach {
      _ =>
        forward()
        backward()
    }
  }
}
