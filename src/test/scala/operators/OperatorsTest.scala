/*
 * Unit tests for the operator library. Evolve and output functions are called directly on
 * hand-made states, and small DAGs of producers are run with BasicDAGExecutor. Shared helpers read
 * an operator's buffer into a list and capture console output. Tests cover tuple rules for inputs
 * with gaps, lookahead shifting, ResultBuffer commits that move live iterators, and a JSONReader
 * that reads whole-number times.
 */
package operators

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

object OperatorsTest {
  /**
   * Walks a fresh buffer iterator to its end, so it lists every element the buffer holds now.
   */
  def elements[V](op: TypedOperator[V]): List[Element[V]] = {
    val it = op.buffer().iterator()
    Iterator.continually(it).takeWhile(_.hasNext()).map(_.next()).toList
  }

  /**
   * Console.withOut redirects only output written through Scala's Console (println) while body
   * runs; the text is split into lines with the line endings dropped.
   */
  def printed(body: => Unit): List[String] = {
    val out = new java.io.ByteArrayOutputStream()
    Console.withOut(out)(body)
    out.toString.linesIterator.toList
  }
}

class OperatorsTest {
  import OperatorsTest.elements

  @Test def durationTrueAddsUpTrueSpans(): Unit = {
    // The state is (start, end, total) for the latest true span, where total is the true time
    // before it: adding the true span [6,9) to (0,4,0) folds the 4 units of [0,4) into the total,
    // giving (6,9,4). A false element leaves the state as it was.
    assertEquals((6.0, 9.0, 4.0), EvolveFunctions.durationTrue(Element(6.0, 9.0, true), (0.0, 4.0, 0.0)))
    assertEquals((0.0, 4.0, 0.0), EvolveFunctions.durationTrue(Element(6.0, 9.0, false), (0.0, 4.0, 0.0)))
    val state = (10.0, 20.0, 5.0)
    // For state (10,20,5), read from 12: the value is 5+2=7 and rises with slope 1 until 20, then
    // stays at 15.
    assertEquals(Seq(Element(12.0, 20.0, Linear(12, 7, 1)), Element(20.0, 25.0, Linear(12, 15, 0))),
      OutputFunctions.durationTrue(state, 12, 25))
    assertEquals(Seq(Element(12.0, 18.0, Linear(12, 7, 1))), OutputFunctions.durationTrue(state, 12, 18))
    assertEquals(Seq(Element(21.0, 25.0, Linear(21, 15, 0))), OutputFunctions.durationTrue(state, 21, 25))
    // Reading from 9, before the state's start at 10, fails an assertion.
    assertThrows(classOf[AssertionError], () => OutputFunctions.durationTrue(state, 9, 25))
  }

  @Test def hadTrueEventWithinHoldsForTheLimit(): Unit = {
    val within = OutputFunctions.hadTrueValueWithin(5) _
    // The state is the last true element or null; with null the whole range is false.
    assertEquals(Seq(Element(0.0, 10.0, false)), within(null, 0, 10))
    // A true element ending at 3 holds for 5 more units, until 8, then the value is false.
    assertEquals(Seq(Element(2.0, 8.0, true), Element(8.0, 10.0, false)), within(Element(2.0, 3.0, true), 2, 10))
    assertEquals(Seq(Element(4.0, 6.0, true)), within(Element(2.0, 3.0, true), 4, 6))
    assertEquals(Seq(Element(9.0, 12.0, false)), within(Element(2.0, 3.0, true), 9, 12))
    val seen = Element(2.0, 3.0, true)
    // A false element keeps the same state instance.
    assertSame(seen, EvolveFunctions.hadTrueValueWithin(Element(4.0, 4.0, false), seen))
  }

