/*
 * Tests TemplateOperator's window variants on a fixed series of boolean events: duration over all
 * time, hadTrueEventWithin, count and duration in a sliding window, and latest-event state. A
 * helper runs the source by hand and then the operator, so no executor is involved. Other checks
 * cover events that start exactly at the current time, a fractional window, and a window spec it
 * does not accept.
 */
package operators

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TemplateOperatorTest {
  private val events = Seq(Element(5.0, 10.0, true), Element(10.0, 15.0, false), Element(15.0, 20.0, true),
    Element(20.0, 30.0, false))

  private def run[V](op: TemplateOperator[Boolean, V], source: Producer[Boolean]): List[Element[V]] = {
    source.forward()
    // The source must be forwarded first, because the operator reads only what the source has
    // already produced.
    op.forward()
    OperatorsTest.elements(op)
  }

  @Test def demoPrintsTheSlidingDurationTrue(): Unit = {
    val lines = OperatorsTest.printed(operators.Test.main(Array()))
    // With a window of 3, the true time rises for 3 units after each true start at 5 and 15,
    // holds, then falls with slope -1 once the true span leaves the window.
    assertEquals(List("Element(0.0,5.0,Linear(0.0,0.0,0.0))", "Element(5.0,8.0,Linear(5.0,0.0,1.0))",
      "Element(8.0,10.0,Linear(8.0,3.0,0.0))", "Element(10.0,13.0,Linear(10.0,3.0,-1.0))",
      "Element(13.0,15.0,Linear(13.0,0.0,0.0))", "Element(15.0,18.0,Linear(15.0,0.0,1.0))",
      "Element(18.0,20.0,Linear(18.0,3.0,0.0))", "Element(20.0,23.0,Linear(20.0,3.0,-1.0))",
      "Element(23.0,30.0,Linear(23.0,0.0,0.0))"), lines)
  }

  @Test def wholeWindowAccumulatesAndFixedWindowForgets(): Unit = {
    val p1 = new Producer(events, 30)
    assertEquals(List(Element(0.0, 5.0, Linear(0, 0, 0)), Element(5.0, 10.0, Linear(5, 0, 1)),
      Element(10.0, 15.0, Linear(10, 5, 0)), Element(15.0, 20.0, Linear(15, 5, 1)),
      Element(20.0, 30.0, Linear(20, 10, 0))), run(TemplateOperator.DurationTrue(p1), p1))
    val p2 = new Producer(events, 30)
    // a true event stays in the window of 3 for 3 time units after it starts
    val trueSpans = run(TemplateOperator.HadTrueEventWithin(p2, 3), p2).filter(_.value)
    assertEquals(List(Element(5.0, 8.0, true), Element(15.0, 18.0, true)), trueSpans)
  }

  @Test def elementsStartingAtTheCurrentTimeAreSeen(): Unit = {
    // an event at time 0, two at 4 (the later one is the latest), and one at the first batch's end
    val p = new Producer(Seq(Element(0.0, 0.0, "a"), Element(4.0, 4.0, "b"), Element(4.0, 4.0, "c"),
      Element(5.0, 5.0, "d")), 5)
    val latest = TemplateOperator.LatestEventToState(p)
    val exec = new executors.BasicDAGExecutor(Seq(latest))
    exec.forward()
    exec.forward()
    // Of the two events at 4 only c, the later one, shows. d at 5, the first batch's end, appears
    // after the second forward and holds to 10.
    assertEquals(List(Element(0.0, 4.0, "a"), Element(4.0, 5.0, "c"), Element(5.0, 10.0, "d")),
      OperatorsTest.elements(latest))
  }

  @Test def fractionalWindowLetsEachElementLeave(): Unit = {
    val p = new Producer(Seq(Element(0.1, 0.1, true)), 1)
    // The time limit stops the test if the element never leaves a window of 0.3.
    val spans = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
      () => run(TemplateOperator.HadTrueEventWithin(p, 0.3), p))
    // False before 0.1, true while the event is in the window, false after.
    assertEquals(List(false, true, false), spans.map(_.value))
  }

  @Test def slidingWindowsGiveTheirDeclaredTypes(): Unit = {
    val p1 = new Producer(events, 30)
    // True events start at 5 and 15, 10 apart, so a window of 3 never holds more than one.
    assertEquals(1.0, run(TemplateOperator.SlidingWindowCountTrue(p1, 3), p1).map(_.value).max)
    val p2 = new Producer(events, 30)
    // At most 3 units of true time fit in a window of 3.
    assertEquals(3.0, run(TemplateOperator.SlidingWindowDurationTrue(p2, 3), p2).map(e => e.value.valueAt(e.end)).max)
  }

  @Test def unknownWindowSpecFails(): Unit = {
    val p = new Producer(events, 30)
    // The window spec "last 3" is not one TemplateOperator accepts.
    val e = assertThrows(classOf[RuntimeException],
      () => run(new TemplateOperator[Boolean, Boolean](p, "last 3", "true", "if_match"), p))
    assertEquals("Unknown window spec!", e.getMessage)
  }
}
