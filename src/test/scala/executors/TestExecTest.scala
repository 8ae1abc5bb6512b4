/*
 * Checks the executor's demo output, then that BasicDAGExecutor.forward, given only the downstream
 * operator, still runs the producer and map above it first.
 */
package executors

import operators._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TestExecTest {
  @Test def printsTheTupleAndFilterElements(): Unit = {
    val lines = OperatorsTest.printed(TestExec.main(Array()))
    // A tuple span holds an Option per input, and the value changes at 1.5 from 10 to 20 in the
    // third input.
    assertTrue(lines.contains("Element(1.0,1.5,ArrayBuffer(Some(1), Some(2), Some(10)))"))
    assertTrue(lines.contains("Element(1.5,2.0,ArrayBuffer(Some(1), Some(2), Some(20)))"))
    // the Filter keeps the values of a2 over 25: 30 to 100
    val filtered = lines.filter(_.matches("""Element\([^A]*\)"""))
    assertEquals("Element(2.5,3.5,30)", filtered.head)
    assertEquals("Element(10.0,10.5,100)", filtered.last)
  }

  @Test def runsUpstreamOperatorsFirst(): Unit = {
    val source = new Producer(Seq(Element(0.0, 1.0, 1), Element(1.0, 2.0, 5)), 10)
    val doubled = new Map(source, (x: Int) => 2 * x)
    // Doubling gives 2 on [0,1) and 10 on [1,2); the filter keeps only values over 5, so one
    // element remains.
    val large = new Filter(doubled, (x: Int) => x > 5)
    // Only the sink is listed; the producer and the map get their data because the executor runs
    // upstream operators first.
    val exec = new BasicDAGExecutor(Seq(large))
    exec.forward()
    val it = large.buffer().iterator()
    assertEquals(Element(1.0, 2.0, 10), it.next())
    assertFalse(it.hasNext())
  }
}