  @Test def stateChangeToEventReportsEachChangeOnce(): Unit = {
    // The state is (time, value) of the last change; NaN with null stands for no change seen yet.
    val first = EvolveFunctions.stateChangeToEvent(Element(1.0, 1.0, "a"), (Double.NaN, null: String))
    assertEquals((1.0, "a"), first)
    // The same value again returns the very same state, so a repeat is never reported.
    assertSame(first, EvolveFunctions.stateChangeToEvent(Element(3.0, 3.0, "a"), first))
    assertEquals(Seq(), OutputFunctions.stateChangeToEvent((Double.NaN, null: String), 0, 5))
    assertEquals(Seq(Element(1.0, 1.0, "a")), OutputFunctions.stateChangeToEvent(first, 0, 5))
    // The change at 1 is emitted only for a range that contains it; [2,5) does not.
    assertEquals(Seq(), OutputFunctions.stateChangeToEvent(first, 2, 5))
  }

  @Test def averageWithinDropsWhatEndedBeforeTheWindow(): Unit = {
    val evolve = EvolveFunctions.averageWithin(2) _
    val state = Seq(Element(0.0, 1.0, 2.0), Element(1.0, 2.0, 4.0), Element(2.0, 3.0, 9.0))
      .foldLeft(mutable.ArrayDeque[Element[Double]]())((s, e) => evolve(e, s))
    assertEquals(List(4.0, 9.0), state.map(_.value).toList)
    // Reading at 3 gives a single event at 3 with the mean of 4 and 9, 6.5.
    assertEquals(Seq(Element(3.0, 3.0, 6.5)), OutputFunctions.averageWithin(state, 2, 3))
  }

  @Test def latestEventToStateHoldsTheLastValue(): Unit = {
    assertEquals(Seq(), OutputFunctions.latestEventToState(None, 0, 1))
    assertEquals(Seq(Element(0.0, 1.0, "a")), OutputFunctions.latestEventToState(Some("a"), 0, 1))
    val op = new LatestEventToState(new Producer(Seq(Element(2.0, 2.0, "a"), Element(5.0, 5.0, "b")), 10))
    new executors.BasicDAGExecutor(Seq(op)).forward()
    // Nothing comes out before the first event at 2; each value holds until the next event or the
    // producer's end at 10.
    assertEquals(List(Element(2.0, 5.0, "a"), Element(5.0, 10.0, "b")), elements(op))
  }

  @Test def tupleOperatorsTreatAMissingInputByTheirRule(): Unit = {
    // the first input has a gap [4,6); the second starts at 2 and ends at 8, before the batch end
    def flags = Seq(new Producer(Seq(Element(0.0, 4.0, true), Element(6.0, 10.0, false)), 10),
      new Producer(Seq(Element(2.0, 8.0, false)), 10))
    def numbers = Seq(new Producer(Seq(Element(0.0, 4.0, 1.0), Element(6.0, 10.0, 2.0)), 10),
      new Producer(Seq(Element(2.0, 8.0, 10.0)), 10))
    val and = new And(flags)
    val or = new Or(flags)
    val add = new Add(numbers)
    val merge = new Merge(numbers)
    new executors.BasicDAGExecutor(Seq(and, or, add, merge)).forward()
    // And emits only where both inputs have a value: [2,4) and [6,8).
    assertEquals(List(Element(2.0, 4.0, false), Element(6.0, 8.0, false)), elements(and))
    // Or keeps any span where either input has a value, five spans; true only on [0,2) and [2,4).
    assertEquals(List(true, true, false, false, false), elements(or).map(_.value))
    assertEquals(List(Element(0.0, 2.0, 1.0), Element(2.0, 4.0, 11.0), Element(4.0, 6.0, 10.0),
      Element(6.0, 8.0, 12.0), Element(8.0, 10.0, 2.0)), elements(add))
    // Merge takes the first input where it has a value and the second elsewhere: 1 on [2,4), 10
    // only in the gap [4,6).
    assertEquals(List(1.0, 1.0, 10.0, 2.0, 2.0), elements(merge).map(_.value))
  }

