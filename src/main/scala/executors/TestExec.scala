/*
 * Builds a small graph from two producers, runs ten forward-and-commit rounds, then prints what
 * the two outputs' buffers hold.
 */
package executors

import operators._

object TestExec extends App {
  val s1 = 1 to 10 map { x => new Element(x, x + 1, x)}
  val s2 = 1 to 10 map { x => new Element(x - 0.5, x + 0.5, 10 * x) }

  val a1 = new Producer(s1, 2) // stream that produces 1 ~ 10
  val a2 = new Producer(s2, 2) // another stream

  val b1 = new Map(a1, (x:Int) => 2 * x)

  val o1 = new Tuple(Seq(a1, b1, a2))
  val o2 = new Filter(a2, (x:Int) => x > 25)

  /**
   * Only o1 and o2 are passed in; a1, a2 and b1 are found by walking upstream from them.
   */
  val exec = new BasicDAGExecutor(Seq(o1, o2))
  1 to 10 foreach { _ => exec.forward()
    exec.backward()
  }

  val iter1 = o1.buffer.iterator
  val iter2 = o2.buffer.iterator
  while(iter1.hasNext)
    println(iter1.next())
  while(iter2.hasNext)
    println(iter2.next())
}
