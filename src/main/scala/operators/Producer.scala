/*
 * Source operators with no upstream operators: each call to forward inserts elements into the
 * shared buffer_ and moves end_ forward. Producer, CSVReader and JSONReader each keep one
 * read-ahead element. On each forward they add batchsize to end_ and insert elements until the
 * next one starts after end_, holding that element for a later call. HBProducer instead drains
 * heartbeats queued by onNewHeartbeat and sets end_ from them.
 */
package operators
import scala.io.Source
import scala.collection.immutable.Map
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.fasterxml.jackson.module.scala.ScalaObjectMapper
import GlobalDefs.JSONInput
import scala.collection.mutable.Queue

class Producer[V](input: Iterable[Element[V]], batchsize: Double = 120)
    extends TypedOperator[V] {
  private var iter = input.iterator
  /**
   * Read-ahead element; null means the input is exhausted.
   */
  private var curr_val = get_next_val()

  private def get_next_val(): Element[V] =
    if (iter.hasNext)
      iter.next()
    else null

  override def forward(): Unit = {
    end_ += batchsize
    while (curr_val != null && !Elements.startedAfter(curr_val, end())) {
      // Chop the input events into batches
      val (_, right_elem, r_r) =
        // Cuts the element to the window just opened, e.g. [120, 240] when end_ goes from 120 to
        // 240 with batchsize 120.
        Elements.chop(curr_val, end() - batchsize, end())
      buffer_.insert(right_elem)
      curr_val =
        // A leftover piece reaching past end_ is kept, so the next forward call resumes with it
        // before pulling new input.
        if (r_r != null)
          r_r
        else get_next_val()
    }
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq()
}

class CSVReader(
    filename: String,
    batchsize: Double,
    skip_rows: Int = 0
) extends TypedOperator[String] {

  private val source = Source.fromFile(filename)
  private var fileiter = source
    .getLines()
    .drop(skip_rows)
    .map(str => {
      val cols = str.split(',').map(_.trim)
      // The first column is both start and end time, so "5, abc" gives Element(5.0, 5.0, "abc"); a
      // non-numeric first column throws while reading.
      Element[String](cols(0).toDouble, cols(0).toDouble, cols(1))
    })

  // The file is closed once its last row has been read.
  private def try_read_next = if (fileiter.hasNext) fileiter.next() else { source.close(); null }
  private var curr_val = try_read_next

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq()

  override def forward(): Unit = {
    end_ += batchsize
    // Rows must be in time order: reading stops at the first row past end_.
    while (curr_val != null && !Elements.startedAfter(curr_val, end_)) {
      buffer_.insert(curr_val)
      curr_val = try_read_next
    }
  }
}

class JSONReader(
    filename: String,
    batchsize: Double,
    timefield: String = "timestamp"
) extends TypedOperator[Map[String, Object]] {
  private val json_list = {
    val mapper = new ObjectMapper with ScalaObjectMapper
    mapper.registerModule(DefaultScalaModule)

    val src = Source.fromFile(filename)
    val lines = try src.mkString
    finally src.close()

    // The whole file must be one JSON array of objects.
    mapper.readValue[List[Map[String, Object]]](lines)
  }
  private val json_iter = json_list.iterator

  private def try_read_next =
    if (json_iter.hasNext) json_to_element(json_iter.next()) else null

  private def json_to_element(json_obj: Map[String, Object]) = {
    assert(
      json_obj.contains(timefield),
      s"Time field ${timefield} not found in the input json!"
    )
    // A whole-number time is parsed as an Integer or Long, so it is read through Number.
    val time = json_obj(timefield).asInstanceOf[Number].doubleValue()
    Element[JSONInput](time, time, json_obj)
  }
  private var curr_val = try_read_next

  override def forward(): Unit = {
    end_ += batchsize
    while (curr_val != null && !Elements.startedAfter(curr_val, end_)) {
      buffer_.insert(curr_val)
      curr_val = try_read_next
    }
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq()

}

class HBProducer() extends TypedOperator[Map[String, Object]] {
  type ElemType = Element[Map[String, Object]]
  private val hb_buffer = new Queue[ElemType]

  override def forward(): Unit = {
    while (hb_buffer.nonEmpty) {
      val hb = hb_buffer.dequeue()
      buffer_.insert(hb)
      // After draining, end_ equals the end of the last heartbeat dequeued.
      end_ = hb.end
    }
  }

  override def getUpstreamOperators: Iterable[AbstractOperator] = Seq()

  def onNewHeartbeat(hb: Map[String, Object], ts: Double): Unit = {
    // Queued heartbeats reach buffer_ only at the next forward call.
    hb_buffer.enqueue(new ElemType(ts, ts, hb))
  }
}
