/*
 * Builds a DAG from a shipped query file, runs it through execute_batches with 4 and captures what
 * printResultFromOp prints for the operator "dura". The expected spans split at 50, 100, 150 and
 * 200, the four batch ends. A result type the printer does not handle must raise with its name in
 * the message.
 */
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import simpleParser.DAGCreator

import scala.io.Source

class TempPerfTestTest {
  @Test def runOnePathPrintsTheDuraSpans(): Unit = {
    val src = Source.fromFile("test/resources/query12combined.json")
    val creator = new DAGCreator()
    // try/finally closes the source once its text has been read, even if reading fails.
    creator.parseJson(try src.mkString finally src.close())
    creator.build().execute_batches(4)
    val lines = operators.OperatorsTest.printed(
      TempPerfTest.printResultFromOp(creator.getOperator("dura"), creator.getType("dura")))
    // play with CDN1 on WIFI: [10,60), [90,100) and [120,150); batches end every 50 time units
    assertEquals(List("Element(0.0,10.0,Linear(0.0,0.0,0.0))", "Element(10.0,50.0,Linear(10.0,0.0,1.0))",
      "Element(50.0,60.0,Linear(50.0,40.0,1.0))", "Element(60.0,70.0,Linear(60.0,50.0,0.0))",
      "Element(70.0,80.0,Linear(70.0,50.0,0.0))", "Element(80.0,90.0,Linear(80.0,50.0,0.0))",
      "Element(90.0,100.0,Linear(90.0,50.0,1.0))", "Element(100.0,120.0,Linear(100.0,60.0,0.0))",
      "Element(120.0,150.0,Linear(120.0,60.0,1.0))", "Element(150.0,200.0,Linear(150.0,90.0,0.0))"),
      lines)
    // "json" is not a result type the printer handles, so it throws rather than printing.
    val e = assertThrows(classOf[RuntimeException],
      () => TempPerfTest.printResultFromOp(creator.getOperator("dura"), "json"))
    assertEquals("Unknown result type: json", e.getMessage)
  }
}
