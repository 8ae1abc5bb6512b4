package operators

import scala.collection.mutable
import scala.util.control.Breaks._
import GlobalDefs._

trait AbstractOperator {
  protected var start_ : Double = 0
  protected var end_ : Double = 0
  protected var downstream_starts_ = new mutable.ArrayBuffer[Double]()
  protected var downstream_ops_ = new mutable.ArrayBuffer[AbstractOperator]()

  def start(): Double = start_

  def end(): Double = end_

  def forward(): Unit

  def backward(id: Int, newstart: Double): Unit = {
    downstream_starts_(id) = newstart
  }

  /**
   * start_ becomes the earliest point any downstream still needs. With no downstreams, start_ and
   * the buffer are left as they are.
   */
  def commit(): Unit = {
    if (downstream_starts_.nonEmpty) {
      start_ = downstream_starts_.min
    }
  }

  def registerDownstream(abstractOperator: AbstractOperator): Int = {
    // The returned index is the id this downstream must pass to backward.
    val ret = downstream_starts_.length
    // Starts at 0, so commit cannot move start_ past 0 until this downstream has called backward.
    downstream_starts_.append(0)
    downstream_ops_.append(abstractOperator)
    ret
  }

  def getUpstreamOperators: Iterable[AbstractOperator]

  def getDownstreamOperators : Iterable[AbstractOperator] = this.downstream_ops_
}

// an operator that keeps its results in a typed result buffer
trait TypedOperator[V] extends AbstractOperator {
  protected var buffer_ = new ResultBuffer[V]()

  def buffer(): ResultBuffer[V] = buffer_

  override def commit(): Unit = {
    if (downstream_starts_.nonEmpty) {
      start_ = downstream_starts_.min
      // Trims the buffer only up to the slowest downstream.
      buffer_.commit(start_)
    }
  }
}

/*** The JSONGet Operator: given a field "field",
  * it outputs the value in the field for each json object when field is in the key set
  * otherwise it would filter the object
  *
  * @input an stream of input json objects
  * @param field the field to get from each object
  **/
