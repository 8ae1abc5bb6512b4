/*
 * Turns a parsed JSON operator spec, a tree of string-keyed maps, into operator objects by
 * dispatching on each map's "op" field. The three public builders differ by result type: linear,
 * boolean or generic. They recurse into nested "base", "lhs" and "rhs" maps, so a spec tree
 * becomes an operator tree built from the leaves up. A missing field, a wrong value or an unknown
 * op name fails with an AssertionError or an exception and never returns null.
 */
package beldelio

import operators._
import scala.collection.immutable.Map

object OperatorFactory {
  type StrObjSpec = Map[String, Object]
  type StrStrSpec = Map[String, String]

  /**
   * Asserts that the field exists. The value is compared with == only when checkValue is true, so
   * calls that pass only value get just the presence check.
   */
  protected def expect_field[T](input: StrObjSpec, name: String,
                                checkValue: Boolean = false, value: T = null): Unit = {
    assert(input.contains(name), "Expected field: "+name)
    assert(input(name).isInstanceOf[T], "Field "+name+" has a wrong type")
    if (checkValue) {
      assert(input(name).asInstanceOf[T] == value,
        "Expected value of field "+name+" is: "+value+", but got: "+input(name))
    }
  }

  /**
   * V is fixed by the caller. The eventsFromTable branch casts a String operator to
   * TypedOperator[V], and erasure means V is not checked here.
   */
  def createGenericOperator[V](input: StrObjSpec): TypedOperator[V] = {
    expect_field(input, "op")
    input("op").asInstanceOf[String] match {
      case "eventLiteral" => createProducer[V](input)
      case "latestEventToState" => createLatestEventToState[V](input)
      case "eventsFromTable" => createCSVReader(input).asInstanceOf[TypedOperator[V]]
      case x: String => throw new RuntimeException("Unknown operator name " + x)
    }
  }

  /**
   * Builds a tree of boolean operators. binaryMapState joins two boolean subtrees, and mapState
   * with a curry mapper compares a base operator's values against a constant.
   */
  def createBooleanOperator(input: StrObjSpec): TypedOperator[Boolean] = {
    expect_field(input, "op")
    input("op").asInstanceOf[String] match {
      case "binaryMapState" => {
        expect_field(input, "mapper")
        expect_field(input, "lhs")
        expect_field(input, "rhs")
        val mapper_spec = input("mapper").asInstanceOf[Map[String, Object]]
        assert(mapper_spec.contains("op"),
          "Expected field op in binaryMapState -> mapper")
        val lhs = createBooleanOperator(input("lhs").asInstanceOf[StrObjSpec])
        val rhs = createBooleanOperator(input("rhs").asInstanceOf[StrObjSpec])
        // For example, mapper {"op":"and"} gives And(Seq(lhs, rhs)), and any op other than "and"
        // or "or" throws.
        mapper_spec("op").asInstanceOf[String] match {
          case "or" => return new operators.Or(Seq(lhs, rhs))
          case "and" => return new operators.And(Seq(lhs, rhs))
          case x => throw new RuntimeException("Binary boolean map only supports" +
          " 'and', 'or'")
        }
      }
      case "mapState" => {
        val mapper_spec = input("mapper").asInstanceOf[Map[String, Object]]
        assert(mapper_spec("op").asInstanceOf[String] == "curry",
          "mapState doesn't support operator " + mapper_spec("op"))

        // rightInput is the constant each base value is compared to. Its cast follows
        // inputType.name, so with "number" the base is built as a Double operator and rightInput
        // is cast to Double.
        val target_val = mapper_spec("rightInput")
        val binmapper_spec = mapper_spec("binaryMapper").asInstanceOf[Map[String, Object]]
        val typename = binmapper_spec("inputType").asInstanceOf[Map[String, Object]]("name")
        binmapper_spec("op").asInstanceOf[String] match {
          case "equals" => return typename match {
            case "string" => return new Equal(createGenericOperator[String](
              input("base").asInstanceOf[StrObjSpec]), target_val.asInstanceOf[String])
            case "number" => return new Equal(createGenericOperator[Double](
              input("base").asInstanceOf[StrObjSpec]), target_val.asInstanceOf[Double])
            case "boolean" => return new Equal(createGenericOperator[Boolean](
              input("base").asInstanceOf[StrObjSpec]), target_val.asInstanceOf[Boolean])
          }
          case x => throw new RuntimeException("mapState doesn't support curried operation: "
            + x)
        }
      }
      case x: String => throw new RuntimeException("Unknown operator name " + x)
    }
  }

  def createLinearOperator(input: StrObjSpec): TypedOperator[operators.Linear] = {
    expect_field(input, "op")
    input("op").asInstanceOf[String] match {
      // durationTrue needs a "base" that must itself be a boolean spec.
      case "durationTrue" => createDurationTrue(input)
      case x: String => throw new RuntimeException("Unknown operator name " + x)
    }
  }

  private def createCSVReader(input: StrObjSpec): TypedOperator[String] = {
    val loc_spec = input("location").asInstanceOf[Map[String, Object]]
    val path = loc_spec("path").asInstanceOf[String]
    return new operators.CSVReader(path, 1000.0)
  }

  private def createDurationTrue(input: StrObjSpec): DurationTrue = {
    expect_field(input, "base")
    val input_op = createBooleanOperator(
      input("base").asInstanceOf[StrObjSpec])
    return new operators.DurationTrue(input_op)
  }

  private def createProducer[V](input: StrObjSpec): Producer[V] = {
    // For events and eventType only presence is checked, because checkValue stays false.
    expect_field(input, "events", value = List())
    expect_field(input, "eventType", value = Map())
    // checkValue is true here, so the eventType name must equal "string".
    expect_field(input("eventType").asInstanceOf[StrObjSpec],
      "name", true, "string")

    val events = input("events").asInstanceOf[List[Map[String, Object]]]
    val event_arr = events.map(x => {
      assert(x.contains("time"))
      assert(x.contains("value"))
      // Jackson yields Integer for whole JSON numbers, so a fractional time such as 1.5 fails this
      // assertion.
      assert(x("time").isInstanceOf[Int])
      assert(x("value").isInstanceOf[Object])
      // Each event becomes a zero-length span: {"time":5,"value":"a"} turns into Element(5.0, 5.0,
      // "a").
      val time = x("time").asInstanceOf[Int] * 1.0
      Element[Object](time, time, x("value"))
    }).asInstanceOf[Seq[Element[V]]]
    return new Producer[V](event_arr, 100)
  }

  /**
   * Wraps a generic base operator of the same V, so the value type passes through unchanged.
   */
  private def createLatestEventToState[V](input: StrObjSpec
                                         ): LatestEventToState[V] = {
    expect_field(input, "base")
    val input_op = createGenericOperator[V](input("base").asInstanceOf[StrObjSpec])
    return new LatestEventToState[V](input_op)
  }
}
