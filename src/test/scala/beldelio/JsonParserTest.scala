/*
 * Checks the beldelio JSON front end. JsonParser.main prints the spans of its shipped tree, and
 * OperatorFactory builds a linear operator from a parsed tree. One tree reads a CSV of time,state
 * rows and measures how long the state was play. An eventLiteral whose event type is not string
 * must be refused while the operator is being built.
 */
package beldelio

import java.nio.file.Files

import executors.BasicDAGExecutor
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JsonParserTest {
  /**
   * Parses JSON text with JsonParser's own mapper into the Map[String, Object] form that
   * OperatorFactory and TypeParser take.
   */
  private def tree(json: String) = JsonParser.mapper.readValue[Map[String, Object]](json)

  @Test def printsTheSpansOfTheShippedTree(): Unit = {
    val lines = operators.OperatorsTest.printed(JsonParser.main(Array()))
    // play on CDN1 during [10,30) and [60,100)
    assertEquals(List("0.0 10.0 0.0 0.0", "10.0 30.0 0.0 20.0", "30.0 40.0 20.0 20.0", "40.0 50.0 20.0 20.0",
      "50.0 60.0 20.0 20.0", "60.0 100.0 20.0 60.0"), lines)
  }

  @Test def eventsFromTableReadsTheCsvAtItsPath(): Unit = {
    val csv = Files.createTempFile("events", ".csv")
    // No header row: each line is a time and a state.
    Files.writeString(csv, "0,buffer\n10,play\n40,buffer\n")
    val op = OperatorFactory.createLinearOperator(tree(s"""{"op": "durationTrue", "base": {"op": "mapState",
      "mapper": {"op": "curry", "rightInput": "play", "binaryMapper": {"op": "equals", "inputType": {"name": "string"}}},
      "base": {"op": "latestEventToState", "base": {"op": "eventsFromTable", "location": {"path": "$csv"}}}}}"""))
    // Only the built operator is passed to the executor, which runs it for a single batch.
    new BasicDAGExecutor(Seq(op)).execute_batches(1)
    val it = op.buffer().iterator()
    var last: operators.Element[operators.Linear] = null
    while (it.hasNext()) last = it.next()
    // Play holds from 10 until buffer at 40, so 30 time units of play, and the value stays flat at
    // 30 up to the last span's end at 1000.
    assertEquals((40.0, 1000.0, 30.0), (last.start, last.end, last.value.valueAt(1000.0)))
  }

  @Test def eventLiteralRefusesANonStringEventType(): Unit = {
    val e = assertThrows(classOf[AssertionError], () => OperatorFactory.createLinearOperator(tree(
      """{"op": "durationTrue", "base": {"op": "mapState", "mapper": {"op": "curry", "rightInput": 1,
      "binaryMapper": {"op": "equals", "inputType": {"name": "number"}}},
      "base": {"op": "eventLiteral", "eventType": {"name": "number"}, "events": [{"time": 0, "value": 1}]}}}""")))
    // The equals mapper is typed number, but the error comes from the eventLiteral's eventType,
    // which must be string.
    assertTrue(e.getMessage.contains("Expected value of field name is: string, but got: number"))
  }
}
