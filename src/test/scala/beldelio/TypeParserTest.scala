/*
 * Checks TypeParser's result type for an operator tree: a tree read from a test file types as
 * linear, latestEventToState takes the type of the eventLiteral below it, and an operator it does
 * not handle raises an exception that names it.
 */
package beldelio

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.io.Source

class TypeParserTest {
  @Test def typesATreeAndRejectsAnUnknownOperator(): Unit = {
    val src = Source.fromFile("test/resources/buggy.json")
    val tree = JsonParser.mapper.readValue[Map[String, Object]](try src.mkString finally src.close())
    assertEquals("linear", TypeParser.ParseOperationType(tree))
    // latestEventToState takes the type of the eventLiteral under it
    assertEquals("number", TypeParser.ParseOperationType(Map("op" -> "latestEventToState",
      "base" -> Map("op" -> "eventLiteral", "eventType" -> Map("name" -> "number")))))
    // The tree has only an op field; the unsupported name fails before any other field is looked
    // at.
    val e = assertThrows(classOf[RuntimeException], () => TypeParser.ParseOperationType(Map("op" -> "count")))
    assertEquals("TypeParser: Operator count is not supported!", e.getMessage)
  }
}
