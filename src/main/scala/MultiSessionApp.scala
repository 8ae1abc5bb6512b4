import simpleParser.MultiSessionWrapper

object MultiSessionApp extends App {
  /**
   * Accepts zero or one argument; more arguments throw a MatchError.
   */
  val config_file = args.length match {
    case 0 =>  "test/resources/config.json"
    case 1 => args(0)
  }
  // create multisession wrapper using given config file
  val wrapper = MultiSessionWrapper(config_file)
  // run all sessions, writing the output to the given csv file
  wrapper.runAll("test_output.csv")
}
