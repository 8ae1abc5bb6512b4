/*
 * Tracks how the values at a sliding window's two edges match Y, which is either "any" or compared
 * against value.toString. Callers report each edge's new value with the see methods and each edge
 * movement with shrink or expand, and read the count, duration and slope between calls.
 */
package operators

class Matcher[V](
  Y: String
) {

  private var match_duration: Double = 0  // "match" = "match" Y

  private var match_count: Int = 0
  private var latest_match_value: V = _
  private var left_match: Boolean = false
  private var right_match: Boolean = false

  private def can_match(value: V): Boolean = {
    value match {
      // A null value never matches, even when Y is "any".
      case _ if value == null => false
      case _ => Y == "any" || Y == value.toString
    }
  }

  /**
   * A matching value leaving on the left undoes the count that on_right_see added when it entered.
   */
  def on_left_see(value: V): Unit = {
    left_match = can_match(value)
    if (left_match) match_count -= 1
  }

  def on_right_see(value: V): Unit = {
    right_match = can_match(value)
    if (right_match) {
      match_count += 1
      latest_match_value = value
    }
  }

  /**
   * Callers shrink or expand before reporting the new edge value, so the span just crossed counts
   * for the value that was already at that edge.
   */
  def on_left_shrink(d: Double): Unit = {
    if (left_match) match_duration -= d
  }
  def on_right_expand(d: Double): Unit = {
    if (right_match) match_duration += d
  }

  def ifMatch: Boolean = {
    match_count > 0
  }

  def matchDuration: Double = {
    match_duration
  }

  def matchCount: Int = {
    match_count
  }

  def latestMatchValue: V = {
    latest_match_value
  }

  def durationOffset: Double = {
    matchDuration
  }

  def durationSlope: Int = {
    (if (left_match) -1 else 0) + (if (right_match) 1 else 0)
  }

  def debug_summary() = {
    println("===== MATCH SUMMARY ===== ")
    println("match_count = " + match_count.toString)
    println("match_duration = " + match_duration.toString)
    println("latest_match_value = " + latest_match_value)
    println("left match status = " + left_match.toString)
    println("right match status = " + right_match.toString)
  }

}
