package operators

case class Linear(start: Double, offset: Double, slope: Double) {
	def valueAt(t: Double): Double = {
		(t - start) * slope + offset
	}
}

case class Element[+A](start: Double, end: Double, value: A)

object Elements {

	// Linear values are evaluated at the given time; any other value is returned as is
	def getValue[A, Ret](e: Element[A], time: Double): Ret = (e.value match {
		case l: Linear => (time - l.start) * l.slope + l.offset
		case s => s
	}).asInstanceOf[Ret]

	/**
	 * Holds when end <= ed and start < ed.
	 */
	def endedBefore[V](e: Element[V], ed: Double) = e.start < ed && ed >= e.end

	def startedAfter[V](e: Element[V], st: Double) = e.start >= st

	def isIn[V](e: Element[V], st: Double, ed: Double) = endedBefore(e, ed) && startedAfter(e, st)

	// Splits the element into the parts before st, between st and ed, and after ed; a missing part is null
	def chop[V](e: Element[V], st: Double, ed: Double): (Element[V], Element[V], Element[V]) = {
		val a1 = if (e.start < st) {
			Element(e.start, st min e.end, e.value)
		} else null

		val a2 = if (e.start < ed && e.end >= st) {
			Element(e.start max st, e.end min ed, e.value)
		} else null

		// An element ending exactly at ed still gets a zero-length after part: 0..5 chopped at
		// 2..5 gives 0..2, 2..5, 5..5.
		val a3 = if (e.end >= ed) {
			Element(e.start max ed, e.end, e.value)
		} else null

		(a1, a2, a3)
	}
}
