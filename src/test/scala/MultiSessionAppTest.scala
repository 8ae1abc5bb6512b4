/*
 * Exercises the multi-session pipeline end to end, reading back the CSV it writes: a header, then
 * one row per session, timestamp and metric. A helper writes a config into a fresh temp directory
 * and runs MultiSessionWrapper there. It returns the data rows sorted, so the order in which
 * sessions are written never matters. Whole and batched runs must give the same rows, and so must
 * data with whole-number times, while a config without DAG_file must fail as the wrapper is built.
 */
import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import simpleParser.MultiSessionWrapper

import scala.jdk.CollectionConverters._

class MultiSessionAppTest {
  private def rows(csv: Path) = Files.readAllLines(csv).asScala.toList

  @Test def writesEachSinkDigestOfBothSessions(): Unit = {
    MultiSessionApp.main(Array())
    val lines = rows(Path.of("output/test_output.csv"))
    assertEquals("sessionId,timestamp,metric,value", lines.head)
    // Each session has a dur row and, at some timestamps, a latest row; session 1 has four rows
    // and session 2 has five, nine in all.
    assertEquals(List("1,2.0,dur,0.0", "1,2.0,latest,buffer", "1,6.0,dur,4.0", "1,6.0,latest,play",
      "2,1.0,dur,0.0", "2,4.0,dur,3.0", "2,4.0,latest,play", "2,7.0,dur,3.0", "2,7.0,latest,buffer"),
      lines.tail.sorted)
  }

  /**
   * The batch argument is spliced into the JSON as raw text, so callers pass either "" or a
   * fragment that starts with its own comma. The header row is dropped before sorting.
   */
  private def run(batch: String, data: String = "test/resources/heartbeats.json"): List[String] = {
    val dir = Files.createTempDirectory("multisession")
    val config = dir.resolve("config.json")
    Files.writeString(config, s"""{"DAG_file": "test/resources/session_dag.json",
      "data_file": "$data", "time_key": "timestamp",
      "output_dir": "$dir"$batch}""")
    MultiSessionWrapper(config.toString).runAll("out.csv")
    rows(dir.resolve("out.csv")).tail.sorted
  }

  @Test def batchesWriteEachRowOnceAndTheSameRows(): Unit = {
    val whole = run("")
    assertEquals(9, whole.size)
    // batch_size is given as the string "2"; equal sorted lists mean no row is lost or written
    // twice at a batch boundary.
    assertEquals(whole, run(""", "batch_size": "2""""))
  }

  @Test def readsWholeNumberTimes(): Unit = {
    val data = Files.createTempFile("heartbeats", ".json")
    // Each number written as x.0 followed by a comma becomes a whole number, so the reader must
    // give the same rows for integer and fractional times.
    Files.writeString(data, Files.readString(Path.of("test/resources/heartbeats.json")).replace(".0,", ","))
    assertEquals(run(""), run("", data.toString))
  }

  @Test def refusesAConfigurationWithoutDagFile(): Unit = {
    val config = Files.createTempFile("config", ".json")
    Files.writeString(config, """{"data_file": "test/resources/heartbeats.json", "time_key": "timestamp"}""")
    // The check fails in the wrapper's constructor, before runAll is ever reached.
    val e = assertThrows(classOf[AssertionError], () => MultiSessionWrapper(config.toString))
    assertTrue(e.getMessage.contains("DAG_file not found in the configuration"))
  }
}
