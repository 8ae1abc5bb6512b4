/*
 * Reads a flat JSON configuration, taken from the single command-line argument or a fixed default
 * path when there is none, into a string map. It checks the required keys and fills in defaults
 * for the session key, output directory and batch size. It passes the session key, time key and
 * data file to OperatorFactory before the DAG specification is parsed and built with DAGCreator.
 * It then runs the DAG with forward and writes each operator's buffered elements to a
 * "<tag>.timeline" file in the output directory.
 */
import java.io.{BufferedWriter, File, FileWriter}

import com.fasterxml.jackson.module.scala.DefaultScalaModule
import simpleParser.DAGCreator
import operators._
import scala.collection.immutable.Map
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.ScalaObjectMapper
import simpleParser.{Consts, OperatorFactory}

import scala.io.Source

object TimelineApp extends App {
  /**
   * Dispatches on the declared type string: the four scalar types are cast to TypedOperator and
   * written, "json" writes nothing, and any other string throws.
   */
  def printResultFromOp(op:AbstractOperator, result_type:String, filename:String, skip_print:Boolean=false): Unit ={
    result_type match {
      case "linear" | "number" | "string" | "boolean" =>
        printTypedOp( op.asInstanceOf[TypedOperator[_]], filename, result_type, skip_print )
      case "json" =>
      case _ =>
        throw new RuntimeException("Unknown result type: " + result_type)
    }
  }

  /**
   * Writes one line of the form start,end,value; for example, start 0, end 10 and a Linear with
   * start 0, offset 2 and slope 0.5 gives "0,10,start:0;offset:2;slope:0.5".
   */
  private def printElement(ele:Element[_], fout:BufferedWriter, result_type:String): Unit ={
    fout.write(s"${ele.start},${ele.end},")
    result_type match {
      case "linear" =>
        val offset = ele.value.asInstanceOf[Linear].offset
        val slope = ele.value.asInstanceOf[Linear].slope
        val start = ele.value.asInstanceOf[Linear].start

        fout.write(s"start:$start;offset:$offset;slope:$slope")
        fout.newLine()
      case "number" =>
        fout.write(ele.value.toString)
        fout.newLine()
      case "string" =>
        fout.write(ele.value.asInstanceOf[String])
        fout.newLine()
      case "boolean" =>
        fout.write(ele.value.toString)
        fout.newLine()
    }
  }

  /**
   * Overwrites the file and writes a header line first. With skip_print set, the iterator is still
   * drained, so the file holds only the header.
   */
  private def printTypedOp(op:TypedOperator[_], filename:String, result_type:String, skip_print:Boolean): Unit ={
    val fout = new BufferedWriter(new FileWriter(new File(filename)))
    fout.write(s"# value type = $result_type"); fout.newLine()

    val iter = op.buffer.iterator
    while( iter.hasNext ){
      if( ! skip_print ) {
        val next = iter.next()
        printElement(next, fout, result_type)
      } else iter.next()
    }
    fout.close()
  }

  /**
   * More than one argument matches no case and throws a MatchError.
   */
  val config_file = args.length match {
    case 0 =>
      Source.fromFile("/Users/jdoe/projects/topics_in_network/prototype/config_simple.json")
    case 1 =>
      Source.fromFile(args(0))
  }

  /**
   * Values are read as strings, so batch_size is converted with toInt below.
   */
  val config_obj: Map[String,String] = {
    val lines = try config_file.mkString finally config_file.close()

    val mapper = new ObjectMapper() with ScalaObjectMapper
    mapper.registerModule(DefaultScalaModule)

    mapper.readValue[Map[String,String]](lines)
  }

  // A missing required key stops startup with an AssertionError carrying the given message.
  assert( config_obj.contains("DAG_file"), "DAG_file not found in the configuration" )
  assert( config_obj.contains("data_file"), "data_file not found in the configuration" )
  assert( config_obj.contains("time_key"), "time_key not found in the configuration" )

  val dag_file = Source.fromFile(config_obj("DAG_file"))
  val data_filename = config_obj("data_file")
  val time_key = config_obj("time_key")
  val session_key =
    if( config_obj.contains("session_key") )
      config_obj("session_key")
  else {
      println("Warning: session_key not specified in the configuration, use sessionId as the default")
      "sessionId"
    }

  val output_prefix =
    if( config_obj.contains("output_dir") )
      config_obj("output_dir")
    else{
      println("Warning: output_dir not specified in the configuration, use current dir as the default")
      "."
    }

  // A non-numeric batch_size throws NumberFormatException; without the key, the current
  // Consts.batchsize is kept.
  if ( config_obj.contains("batch_size") ) {
    Consts.batchsize = config_obj("batch_size").toInt
  } else{
    println(s"Warning: batch_size not specified in the configuration, use default value: ${Consts.batchsize}")
  }

  // Try to create the directory if it does not exist
  val dir_file = new File(output_prefix)
  if( ! dir_file.isDirectory ){
    val succ = dir_file.mkdirs()
    // On failure only a message is printed and execution continues, so the later FileWriter calls
    // depend on the path being writable.
    if( ! succ ){
      println(s"Error, cannot create or write to output directory: $output_prefix")
    } else {
      println(s"Created new output directory: $output_prefix")
    }
  }

  // These are set before the DAG specification is parsed and built below.
  OperatorFactory.setSessionKey(session_key)
  OperatorFactory.setTimeKey(time_key)
  OperatorFactory.setDataFile(data_filename)

  val dag_spec:String =  try dag_file.mkString finally dag_file.close()
  val creator = new DAGCreator()
  creator.parseJson( dag_spec )

  val exec = creator.build()
  // Runs the built DAG before the loop below reads each operator's buffer.
  exec.forward();

  val ids = creator.getIDs()
  // Each id writes to output_prefix/tag.timeline; ids that share a tag write the same path, and
  // the later one overwrites the earlier.
  ids.foreach( x=> printResultFromOp(creator.getOperator(x), creator.getType(x), output_prefix + "/" + creator.getTag(x) + ".timeline"))

}
