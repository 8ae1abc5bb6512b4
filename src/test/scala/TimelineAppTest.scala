/*
 * Runs TimelineApp on config files and checks the timeline files it writes. Each file holds a
 * header naming the value type, then one line per span with start, end and the encoded value.
 * Every run goes through runMain, which restores the global batch size afterwards. The second test
 * shows that without output_dir the file lands in the working directory, named after the sink's
 * tag.
 */
import java.nio.file.{Files, Path}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import simpleParser.Consts

import scala.jdk.CollectionConverters._

class TimelineAppTest {
  // TimelineApp sets the batch size that every reader built later in this JVM takes.
  private def runMain(config: String): Unit = {
    val batchsize = Consts.batchsize
    // Restoring in finally keeps the old batch size even when main throws, so later tests in the
    // same JVM are unaffected.
    try TimelineApp.main(Array(config)) finally Consts.batchsize = batchsize
  }

  @Test def writesTheTaggedSinkTimeline(): Unit = {
    runMain("test/resources/timeline_config.json")
    val lines = Files.readAllLines(Path.of("output/play_duration.timeline")).asScala
    // A linear value is written as start, offset and slope; for example, the span [2,4) starts at
    // 1.0 and rises with slope 1 to 3.0 at 4.
    assertEquals(List("# value type = linear",
      "0.0,1.0,start:0.0;offset:0.0;slope:0.0",
      "1.0,2.0,start:1.0;offset:0.0;slope:1.0",
      "2.0,4.0,start:2.0;offset:1.0;slope:1.0",
      "4.0,6.0,start:4.0;offset:3.0;slope:0.0",
      "6.0,7.0,start:6.0;offset:3.0;slope:0.0",
      "7.0,10.0,start:7.0;offset:3.0;slope:1.0"), lines.toList)
  }

  @Test def writesIntoTheCurrentFolderWithoutOutputDir(): Unit = {
    val dir = Files.createTempDirectory("timeline")
    val dag = dir.resolve("dag.json")
    Files.writeString(dag, """{"sink": ["state"],
      "reader": {"operation": "JSONReader", "result_type": "json", "upstream_ops": [], "parameters": []},
      "state": {"operation": "JSONGet", "result_type": "string", "upstream_ops": ["reader"],
        "parameters": ["playerState"], "tag": "default_dir_test"}}""")
    val config = dir.resolve("config.json")
    Files.writeString(config, s"""{"DAG_file": "$dag", "data_file": "test/resources/heartbeats.json",
      "time_key": "timestamp", "batch_size": "10"}""")
    // The sink is tagged default_dir_test and the config has no output_dir, so the timeline is
    // expected in the current folder under the tag's name.
    val written = Path.of("default_dir_test.timeline")
    try {
      runMain(config.toString)
      assertEquals(7, Files.readAllLines(written).size)
    } finally Files.deleteIfExists(written)
  }
}
