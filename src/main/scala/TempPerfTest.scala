/*
 * Times a stream-processing operator graph over CSV event data and reports each run's elapsed time
 * in seconds. At startup it reads a JSON graph description and four CSV event sequences into
 * memory, and every run reuses them. run_one builds its graph from the JSON through DAGCreator,
 * while the run_query methods wire Producer, state, comparison and duration operators by hand; the
 * _new variants use TemplateOperator factories and one large batch size. Each run hands its sink
 * operators to a BasicDAGExecutor, drains them through printResultFromOp and returns the elapsed
 * seconds.
 */
import java.sql.Timestamp

import executors.BasicDAGExecutor
import operators._
import simpleParser.DAGCreator

import scala.io.Source

object TempPerfTest extends App {
  // DAG description: the bundled default, or the single file given as argument
  val src = args.length match {
      // With two or more arguments neither case matches, so initialising the object fails with a
      // MatchError.
      case 0 => Source.fromFile("test/resources/query12combined.json")
      case 1 => Source.fromFile(args(0))
    }
    // The finally closes the source even if mkString throws, and the JSON text is read once and
    // reused by every run_one call.
    val lines = try src.mkString finally src.close()

  def run_one(do_print : Boolean) = {

    val creator = new DAGCreator()
    // parseJson must run before build; a fresh DAGCreator per call gives each run new operators
    // with empty state.
    creator.parseJson(lines)
    val exec = creator.build()

    // Only execute_batches is timed, not parsing, building or printing.
    val start = System.currentTimeMillis()
    // Integer division floors the batch count: with a batch size of 1000000 this runs 4 batches.
    exec.execute_batches(4810000/simpleParser.Consts.batchsize)
    val end = System.currentTimeMillis()
    println((end-start)/1e3)

    if (do_print) {
      // The sink is looked up by the id "dura", and its declared type string picks the branch in
      // printResultFromOp.
      val sink_id = "dura"
      printResultFromOp(creator.getOperator(sink_id), creator.getType(sink_id))
    }
    (end-start)/1e3
  }

  val prefix = "Users"
  // Each event uses its timestamp column as both start and end
  def read_file_to_seq(filename : String, skip_rows : Int = 1) = {
    val bufferedSource = Source.fromFile(filename)

    // skip_rows defaults to 1 to drop a header line; a non-numeric first column throws
    // NumberFormatException, and a row with under two columns throws
    // ArrayIndexOutOfBoundsException.
    try (for (str <- bufferedSource.getLines().drop(skip_rows)) yield {
      val cols = str.split(',').map(_.trim())
      Element(cols(0).toDouble, cols(0).toDouble, cols(1))
    }).toSeq finally bufferedSource.close()
  }

  def read_file_to_keyed_seq(filename : String) = {
    // Offsets below are measured from this reference time in milliseconds.
    val start_tm = Timestamp.valueOf("2016-11-15 07:00:00").getTime

    val bufferedSource = Source.fromFile(filename)

    // No header row is skipped here, unlike read_file_to_seq.
    try (for (str <- bufferedSource.getLines()) yield {
      // dropRight(3) trims the last three characters before Timestamp.valueOf parses column 0, and
      // Long division truncates the difference to whole seconds, e.g. 1500 ms becomes 1; the key
      // is column 1 and the value pairs columns 4 and 10 as doubles.
      val cols = str.split(',').map(_.trim())
      // seconds elapsed since start_tm
      val offset = (Timestamp.valueOf(cols(0).dropRight(3)).getTime - start_tm)/1000
      (cols(1), Element(offset, offset, (cols(4).toDouble, cols(10).toDouble)))
    }).toSeq finally bufferedSource.close()
  }

