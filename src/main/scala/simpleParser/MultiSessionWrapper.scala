/*
 * Reads a JSON array of heartbeat objects, routes each one by its session field into a DAG built
 * for that session from one shared spec, and writes the collected sink results as CSV.
 * MultiSessionWrapper.apply loads a JSON config, reads the DAG spec and sets up a
 * JsonObjectsReader iterator, which must be in place before do_one_batch or runAll runs. Each
 * batch feeds up to batch_size heartbeats to per-session producers, calls forward on every
 * executor, appends new sink results to executionResults, then calls backward. runAll repeats
 * batches until input is exhausted and then writes every stored result.
 */
package simpleParser

import java.io.{BufferedWriter, File, FileWriter}
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.{DefaultScalaModule, ScalaObjectMapper}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import operators._
import scala.collection.immutable.Map
import executors._

import scala.io.Source

case class HeartBeat(sessionId: Int, time: Double, value: Map[String, AnyRef])

class JsonObjectsReader(val data_file : String, val session_key : String, val time_key : String) {

  /**
   * The whole data file is read and parsed when the reader is constructed, so its top level must
   * be a JSON array of objects.
   */
  private val json_list = {
    val mapper = new ObjectMapper() with ScalaObjectMapper
    mapper.registerModule(DefaultScalaModule)

    val src = Source.fromFile(data_file)
    val lines = try src.mkString finally src.close()
    mapper.readValue[List[Map[String, AnyRef]]](lines)
  }

  private def json_to_element(json_obj : Map[String, AnyRef]) : HeartBeat = {
    assert(json_obj.contains(time_key), s"Time field $time_key not found in the input json!")
    assert(json_obj.contains(session_key), s"Session field $session_key not found in the input json!")
    // A whole-number time is parsed as an Integer or Long, so it is read through Number.
    val time = json_obj(time_key).asInstanceOf[Number].doubleValue()
    // The session value must arrive as a JSON integer that fits in an Int, or this cast throws.
    val sessionId = json_obj(session_key).asInstanceOf[Int]
    HeartBeat(sessionId, time, json_obj)
  }

  /**
   * One iterator per reader, so every ReaderIterator made from the same reader advances the same
   * position.
   */
  private val json_iter = json_list.iterator

  class ReaderIterator(parent : JsonObjectsReader) extends Iterator[HeartBeat] {
    override def hasNext: Boolean = parent.json_iter.hasNext
    override def next(): HeartBeat = {parent.json_to_element(json_iter.next())}
  }

  def iterator = new ReaderIterator(this)
}

class MultiSessionWrapper {

  private var dag_spec : String = ""
  private var data_file : String = ""
  private var session_key : String = ""
  private var time_key : String = ""
  private var output_dir = ""
  /**
   * A negative value means no limit, so do_one_batch drains the whole input in a single batch.
   */
  private var batch_size = -1