  @Test def tupleHoldsASpanThatRunsPastTheSlowerInputsEnd(): Unit = {
    // the shifted input ends 2 before the other, whose span [3,9) runs past 8 in the first forward
    val add = new Add(Seq(new Producer(Seq(Element(0.0, 3.0, 1.0), Element(3.0, 9.0, 2.0)), 10),
      new Lookahead(new Producer(Seq(Element(0.0, 30.0, 10.0)), 10), 2)))
    val exec = new executors.BasicDAGExecutor(Seq(add))
    exec.forward()
    exec.backward()
    exec.forward()
    // The span [3,9) is split at the first forward's end, 8, into two elements with the same
    // value; after the second forward the shifted input reaches 18, giving 10 alone from 9.
    assertEquals(List(Element(0.0, 3.0, 11.0), Element(3.0, 8.0, 12.0), Element(8.0, 9.0, 12.0),
      Element(9.0, 18.0, 10.0)), elements(add))
  }

  @Test def tupleResetsAnEventThatEndsItsForward(): Unit = {
    // a heartbeat producer ends at its last heartbeat, so that event is the tuple's last timepoint
    val hb = new HBProducer()
    val tuple = new Tuple(Seq(new JSONGet[Boolean](hb, "flag")))
    val exec = new executors.BasicDAGExecutor(Seq(tuple))
    hb.onNewHeartbeat(scala.collection.immutable.Map("flag" -> java.lang.Boolean.TRUE), 1)
    exec.forward()
    hb.onNewHeartbeat(scala.collection.immutable.Map("flag" -> java.lang.Boolean.FALSE), 5)
    exec.forward()
    // Each heartbeat appears as a zero-length element with its value; between heartbeats the input
    // is None rather than holding the last value.
    assertEquals(List((0.0, 1.0, List(None)), (1.0, 1.0, List(Some(true))), (1.0, 5.0, List(None)),
      (5.0, 5.0, List(Some(false)))), elements(tuple).map(e => (e.start, e.end, e.value.toList)))
  }

  @Test def jsonReaderReadsWholeNumberTimes(): Unit = {
    val file = java.nio.file.Files.createTempFile("events", ".json")
    java.nio.file.Files.writeString(file, """[{"timestamp": 1, "v": "a"}, {"timestamp": 2.5, "v": "b"}]""")
    val reader = new JSONReader(file.toString, 10)
    reader.forward()
    // The integer timestamp 1 comes out as 1.0.
    assertEquals(List(1.0, 2.5), elements(reader).map(_.start))
  }

  @Test def resultBufferCommitKeepsIteratorsOnTheirElements(): Unit = {
    val buffer = new ResultBuffer[Int]()
    Seq(Element(0.0, 1.0, 1), Element(1.0, 3.0, 2), Element(2.0, 2.0, 3)).foreach(buffer.insert)
    val stale = buffer.iterator()
    val reader = buffer.iterator()
    reader.next()
    // drops the finished head only: the span to 3 is still open, and so the event at 2 stays
    buffer.commit(2.5)
    assertEquals(Element(1.0, 3.0, 2), buffer.iterator().next())
    assertEquals(Element(1.0, 3.0, 2), reader.peek())
    // stale still points at the removed head, so it is no longer valid until catchUp moves it to
    // the new first element.
    assertFalse(stale.isValid())
    stale.catchUp()
    assertEquals(Element(1.0, 3.0, 2), stale.next())
    assertEquals(Element(2.0, 2.0, 3), stale.next())
    assertFalse(stale.hasNext())
  }

  @Test def lookaheadShiftsSpansAndEndButNotWhatItReadsUpstream(): Unit = {
    val source = new Producer(Seq(Element(5.0, 10.0, "a"), Element(10.0, 15.0, "b")), 20)
    val ahead = new Lookahead(source, 3)
    val exec = new executors.BasicDAGExecutor(Seq(ahead))
    exec.forward()
    // Every span moves 3 earlier: [5,10) becomes [2,7), and the end 20 becomes 17.
    assertEquals(List(Element(2.0, 7.0, "a"), Element(7.0, 12.0, "b")), elements(ahead))
    assertEquals(17.0, ahead.end())
    exec.backward()
    // the source is told the unshifted end, 20, so both of its elements are dropped
    assertFalse(source.buffer().iterator().hasNext())
  }
}
