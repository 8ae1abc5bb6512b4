/*
 * Builds DAGs through DAGCreator from JSON written by helpers and checks the values each operator
 * family computes over three records. The same tests check that parsing rejects wrong input or
 * output types, unknown operator names and upstream ids, and that build refuses to run before
 * parseJson. Every DAG shares the base operators r, x, s and sx, with test-specific operators
 * appended.
 */
package simpleParser

import java.nio.file.Files

import operators.Element
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OperatorFactoryTest {
  /**
   * Parameters go into the JSON array as raw text, so string parameters need their own quotes, as
   * in "\"x\"".
   */
  private def op(id: String, operation: String, resultType: String, ups: Seq[String], params: String = "") =
    s""""$id": {"operation": "$operation", "result_type": "$resultType",
       "upstream_ops": [${ups.map("\"" + _ + "\"").mkString(",")}], "parameters": [$params]}"""

  // a JSONReader over three records: x 2, 4, 6 at times 0, 1, 3; s a, b, b; y only at time 1
  private def creator(sinks: Seq[String], ops: String*): DAGCreator = {
    val data = Files.createTempFile("records", ".json")
    Files.writeString(data, """[{"t": 0.0, "x": 2.0, "s": "a"}, {"t": 1.0, "x": 4.0, "s": "b", "y": 8.0},
      {"t": 3.0, "x": 6.0, "s": "b"}]""")
    // The data file and time key are set on OperatorFactory before parsing, and the JSONReader
    // entry reads them from there.
    OperatorFactory.setDataFile(data.toString)
    OperatorFactory.setTimeKey("t")
    val all = Seq(op("r", "JSONReader", "json", Nil), op("x", "JSONGet", "number", Seq("r"), "\"x\""),
      op("s", "JSONGet", "string", Seq("r"), "\"s\""), op("sx", "LatestEventToState", "number", Seq("x"))) ++ ops
    val c = new DAGCreator()
    // mkString puts the sink list and the opening brace before the first entry, a comma between
    // entries and the closing brace after the last.
    c.parseJson(all.mkString(s"""{"sink": [${sinks.map("\"" + _ + "\"").mkString(",")}], """, ",", "}"))
    c
  }

  private def values(c: DAGCreator, id: String) = operators.OperatorsTest.elements(c.getTypedOperator[Any](id))

  @Test def eachOperatorFamilyBuildsAndComputes(): Unit = {
    val sinks = Seq("plus", "times", "merged", "avg", "changes", "ahead", "flag")
    val c = creator(sinks, op("plus", "AddConst", "number", Seq("sx"), "1.0"),
      op("times", "MultiplyConst", "number", Seq("sx"), "10.0"),
      op("y", "JSONGet", "number", Seq("r"), "\"y\""), op("sy", "LatestEventToState", "number", Seq("y")),
      op("merged", "Merge", "number", Seq("sy", "sx")), op("avg", "AverageWithin", "number", Seq("x"), "2.0"),
      op("changes", "StateChangeToEvent", "string", Seq("s")), op("ahead", "Lookahead", "number", Seq("sx"), "1.0"),
      op("is_b", "Equal", "boolean", Seq("s"), "\"b\""), op("flag", "ToInt", "number", Seq("is_b")))
    // Only the listed sinks are reported, not intermediate operators like y or is_b.
    assertEquals(sinks.toSet, c.getSinkIds().toSet)
    c.build().forward()
    // sx holds 2, 4 and 6 from the times 0, 1 and 3, plus 1 gives 3, 5 and 7; the last span runs
    // to the reader's end at 50.
    assertEquals(List(Element(0.0, 1.0, 3.0), Element(1.0, 3.0, 5.0), Element(3.0, 50.0, 7.0)), values(c, "plus"))
    assertEquals(List(20.0, 40.0, 60.0), values(c, "times").map(_.value))
    // y exists only from time 1, so merged holds sx's 2 before it, then sy's 8.
    assertEquals(List(2.0, 8.0, 8.0), values(c, "merged").map(_.value))
    assertEquals(List(Element(1.0, 1.0, 2.0), Element(3.0, 3.0, 3.0), Element(50.0, 50.0, 6.0)), values(c, "avg"))
    // s is a, b, b; the repeated b at 3 is not a change and gives no event.
    assertEquals(List(Element(0.0, 0.0, "a"), Element(1.0, 1.0, "b")), values(c, "changes"))
    // Lookahead of 1 moves sx's spans one unit earlier, so the first starts at -1 and the last
    // ends at 49.
    assertEquals(List(Element(-1.0, 0.0, 2.0), Element(0.0, 2.0, 4.0), Element(2.0, 49.0, 6.0)), values(c, "ahead"))
    // Equal to b gives false, true, true, and ToInt turns that into 0, 1, 1.
    assertEquals(List(0.0, 1.0, 1.0), values(c, "flag").map(_.value))
  }

  @Test def wrongTypesAndUnknownNamesFail(): Unit = {
    // Every failure is raised while creator parses the JSON. Throwable is caught because type
    // checks fail as assertions while unknown names raise runtime exceptions.
    def message(ops: String*) = assertThrows(classOf[Throwable], () => creator(Seq("bad"), ops: _*)).getMessage
    assertEquals("assertion failed: MultiplyConst() should take numeric input",
      message(op("bad", "MultiplyConst", "number", Seq("s"), "2.0")))
    assertEquals("assertion failed: MultiplyConst() should produce numeric result",
      message(op("bad", "MultiplyConst", "string", Seq("x"), "2.0")))
    assertEquals("assertion failed: DurationTrue should take boolean as input",
      message(op("bad", "DurationTrue", "linear", Seq("s"))))
    assertEquals("Unknown operator name: Count", message(op("bad", "Count", "number", Seq("x"))))
    // The id check runs before the Not operator's own type checks.
    assertEquals("assertion failed: Unknown operator id: nowhere", message(op("bad", "Not", "boolean", Seq("nowhere"))))
    assertEquals("Need to call parseJson() before build()",
      assertThrows(classOf[RuntimeException], () => new DAGCreator().build()).getMessage)
  }
}