  private val dagsBySession : mutable.Map[Int, DAGCreator] = mutable.Map()
  private val executorBySession : mutable.Map[Int, BasicDAGExecutor] = mutable.Map()
  private var json_iter : JsonObjectsReader#ReaderIterator = null
  /**
   * Pairing session id with sink id keeps each session's results for a sink in their own list.
   */
  case class Key(sessionId : Int, metric_name : String)
  private val executionResults : mutable.Map[Key, ArrayBuffer[Digest[Any]]] = mutable.Map()
  private val resultIters : mutable.Map[Key, ResultBuffer[_]#ResultIterator[_]] = mutable.Map()

  private def updateResult(sessionId : Int, metric_name : String, operator : AbstractOperator, result_type : String) : Unit = {
    // Collect the results that are new since the last batch in the TimeLine of that metric
    // Put them in executionResults
    val key = Key(sessionId, metric_name)
    val buffer = executionResults.getOrElseUpdate(key, new ArrayBuffer[Digest[Any]])
    // One iterator per session and sink, kept across batches, so each batch digests only new elements.
    def newResults[V]() = resultIters.getOrElseUpdate(key, operator.asInstanceOf[TypedOperator[V]].buffer().iterator()).asInstanceOf[ResultBuffer[V]#ResultIterator[V]]
    // Any result type other than these four strings throws a MatchError.
    result_type match {
      case "linear" => buffer.addAll(digester.TimelineToList[Linear](newResults[Linear]()))
      case "number" => buffer.addAll(digester.TimelineToList[Double](newResults[Double]()))
      case "string" => buffer.addAll(digester.TimelineToList[String](newResults[String]()))
      case "boolean" => buffer.addAll(digester.TimelineToList[Boolean](newResults[Boolean]()))
    }
  }

  def do_one_batch() : Unit = {
    var num_hb_processed = 0
    // With batch_size 100 and 250 heartbeats, runAll calls this three times, processing 100, 100
    // and 50.
    while ((batch_size < 0 || num_hb_processed < batch_size) && json_iter.hasNext) {
      num_hb_processed += 1
      val hb = json_iter.next()
      // The first heartbeat of an unseen session parses dag_spec into a fresh DAGCreator; later
      // heartbeats of that session reuse it.
      val creator = dagsBySession.getOrElseUpdate(hb.sessionId, {val tmp = new DAGCreator; tmp.parseJson(dag_spec); tmp})
      executorBySession.getOrElseUpdate(hb.sessionId, {creator.build()})
      // One executor per session

      // Put the hb to the right producer
      val producer_op = creator.getOperator("producer").asInstanceOf[HBProducer]
      producer_op.onNewHeartbeat(hb.value, hb.time)
    }

    // Run executors
    executorBySession.foreach(e => e._2.forward())
    // Update result
    dagsBySession.foreach(c => c._2.getSinkIds().map(sinkId => updateResult(c._1, sinkId, c._2.getOperator(sinkId), c._2.getType(sinkId))))
    executorBySession.foreach(e => e._2.backward())
  }

  def runAll(outfile : String) : Unit = {
    while (json_iter.hasNext) do_one_batch()

    // FileWriter without append replaces any existing file of that name.
    val fout = new BufferedWriter(new FileWriter(new File(s"${output_dir}/${outfile}")))
    fout.write("sessionId,timestamp,metric,value")
    fout.newLine()
    // Rows follow the mutable map's iteration order, so they are not grouped in session or time
    // order.
    executionResults.foreach(
      ele => {
        val key = ele._1
        val arr = ele._2
        arr.foreach(
          dig => {
            fout.write(s"${key.sessionId},${dig.time},${key.metric_name},${dig.value}")
            fout.newLine()
          }
        )
      }
    )
    fout.close()
  }
}

object MultiSessionWrapper {
  def apply(config_file_name : String) : MultiSessionWrapper = {

    val config_file = Source.fromFile(config_file_name)
    val lines = try config_file.mkString finally config_file.close()
    val mapper = new ObjectMapper() with ScalaObjectMapper
    mapper.registerModule(DefaultScalaModule)

    // Every config value must be a JSON string; batch_size is later turned into a number with
    // toInt, which throws on non-numeric text.
    val config_obj = mapper.readValue[Map[String, String]](lines)

    assert(config_obj.contains("DAG_file"), "DAG_file not found in the configuration")
    assert(config_obj.contains("data_file"), "data_file not found in the configuration")
    assert(config_obj.contains("time_key"), "time_key not found in the configuration")

    val dag_file = Source.fromFile(config_obj("DAG_file"))
    val data_filename = config_obj("data_file")
    val time_key = config_obj("time_key")
    // Without session_key, heartbeats are grouped by their "sessionId" field.
    val session_key = if (config_obj.contains("session_key")) config_obj("session_key") else {println("Warning: session_key not specified in the configuration, use sessionId as the default"); "sessionId" }
    val output_prefix = if (config_obj.contains("output_dir")) config_obj("output_dir") else {println("Warning: output_dir not specified in the configuration, use current dir as the default"); "." }
    var batch_size : Int = -1
    if (config_obj.contains("batch_size")) batch_size = config_obj("batch_size").toInt
    else println("Warning: batch_size not specified in the configuration, will use infinite batch size! (may cause memory issue)")

    val dir_file = new File(output_prefix)
    if (!dir_file.isDirectory) {
      // mkdirs also creates missing parent directories. A failure is printed but does not stop the
      // setup.
      val succ = dir_file.mkdirs()
      if (!succ) println(s"Error, cannot create or write to output directory: ${output_prefix}")
      else println(s"Created new output directory: ${output_prefix}")
    }

    // The spec text is read once here and reparsed for each new session in do_one_batch.
    val dag_spec = try dag_file.mkString finally dag_file.close()

    val ret = new MultiSessionWrapper
    ret.session_key = session_key
    ret.data_file = data_filename
    ret.output_dir = output_prefix
    ret.time_key = time_key
    ret.dag_spec = dag_spec
    ret.batch_size = batch_size
    // Built after all fields are set, so the reader uses the final keys; the data file is parsed
    // at this point.
    ret.json_iter = new JsonObjectsReader(ret.data_file, ret.session_key, ret.time_key).iterator
    ret
  }
}
