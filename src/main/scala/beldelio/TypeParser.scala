/*
 * Infers the result type name of a query operator tree given as nested string-keyed maps. Event
 * literals take the name of their event type, and pass-through operators recurse into one input
 * (lhs, first timeline or base). Predicate and map operators yield "boolean", durationTrue
 * "linear" and eventsFromTable "string"; any other op throws.
 */
package beldelio

object TypeParser{
  type StrObjSpec = Map[String, Object]
  type StrStrSpec = Map[String, String]
  private val StateLiteral = "stateLiteral"
  private val EventsFromTable = "eventsFromTable"
  private val EventLiteral = "eventLiteral"
  // Map operators
  private val MapState = "mapState"
  private val BinaryMapState = "binaryMapState"
  private val MapEvent = "mapEvent"
  private val BinaryMapEvent = "binaryMapEvent"
  private val MergeEvents = "merge"
  // Event Query
  private val Lookahead = "lookahead"
  private val LatestEventToState = "latestEventToState"
  private val StateChangeEvents = "stateChangeEvents"
  // HadTrueEvent
  private val HadTrueEvent = "hadTrueEvent"
  private val HasBeenTrue = "hasBeenTrue"
  private val HadTrueEventWithin = "hadTrueEventWithin"
  private val HasBeenTrueWithin = "hasBeenTrueWithin"
  private val DurationTrue = "durationTrue"
  // The input is the tree representation of the query; operators that pass
  // their input's type through are followed down to their first input
  def ParseOperationType(input: StrObjSpec): String = {
    // A node without "op" fails here rather than with a missing-key error from the match below.
    assert((input).contains("op"), "Cannot parse the type for non-operator")

    input("op") match{
      case this.EventLiteral =>{
        input("eventType").asInstanceOf[StrObjSpec]("name").asInstanceOf[String]
      }
      case this.BinaryMapEvent | this.BinaryMapState=> {
        // A binaryMapEvent whose lhs is an eventLiteral named "temp" therefore returns "temp"; the
        // right-hand side is never inspected.
        ParseOperationType(input("lhs").asInstanceOf[StrObjSpec])
      }

      case this.MergeEvents => {
        // Only the first timeline decides the type, so an empty list throws
        // IndexOutOfBoundsException.
        ParseOperationType(
          input("timelines").asInstanceOf[List[StrObjSpec]](0))
      }
      case this.Lookahead | this.LatestEventToState | this.StateChangeEvents=>{
        ParseOperationType(input("base").asInstanceOf[StrObjSpec])
      }
      case this.HadTrueEvent | this.HadTrueEventWithin | this.HasBeenTrue | this.HasBeenTrueWithin =>
        "boolean"
      case this.DurationTrue => "linear"
      case this.EventsFromTable => "string"
      case this.MapEvent | this.MapState =>{
        "boolean"
      }
      case others => 
        throw new RuntimeException(s"TypeParser: Operator $others is not supported!")
    }
  }
}