class JSONGet[V](input: TypedOperator[JSONInput], field: String) extends TypedOperator[V] {
  private var id = input.registerDownstream(this)
  private var iter = input.buffer().iterator()
  override def forward(): Unit = {
    while (iter.hasNext()) {
      val t = iter.next()
      val json_obj = t.value
      if (json_obj.contains(field)) {
        // Unchecked cast under erasure. A wrong V surfaces where the value is later used, not
        // here.
        buffer_.insert(Element(t.start, t.end, json_obj(field).asInstanceOf[V]))
      }
    }
    end_ = input.end()
    // Tells the input everything before its end has been read by this operator, so commit there
    // may drop it.
    input.backward(id, end_)
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq(input)
}


/**
  * Map Operator: map each tuple (ts, te, v) to (ts, te, f(v)) for a given f
  *
  * @param func, the function f
  */

class Map[V1, V2](input: TypedOperator[V1], func: V1 => V2) extends TypedOperator[V2] {
  private var id = input.registerDownstream(this)
  private var iter = input.buffer().iterator()
  override def forward(): Unit = {
    while (iter.hasNext()) {
      val t = iter.next()
      buffer_.insert(Element(t.start, t.end, func(t.value)))
    }
    end_ = input.end()
    input.backward(id, end_)
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq(input)
}


/**
  * Similar to map, but can also support filtering
  *
  * @param func, the function f
  */

class OptionMap[V1, V2](input: TypedOperator[V1], func: V1 => Option[V2]) extends TypedOperator[V2] {
  private var id = input.registerDownstream(this)
  private var iter = input.buffer().iterator()
  override def forward(): Unit = {
    while (iter.hasNext()) {
      val t = iter.next()
      func(t.value) match {
        case Some(v) => buffer_.insert(Element(t.start, t.end, v))
        case None =>
      }
    }
    end_ = input.end()
    input.backward(id, end_)
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq(input)
}

/**
  * RawMap Operator: map each tuple (ts, te, v) to (ts, te, f((ts,te,v))) for a given f
  *
  * @param func, the function f
  */
class RawMap[V1, V2](input: TypedOperator[V1], func: Element[V1] => V2) extends TypedOperator[V2] {
  private var id = input.registerDownstream(this)
  private var iter = input.buffer().iterator()
  override def forward(): Unit = {
    while (iter.hasNext()) {
      val t = iter.next()
      buffer_.insert(Element(t.start, t.end, func(t)))
    }
    end_ = input.end()
    input.backward(id, end_)
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq(input)
}


/**
  * Filter Operator: filter tuples based on some condition on the value
  *
  * @param func, the function that returns true (keep) or false (filter)
  */
class Filter[V](input: TypedOperator[V], func: V => Boolean) extends TypedOperator[V] {
  private var id = input.registerDownstream(this)
  private var iter = input.buffer().iterator()
  override def forward(): Unit = {
    while (iter.hasNext()) {
      val t = iter.next()
      if (func(t.value))
        buffer_.insert(t)
    }
    end_ = input.end()
    input.backward(id, end_)
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq(input)
}

/**
  * General Stateful Operator
  */

class StatefulFlatMap[V1,V2,S](input: TypedOperator[V1], init_state: S, func_evolve: (Element[V1], S) => S, func_output: (S, Double, Double) => Iterable[Element[V2]])
  extends TypedOperator[V2] {
  private var id = input.registerDownstream(this)
  private var iter = input.buffer().iterator()
  private var curr_state = init_state
  override def forward(): Unit = {
    // Example: end_=0, inputs starting at 2 and 5, input end 8. This gives outputs over (0,2) with
    // init_state, (2,5) after the first element and (5,8) after the second.
    var st = end_
    while (iter.hasNext()) {
      val input_val = iter.next()
      // Output for [st, input_val.start) uses the state from before this element is applied. Equal
      // starts emit nothing but still evolve the state.
      if (input_val.start > st) {
        buffer_.extend(func_output(curr_state, st, input_val.start))
      }
      curr_state = func_evolve(input_val, curr_state)
      st = input_val.start
    }
    // Emits the trailing stretch up to the input's end with the latest state. Nothing is emitted
    // when the last element already starts at that end.
    if (st < input.end())
      buffer_.extend(func_output(curr_state, st, input.end()))
    end_ = input.end()
    input.backward(id, input.end())
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq(input)
}

/*** The tuple Operator: it takes an list of input streams and
 * outputs a single stream with the i-th entry of the value array corresponding to the i-th stream.
 * if the i-th stream does not contains a value for a certain timestamp,
 * the i-th entry would have a None value.
 *
 * @input an list of streams
 **/
class TupleOld[V](input: Iterable[TypedOperator[V]])
  extends TypedOperator[Iterable[Option[V]]] {
  // each element in the priority queue would be one of the following two cases
  // 1. (ts, false, x) : this means that we are at the start of a span for x's input stream
  // 2. (te, true, x): this means that we are at the end of a span for x's input stream
  case class Timepoints(time: Double, isend: Boolean, parent: ResultBuffer[V]#ResultIterator[V])
  /**
   * Reversed so the max-first PriorityQueue dequeues the earliest timepoint first.
   */
  implicit val ordering = Ordering.by[Timepoints, Double](_.time).reverse

  private var pq = new mutable.PriorityQueue[Timepoints]()
  private var input_iters = input.map(_.buffer().iterator())
  private var input_ids = input.map(_.registerDownstream(this))

  private def find_new_end(): Double = {
    input.map(_.end()).min
  }

  private def iterate_input(input: ResultBuffer[V]#ResultIterator[V], left:Double, right:Double) = {
    if (input.peekable()) {
      val top = input.peek()
      // Only starts after left and ends within right are queued, so a span already straddling left
      // adds no start and one running past new_end adds no end.
      if (top.start > left)
        pq.enqueue(Timepoints(top.start, isend = false, input))
      if (top.end <= right)
        pq.enqueue(Timepoints(top.end, isend = true, input))
    }
  }

  private def get_one_value(x: ResultBuffer[V]#ResultIterator[V], t: Double): Option[V] = {
    if (x.peekable()) {
      val v = x.peek()
      if (v.start <= t && v.end >= t)
        Some(v.value)
      else
        Option.empty
    } else Option.empty
  }

  private def get_curr_value(t: Double): Iterable[Option[V]] = {
    input_iters.map(get_one_value(_, t)).toSeq
  }

  override def forward(): Unit = {
    val new_end = find_new_end()
    var st = end_
    input_iters.foreach(iterate_input(_, end_, new_end))
    // Start from end_ to find the value of each input buffer and get union of them.
    // And also maintain a heap which inserts the end of each span of the input buffer and
    // start of each span of each input buffer so we can trigger changes at right timepoint.
    while (!pq.isEmpty) {
      val head = pq.dequeue()
      val new_elem = Element(st, head.time, get_curr_value(st))
      buffer_.insert(new_elem)
      // we only care about the span in the future, so we just have to deal with the head.isend=true case, which is the end of certain span
      if (head.isend && head.time < new_end) {
        head.parent.next()
        iterate_input(head.parent, head.time, new_end)
      }
      // Since st is set to head.time, in the next iteration
      // we would not lose any timepoint where the snapshot would change (that would lose solutions), nor recompute a snapshot that we previously computed (that would be redudcant but not erroreous).
      st = head.time
    }
    // Drops elements that end by new_end, since all their timepoints have been used. Longer ones
    // stay for the next call.
    input_iters.foreach(x => while (x.hasNext() && x.peek().end <= new_end)
      x.next())
    // When we reach here, it means that we have used all timepoints up to new_end to do the snapshots, so we can forward "pointer" to reduce space consumption.
    end_ = new_end
    input.zip(input_ids).foreach(x => x._1.backward(x._2, new_end))
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = input

}

/*** The tuple Operator: it takes an list of input streams and
  * outputs a single stream with the i-th entry of the value array corresponding to the i-th stream.
  * if the i-th stream does not contains a value for a certain timestamp,
  * the i-th entry would have a None value.
  *
  * @input an list of streams
  **/
class Tuple[V](input: Iterable[TypedOperator[V]])
  extends TypedOperator[Iterable[Option[V]]] {
  // ttype: 1 -> span, 2-> event
  case class Timepoints(time: Double, ttype: Int, parent_index: Int, newValue:Option[V])

  // input is list of Result Iterators
  private var input_iters = input.map(_.buffer().iterator())
  private var input_ids = input.map(_.registerDownstream(this))

  // Array that stores the Tuple results
  private val values = new mutable.ArrayBuffer[Option[V]]()

  // Sort priority queue by time, then by ttype
  implicit val ordering = Ordering.by[Timepoints, (Double, Int)](x => (x.time, x.ttype)).reverse

  // Priority queue that stores "event" of spans and events
  private var pq = new mutable.PriorityQueue[Timepoints]()

  // Initialize last_type to be "span" type
  private var last_type = 1
  private var last_parent_idx = -1

  /**
   * Turns each input's finished spans into timepoints. A span touching the previous one becomes
   * one timepoint, a gap adds a None timepoint at the old end, and a zero-length span becomes an
   * event (ttype 2). Example: end_=0, curr_end=8, spans [0,3) a and [5,6) b give (0,a), (3,None),
   * (5,b), (6,None), (8,None).
   */
  private def build_timepoints(curr_end: Double): Unit = {

    var parent_idx = 0

    input_iters.foreach(it => {
      // Keeps one slot in values per input, so values(parent_idx) is valid before any timepoint
      // for that input is applied.
      if (parent_idx >= values.length)
        values.append(None)
      var last_time = end_
      breakable {
        while (it.peekable()) {
          val curr_span = it.peek()
          // A span begun in an earlier forward resumes at end_, where its value is already held.
          val span_start = curr_span.start max end_
          // A span that has not started by curr_end is left for a later forward.
          if (span_start >= curr_end && curr_span.end > curr_end)
            break()
          if (curr_span.end == curr_span.start) {
            val tp = Timepoints(curr_span.start, 2, parent_idx, Some(curr_span.value))
            pq.enqueue(tp)
          }
          else if (last_time == span_start) {
            pq.enqueue(Timepoints(span_start, 1, parent_idx, Some(curr_span.value)))
          }
          else {
            pq.enqueue(Timepoints(last_time, 1, parent_idx, None))
            pq.enqueue(Timepoints(span_start, 1, parent_idx, Some(curr_span.value)))
          }
          // A span running past curr_end is queued but left in the iterator, so a later forward
          // resumes it at its end_.
          if (curr_span.end > curr_end)
            break()
          last_time = curr_span.end
          it.next()
        }
      }
      // The timepoint at curr_end closes the snapshot still open there: with the value of a span
      // running past it, else None from the input's last end on.
      if (curr_end > end_) {
        val open = if (it.peekable() && it.peek().start < curr_end) Some(it.peek().value) else None
        if (open.isEmpty && last_time < curr_end) pq.enqueue(Timepoints(last_time, 1, parent_idx, None))
        pq.enqueue(Timepoints(curr_end, 1, parent_idx, open))
      }
      parent_idx += 1
    })

  }

  def update_values(parent_idx: Int, value: Option[V]) : Unit ={
     values(parent_idx) = value;
  }

  //Calculate result during forward pass between end_ and new_end
  def cal_results(): Unit = {

    // Restarts at end_ on every call, while last_type keeps its value from the previous call.
    var last_time = end_
    // Inputs whose current value came from an event. They stay set only for the zero-length
    // snapshot at that time.
    val uncleared_event_queue = mutable.Queue[Timepoints]()
    while (pq.nonEmpty) {
      val curr = pq.dequeue()
      val newtime = curr.time
      val newtype = curr.ttype
      if (last_time < newtime) {
        // Create a span when detect a change in time
        (last_type, newtype) match {
          case (1, 1) => {
            // Cloned because values keeps being mutated, and the emitted element must keep this
            // snapshot.
            buffer_.insert(Element(last_time, newtime, values.clone()))
            update_values(curr.parent_index, curr.newValue)

          }
          case (1, 2) => {
            buffer_.insert(Element(last_time, newtime, values.clone()))
            update_values(curr.parent_index, curr.newValue)
            uncleared_event_queue.enqueue(curr)
          }
          // An event was last. The zero-length element at last_time shows its value, then the
          // event slots are reset to None before the span up to newtime is emitted.
          case (2, 1) => {
            buffer_.insert(Element(last_time, last_time, values.clone()))
            clear_event_queue()
            buffer_.insert(Element(last_time, newtime, values.clone()))
            update_values(curr.parent_index, curr.newValue)
          }
          case (2, 2) => {
            buffer_.insert(Element(last_time, last_time, values.clone()))
            clear_event_queue()
            buffer_.insert(Element(last_time, newtime, values.clone()))
            update_values(curr.parent_index, curr.newValue)
            uncleared_event_queue.enqueue(curr)
          }
        }

      }

      //Several timepoints at the same time
      else if (last_time == newtime) {

        (last_type, newtype) match {
          case (1, 1) => {
            update_values(curr.parent_index, curr.newValue)
          }
          case (1, 2) => {
            update_values(curr.parent_index, curr.newValue)
            uncleared_event_queue.enqueue(curr)
          }
          case (2, 1) => {
            println("Error! Never process a span after a event at the same time!")
          }
          case (2, 2) => {
            update_values(curr.parent_index, curr.newValue)
            uncleared_event_queue.enqueue(curr)
          }
        }

      }

      else {
        println("Error! last_time cannot be larger than newtime")
      }
      //Bookkeeping

      last_type = newtype
      last_time = newtime
      last_parent_idx = curr.parent_index

    }
    // An event that came last gets its zero-length element and is reset now, since the queue
    // does not outlive this call.
    if (last_type == 2) {
      buffer_.insert(Element(last_time, last_time, values.clone()))
      clear_event_queue()
      last_type = 1
    }

    def clear_event_queue(): Unit = {
      while (uncleared_event_queue.nonEmpty) {
        val tp = uncleared_event_queue.dequeue()
        update_values(tp.parent_index, None)
      }
    }

  }

  private def find_new_end(): Double = {
    input.map(_.end()).min
  }

  override def forward(): Unit = {
    // The slowest input bounds how far results can be produced.
    val new_end = find_new_end()
    build_timepoints(new_end)
    cal_results()
    end_ = new_end
    input.zip(input_ids).foreach(x => x._1.backward(x._2, new_end))
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = input

}


/**
 * The inner Tuple registers itself as a downstream of every input, and this Map reads only from
 * it.
 */
class TupleMap[V1,V2](inputs: Iterable[TypedOperator[V1]], func: Iterable[Option[V1]] => V2) extends Map[Iterable[Option[V1]],V2](new Tuple[V1](inputs), func)

class TupleOptionMap[V1,V2](inputs: Iterable[TypedOperator[V1]], func: Iterable[Option[V1]] => Option[V2]) extends OptionMap[Iterable[Option[V1]],V2](new Tuple[V1](inputs), func)

class Lookahead[V](input:TypedOperator[V], time_shift: Double) extends TypedOperator[V] {
  private var id = input.registerDownstream(this)
  private var iter = input.buffer().iterator()
  private var first_forward = true
  override def forward(): Unit = {
    while (iter.hasNext()) {
      val t = iter.next()
      if (first_forward == true){
        first_forward = false
        // Sets start_ only from the first element seen. A later commit with downstreams replaces
        // it with their minimum.
        start_ = t.start - time_shift
      }
      buffer_.insert(Element(t.start - time_shift, t.end - time_shift, t.value))
    }
    // Cleared even when no element arrived, so a first element reaching a later call does not set
    // start_.
    first_forward = false
    end_ = input.end() - time_shift
    // Reported in the input's own, unshifted time, since the input's buffer is indexed that way.
    input.backward(id, input.end())
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq(input)
}