  /**
   * These sequences load when the object initialises and are shared by every query, each of which
   * wraps them in new Producers.
   */
  val seq_ps = read_file_to_seq(s"/${prefix}/jdoe/projects/benchmarking/data/heartbeats/event-2M-playerState.csv")
  val seq_net = read_file_to_seq(s"/${prefix}/jdoe/projects/benchmarking/data/heartbeats/event-2M-network.csv")
  val seq_cdn = read_file_to_seq(s"/${prefix}/jdoe/projects/benchmarking/data/heartbeats/event-2M-cdn.csv")
  val seq_seek = read_file_to_seq(s"/${prefix}/jdoe/projects/benchmarking/data/heartbeats/event-2M-seek.csv")

  def run_query1() = {

    val bs = simpleParser.Consts.batchsize
    val start = System.currentTimeMillis()
    val s_ps = new LatestEventToState[String](new Producer(seq_ps, bs))
    val s_net = new LatestEventToState[String](new Producer(seq_net, bs))
    val s_cdn = new LatestEventToState[String](new Producer(seq_cdn, bs))
    // The duration counts only while all three latest states match at once.
    val dura = new DurationTrue(new And(Seq(new Equal(s_ps, "play"), new Equal(s_net, "WIFI"), new Equal(s_cdn, "CDN1"))))

    val exec = new BasicDAGExecutor(Seq(dura))
    // The +1 covers a remainder: with a batch size of 1000000, 4810000/1000000 + 1 gives 5
    // batches.
    exec.execute_batches(4810000/bs+1)
    // With skip_print true the buffer is still drained, and this happens inside the timed span.
    printResultFromOp(dura, "linear", true)
    val end = System.currentTimeMillis()
    println((end-start)/1e3)
    (end - start) / 1e3
  }

  def run_query1_new() = {
    import operators.TemplateOperator._

    // Because bs equals the dividend, 4810000/bs + 1 runs 2 batches.
    val bs = 4810000
    val start = System.currentTimeMillis()
    // Only the state and duration operators use the factory forms; Producer, Equal and And remain
    // the class versions.
    val s_ps = TemplateOperator.LatestEventToState[String](new Producer(seq_ps, bs))
    val s_net = TemplateOperator.LatestEventToState[String](new Producer(seq_net, bs))
    val s_cdn = TemplateOperator.LatestEventToState[String](new Producer(seq_cdn, bs))
    val dura = DurationTrue(new And(Seq(new Equal(s_ps, "play"), new Equal(s_net, "WIFI"), new Equal(s_cdn, "CDN1"))))

    val exec = new BasicDAGExecutor(Seq(dura))
    exec.execute_batches(4810000/bs+1)
    printResultFromOp(dura, "linear", true)
    val end = System.currentTimeMillis()
    println((end-start)/1e3)
    (end - start) / 1e3
  }

  def run_query2() = {

    val bs = simpleParser.Consts.batchsize
    val start = System.currentTimeMillis()
    val r_ps = new Producer(seq_ps, bs)
    val s_ps = new LatestEventToState[String](r_ps)
    // has_played tests the raw events of r_ps, while is_buffer tests the state derived from the
    // same producer.
    val has_played = new HadTrueEvent(new Equal(r_ps, "play"))
    val is_buffer = new Equal(s_ps, "buffer")

    val s_cdn = new LatestEventToState[String](new Producer(seq_cdn, bs))
    val is_cdn1 = new Equal(s_cdn, "CDN1")

    val r_seek = new Producer(seq_seek, bs)
    // The seek events are mapped to true, and the condition holds only while no such event
    // occurred within the window of 5.
    val not_seek = new Not(new HadTrueEventWithin(new ToTrue(r_seek), 5))

    val dura = new DurationTrue(new And(Seq(has_played, is_buffer, is_cdn1, not_seek)))

    val exec = new BasicDAGExecutor(Seq(dura))
    exec.execute_batches(4810000/bs+1)
    printResultFromOp(dura, "linear", true)
    val end = System.currentTimeMillis()
    println((end-start)/1e3)
    (end - start) / 1e3
  }

