package operators

object Helpers {
  // returns the window kind and, for fixed windows, its length
  def parse_X(X: String): (String, Double) = {
    if (X.startsWith("0") && X.endsWith("now"))
      return ("whole", 0)
    if (X.startsWith("now -") && X.endsWith("now")) {
      val vec = X.split(" ")
        .filter(_.length > 0)
      // For "now - 3.0 to now" the tokens kept are now, -, 3.0, to, now, so index 2 holds the window
      // length.
      val num: Double = vec(2).toDouble
      return ("fixed", num)
    }
    ("unknown", 0)
  }
}
