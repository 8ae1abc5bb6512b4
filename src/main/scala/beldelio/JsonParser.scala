/*
 * Reads a fixed JSON spec file, parses it with Jackson into a string-keyed map, and builds a
 * linear operator from it through OperatorFactory. It then runs that operator in a
 * BasicDAGExecutor and prints every element left in the operator's buffer.
 */
package beldelio

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.{DefaultScalaModule, ScalaObjectMapper}
import executors.BasicDAGExecutor
import operators._
import scala.collection.immutable.Map

import scala.io.Source

object JsonParser {
  val mapper: ObjectMapper with ScalaObjectMapper = new ObjectMapper() with ScalaObjectMapper
  mapper.registerModule(DefaultScalaModule)

  def main(args: Array[String]): Unit = {
    val src = Source.fromFile("test/resources/buggy.json")
    // The finally block closes the source even when reading throws.
    val lines = try {
      src.mkString
    } finally {
      src.close()
    }

    val json_obj = mapper.readValue[Map[String, Object]](lines)
    val op = OperatorFactory.createLinearOperator(json_obj)

    val exec = new BasicDAGExecutor(Seq(op))
    exec.execute_batches(1)
    val it = op.buffer.iterator()
    // Prints "start end value(start) value(end)" for one span
    def print_span_xxyy(input: Element[Object]): Unit = {
      // Both span ends are looked up as Double, so the printout expects numeric values.
      val y1 = Elements.getValue[Object, Double](input, input.start)
      val y2 = Elements.getValue[Object, Double](input, input.end)
      println(input.start + " " + input.end + " " + y1 + " " + y2)
    }

    while (it.hasNext) {
      print_span_xxyy(it.next())
    }
  }
}