  def run_query2_new() = {
    import operators.TemplateOperator._

    val bs = 4810000
    val start = System.currentTimeMillis()
    val r_ps = new Producer(seq_ps, bs)
    val s_ps = TemplateOperator.LatestEventToState[String](r_ps)
    val has_played = TemplateOperator.HadTrueEvent(new Equal(r_ps, "play"))
    val is_buffer = new Equal(s_ps, "buffer")

    val s_cdn = TemplateOperator.LatestEventToState[String](new Producer(seq_cdn, bs))
    val is_cdn1 = new Equal(s_cdn, "CDN1")

    val r_seek = new Producer(seq_seek, bs)
    val not_seek = new Not(new HadTrueEventWithin(new ToTrue(r_seek), 5))

    val dura = DurationTrue(new And(Seq(has_played, is_buffer, is_cdn1, not_seek)))

    val exec = new BasicDAGExecutor(Seq(dura))
    exec.execute_batches(4810000/bs+1)
    printResultFromOp(dura, "linear", true)

    val end = System.currentTimeMillis()
    println((end-start)/1e3)
    (end - start) / 1e3
  }


  def run_query12() = {

    val bs = simpleParser.Consts.batchsize
    val start = System.currentTimeMillis()
    val r_ps = new Producer(seq_ps, bs)
    val s_ps = new LatestEventToState[String](r_ps)
    val has_played = new HadTrueEvent(new Equal(r_ps, "play"))
    val is_buffer = new Equal(s_ps, "buffer")
    val is_play = new Equal(s_ps, "play")

    val s_cdn = new LatestEventToState[String](new Producer(seq_cdn, bs))
    // This one node feeds both dura1 and dura2, so its output is computed once for the two sinks.
    val is_cdn1 = new Equal(s_cdn, "CDN1")

    val r_seek = new Producer(seq_seek, bs)
    val not_seek = new Not(new HadTrueEventWithin(new ToTrue(r_seek), 5))

    val s_net = new LatestEventToState[String](new Producer(seq_net, bs))
    val is_wifi = new Equal(s_net, "WIFI")

    val dura1 = new DurationTrue(new And(Seq(is_play, is_cdn1, is_wifi)))
    val dura2 = new DurationTrue(new And(Seq(has_played, is_buffer, is_cdn1, not_seek)))

    // Both sinks go to one executor, so the shared upstream operators run in a single pass.
    val exec = new BasicDAGExecutor(Seq(dura1, dura2))
    exec.execute_batches(4810000/bs+1)
    printResultFromOp(dura1, "linear", true)
    printResultFromOp(dura2, "linear", true)
    val end = System.currentTimeMillis()
    println((end-start)/1e3)
    (end - start) / 1e3
  }

  def run_query3(): Unit =  {
  }

  def get_avg(vec : Iterable[Double]) = {
    // reduce throws on an empty collection, so at least one value is required.
    val sum = vec.reduce(_ + _)
    sum / vec.size
  }

  def printResultFromOp(op : AbstractOperator, result_type : String, skip_print : Boolean = false): Unit = {
    // Drains the operator's buffer, printing each element unless skip_print is set
    def printTypedOp(op : TypedOperator[_]): Unit = {
      val iter = op.buffer().iterator()
      while(iter.hasNext()) {
        if (!skip_print)
          println(iter.next())
        else
          iter.next()
      }
    }

    // All four accepted type strings are handled identically; any other string throws a
    // RuntimeException.
    result_type match {
      case "linear" => printTypedOp(op.asInstanceOf[TypedOperator[_]])
      case "number" => printTypedOp(op.asInstanceOf[TypedOperator[_]])
      case "string" => printTypedOp(op.asInstanceOf[TypedOperator[_]])
      case "boolean"  => printTypedOp(op.asInstanceOf[TypedOperator[_]])
      case _ => throw new RuntimeException("Unknown result type: " + result_type)
    }
  }
}
