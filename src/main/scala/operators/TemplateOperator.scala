/*
 * Turns a stream of timed input elements into output spans computed over a window that is either
 * all time so far or the last N time units. forward walks the input iterator. For each element,
 * main_loop emits spans up to that element's start, stepping at every time an element enters or
 * leaves the window, and move_window passes those edge events to a Matcher. Z chooses whether each
 * span holds the matching duration, a match count, a match flag or the latest matching value.
 */
package operators

import scala.collection.mutable

class TemplateOperator[V1, V2](
  input: TypedOperator[V1],
  X: String,  // 0 to now, or now - N to now
  Y: String,  // any, or matching a particular value
  Z: String   // duration, if_match, latest_match_value, or count
) extends TypedOperator[V2] {

  /**
   * Registers as a downstream of input; the returned id is passed back to input.backward.
   */
  private var id: Int = input.registerDownstream(this)
  private var iter: ResultBuffer[V1]#ResultIterator[V1] = input.buffer().iterator()
  /**
   * Holds the elements currently inside a fixed window, oldest first; whole windows never use it.
   */
  private var input_cache_ : mutable.ArrayDeque[Element[V1]] = new mutable.ArrayDeque()
  private var win_left_ : Double = 0
  private var win_right_ : Double = 0
  private var matcher: Matcher[V1] = new Matcher[V1](Y)

  /* ========================== sliding window operations ========================== */

  private def next_current_time(new_elem: Element[V1]): Double = {
    Helpers.parse_X(X) match {
      case ("fixed", num) =>
        (if (input_cache_.length == 0) Double.MaxValue else input_cache_(0).start + num) min new_elem.start  // either the next event or the next window
      case ("whole", _) =>
        new_elem.start
      case _ =>
        throw new RuntimeException("Unknown window spec!")
    }
  }

  private def move_window(new_time: Double, new_elem: Element[V1]): Unit = {
    Helpers.parse_X(X) match {
      case ("fixed", num) =>
        // The left edge moves to new_time - num, and the span it crosses counts for the value
        // already at that edge, before the leaving head is seen.
        on_left_shrink(new_time - num - win_left_)
        win_left_ = new_time - num
        // A head leaves when the step came from its start + num, compared as next_current_time
        // computed it, since start + num - num may differ from start in the last bit.
        while (!input_cache_.isEmpty && input_cache_.head.start + num == new_time) {
          on_left_see(input_cache_.head.value)
          input_cache_.removeHead()
        }
        on_right_expand(new_time - win_right_)
        win_right_ = new_time
        if (new_time == new_elem.start) {
          input_cache_.append(new_elem)
          on_right_see(new_elem.value)
        }
      // A whole window's left edge never moves, so only right-edge events are fed in.
      case ("whole", _) =>
        on_right_expand(new_time - win_right_)
        on_right_see(new_elem.value)
        win_right_ = new_time
      case _ =>
        throw new RuntimeException("Unknown window spec")
    }
  }

  private def on_left_see(value: V1): Unit = {
    matcher.on_left_see(value)
  }

  private def on_left_shrink(duration: Double): Unit = {
    matcher.on_left_shrink(duration)
  }

  private def on_right_see(value: V1): Unit = {
    matcher.on_right_see(value)
  }

  private def on_right_expand(duration: Double): Unit = {
    matcher.on_right_expand(duration)
  }

  /* ========================== Main ========================== */
  private def main_loop(in_time: Double, next_elem: Element[V1]) = {
    var curr_time = in_time;
    // An element starting at curr_time moves the window without a span, so it is still seen.
    if (curr_time == next_elem.start) move_window(curr_time, next_elem)
    // note that only the right end can see the new value
    while(curr_time < next_elem.start) {
      // create the value function and the interval according to curr_time
      val out_value: V2 = (Z match {
        case "duration" =>
          Linear(curr_time, matcher.durationOffset, matcher.durationSlope)
        case "latest_match_value" =>
          matcher.latestMatchValue
        case "count" =>
          matcher.matchCount.toDouble
        case "if_match" =>
          matcher.ifMatch
      }).asInstanceOf[V2]

      // next loop
      val new_time = next_current_time(next_elem)
      move_window(new_time, next_elem)
      val out_span: Element[V2] = Element(curr_time, new_time, out_value)
      buffer_.insert(out_span)
      curr_time = new_time
    }
  }

  override def forward(): Unit = {
    var curr_time: Double = end_
    // Each element drives main_loop up to its start, and that start becomes the beginning of the
    // next output span.
    while (iter.hasNext()) {
      val next_elem = iter.next()
      main_loop(curr_time, next_elem)
      curr_time = next_elem.start
    }

    if (curr_time < input.end()) {
      // A null-valued element at input.end() carries the output up to the input's end; null never
      // matches.
      main_loop(curr_time, Element(input.end(), input.end(), null.asInstanceOf[V1]))
    }

    end_ = input.end()

    input.backward(id, input.end())
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = {
    return Seq(input)
  }
}

object TemplateOperator {
  def HadTrueEvent(input: TypedOperator[Boolean]): TemplateOperator[Boolean, Boolean] = {
    // HadTrueEvent and HasBeenTrue build the same operator, and so do the two Within variants.
    new TemplateOperator[Boolean, Boolean](input, "0 to now", "true","if_match")
  }
  def HasBeenTrue(input: TypedOperator[Boolean]): TemplateOperator[Boolean, Boolean] = {
    new TemplateOperator[Boolean, Boolean](input, "0 to now", "true","if_match")
  }

  def HadTrueEventWithin(input: TypedOperator[Boolean], window: Double): TemplateOperator[Boolean, Boolean] = {
    // For a window of 3 this builds "now - 3.0 to now", whose third token parse_X reads as the
    // length.
    new TemplateOperator[Boolean, Boolean](input, "now - " + window.toString + " to now", "true", "if_match")
  }
  def HasBeenTrueWithin(input: TypedOperator[Boolean], window: Double): TemplateOperator[Boolean, Boolean] = {
    new TemplateOperator[Boolean, Boolean](input, "now - " + window.toString + " to now", "true", "if_match")
  }

  def DurationTrue(input: TypedOperator[Boolean]): TemplateOperator[Boolean, Linear] = {
    new TemplateOperator[Boolean, Linear](input, "0 to now", "true", "duration")
  }

  def SlidingWindowCountTrue(input: TypedOperator[Boolean], window: Double): TemplateOperator[Boolean, Double] = {
    new TemplateOperator[Boolean, Double](input, "now - " + window.toString + " to now", "true", "count")
  }
  def SlidingWindowDurationTrue(input: TypedOperator[Boolean], window: Double): TemplateOperator[Boolean, Linear] = {
    new TemplateOperator[Boolean, Linear](input, "now - " + window.toString + " to now", "true", "duration")
  }

  def LatestEventToState[V](input: TypedOperator[V]): TemplateOperator[V,V] = {
    new TemplateOperator[V, V](input, "0 to now", "any", "latest_match_value")
  }

}

object Test extends App {
  val events = Seq(
    Element[Boolean](5, 10, true),
    Element[Boolean](10, 15, false),
    Element[Boolean](15, 20, true),
    Element[Boolean](20, 30, false)
  )
  /**
   * op1 is forwarded before op2 so that its buffer holds the events op2 iterates over.
   */
  val op1 = new Producer[Boolean](events, 30)
  val op2 = TemplateOperator.SlidingWindowDurationTrue(op1, 3)
  op1.forward()
  op2.forward()
  val it = op2.buffer().iterator()
  while(it.hasNext()) println(it.next())
}
