/*
 * Defines paired fold and output steps for interval-stamped streams of Element values. Each
 * EvolveFunctions method folds one input Element into a running state; the OutputFunctions method
 * of the same name turns that state into Elements over a query span from left to right. States are
 * passed in and returned, except in averageWithin, which mutates its deque in place and returns
 * it. MultiMappers merges optional values from several inputs into one Option.
 */
package operators

import scala.collection.mutable

object EvolveFunctions {
  def latestEventToState[V](input:Element[V], state:Option[V]) = {
    Some(input.value)
  }

  /**
   * State is (start time of the current value, value); it resets only when the value changes. From
   * (2.0, a), an input a at 5 keeps (2.0, a), while b at 5 gives (5.0, b).
   */
  def stateChangeToEvent[V](input:Element[V], state:(Double,V)) = {
    if (input != null && state._2 == input.value){
      state
    }
    else{
      (input.start, input.value)
    }
  }

  def hadTrueEvent(input:Element[Boolean], state:Boolean) = {
    state || input.value
  }

  def hadTrueValueWithin(input:Element[Boolean], state:Element[Boolean]) = {
    input.value match {
      case false => state
      case true => input
    }
  }

  /**
   * State is (pending true span start, its end, total of earlier spans). A true input adds the
   * pending span's length to the total: (0, 3, 0) then true over [5, 7] gives (5, 7, 3).
   */
  def durationTrue(input:Element[Boolean], state:(Double,Double,Double)) = {
    if (input.value){
      (input.start, input.end, state._3 + (state._2 - state._1))
    }
    else{
      state
    }
  }

  def averageWithin(window:Double)(input:Element[Double], state:mutable.ArrayDeque[Element[Double]]) = {
    state.append(input)
    val end = input.end
    // drop elements that ended before the averaging window
    state.removeHeadWhile(x => x.end <= (end - window))
    state
  }
}

object OutputFunctions {
  def latestEventToState[V](state:Option[V], left:Double, right:Double): Iterable[Element[V]] = {
    state match {
      case Some(v) => Seq(Element(left,right,v))
      case _ => Seq()
    }
  }

  def stateChangeToEvent[V](state:(Double,V), left:Double,right:Double): Iterable[Element[V]] = {
    // A NaN start means no value has been recorded, so nothing is emitted.
    if (state._1.isNaN){
      Seq()
    }
    else if (state._1 >= left && state._1 <= right){
      // The change is emitted as a zero-width event only if its time falls inside the query span.
      Seq(Element(state._1, state._1, state._2))
    }
    else{
      Seq()
    }
  }

  def hadTrueEvent(state:Boolean, left:Double, right:Double): Iterable[Element[Boolean]] = {
    Seq(Element(left,right,state))
  }

  def hadTrueValueWithin(limit:Double)(state:Element[Boolean], left:Double, right:Double): Iterable[Element[Boolean]] = {
    state match {
      case null => Seq(Element(left,right,false))
      case _ => {
        // the latest true value stays true for `limit` after its end
        val true_ele = Element(state.start, state.end+limit, true)
        val (_,e2,e3) = Elements.chop(true_ele, left, right)
        // If no part of the extended true span remains inside the query span, the whole span is
        // false.
        if (e2 == null || e2.start == e2.end){
          Seq(Element(left,right,false))
        }
        else{
          // When chop leaves no third piece, the truth expires inside the span, so false follows
          // from state.end+limit to right.
          if (e3 == null){
            Seq(e2, Element(state.end+limit, right, false))
          }
          else{
            Seq(Element(left, right, true))
          }
        }
      }
    }
  }

  def durationTrue(state:(Double,Double,Double), left:Double, right:Double): Iterable[Element[Linear]] = { // state = (last_true_event.start, last_true_event.end, existing duration)
    assert(left >= state._1, "DurationTrue: State in the past is not maintained (query time < latest true span start time)")
    val base = state._3
    // The third Linear argument is 1 inside the pending true span and 0 after it. With state (5,
    // 7, 3), left 6 and right 9, this yields (6, 7) with a value of 4 at 6, then (7, 9) with a
    // value of 5.
    if (left < state._2){
      if (right <= state._2){
        Seq[Element[Linear]](Element(left, right, new Linear(left, base + left - state._1, 1)))
      }
      else{
        Seq[Element[Linear]](Element(left, state._2, new Linear(left, base + left - state._1, 1)),
          Element(state._2, right, new Linear(left, base + state._2 - state._1, 0)))
      }
    }
    else{
      Seq(Element(left, right, new Linear(left, base + state._2 - state._1, 0)))
    }
  }
  def averageWithin(state:mutable.ArrayDeque[Element[Double]], left:Double, right:Double) = {
    // An empty deque gives 0/0, which is NaN; the average is stamped as an instant at right.
    val avg = state.map(x => x.value).sum / state.length
    Seq(Element(right, right, avg))
  }
}

object Mappers {
}

object MultiMappers {

  def find_first_nonempty[V](in:Iterable[Option[V]]): Option[V] = {
    val it = in.iterator

    while (it.hasNext){
      val this_value = it.next()
      this_value match {
        case Some(a) => return Some(a)
        case _ =>
      }
    }
    Option.empty
  }

  /**
   * A single missing input makes the result None.
   */
  def logical_and(in:Iterable[Option[Boolean]]) = {
    val it = in.iterator
    var has_empty = false
    var result:Boolean = true
    while (it.hasNext){
      it.next() match {
        case Some(a) => result &&= a
        case _ => has_empty = true
      }
    }
    if (!has_empty){
      Some(result)
    }
    else{
      Option.empty
    }
  }

  /**
   * Missing inputs are ignored; None is returned only when no input has a value.
   */
  def logical_or(in:Iterable[Option[Boolean]]) = {
    val it = in.iterator
    var has_value = false
    var result:Boolean = false
    while (it.hasNext){
      it.next() match {
        case Some(a) => result ||= a
          has_value = true
        case _ =>
      }
    }
    if (has_value){
      Some(result)
    }
    else{
      Option.empty
    }
  }

  /**
   * Returns None rather than 0.0 when every input is empty; numeric_multiply likewise.
   */
  def numeric_add(in:Iterable[Option[Double]]) = {
    val it = in.iterator
    var result = 0.0
    var has_value = false
    while (it.hasNext){
      it.next() match {
        case Some(a) => result += a
          has_value = true
        case _ =>
      }
    }
    if (has_value){
      Some(result)
    }
    else{
      None
    }
  }

  def numeric_multiply(in:Iterable[Option[Double]]) = {
    val it = in.iterator
    var result = 1.0
    var has_value = false
    while (it.hasNext){
      it.next() match {
        case Some(a) => result *= a
          has_value = true
        case _ =>
      }
    }
    if (has_value){
      Some(result)
    }
    else{
      None
    }
  }

}
