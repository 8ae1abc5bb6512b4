package operators
import scala.reflect.runtime.universe._
import scala.collection.mutable.ArrayBuffer

object digester {
  
  // Linear values are sampled at the element's end time
  def ElementToDigest[V:TypeTag](ele:Element[V]) = {
    // =:= tests the static type V, so a Linear held in an Element[Any] is not sampled.
    if(typeOf[V] =:= typeOf[Linear]) {
      Digest[Double](ele.end, ele.value.asInstanceOf[Linear].valueAt(ele.end))
    } else {
      Digest[V](ele.end, ele.value)
    }
  }
  
  def TimelineToList[V:TypeTag](op:TypedOperator[V]): Iterable[Digest[Any]] = TimelineToList[V](op.buffer().iterator())

  // Digests the elements from the iterator's position on, leaving it at the buffer's end
  def TimelineToList[V:TypeTag](iter:ResultBuffer[V]#ResultIterator[V]): Iterable[Digest[Any]] = {
    // Digests keep the buffer's iteration order.
    val ret = new ArrayBuffer[Digest[Any]]
    while (iter.hasNext()) {
      val ele = iter.next()
      ret.append(ElementToDigest(ele))
    }
    ret
  }
  
}
