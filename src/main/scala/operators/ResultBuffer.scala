/*
 * Keeps a queue of elements addressed by virtual indices that only grow, so positions held by
 * iterators still mean the same element after the head is trimmed. Insert and extend advance the
 * virtual end by the number of elements added. Commit drops finished head elements and advances
 * the virtual start by the number removed. Iterators hold a virtual index and read through get,
 * which subtracts the current virtual start.
 */
package operators

import scala.collection.mutable

class ResultBuffer[V] {
  private var buffer_ : mutable.ArrayDeque[Element[V]] = new mutable.ArrayDeque()
  private var virtual_end_ : Int = 0
  private var virtual_start_ : Int = 0
  private var commited_ : Double = Double.MinValue

  /**
   * Only indices from virtual_start_ up to, but not including, virtual_end_ map to stored
   * elements; for example, with start 3, virtual index 5 reads deque slot 2.
   */
  private def get(virtual_idx: Int): Element[V] = buffer_.apply(virtual_idx - virtual_start_)

  // Drops leading elements that end at or before t and moves the virtual start past them.
  def commit(t: Double): Unit = {
    val before_size = buffer_.size
    buffer_.removeHeadWhile((x: Element[V]) => x.start < t && x.end <= t)
    val after_size = buffer_.size
    virtual_start_ = virtual_start_ + (before_size - after_size)
  }

  def iterator(): ResultIterator[V] = {
    return new ResultIterator[V](this, virtual_start_)
  }

  def insert(v: Element[V]): Unit = {
    buffer_.append(v)
    virtual_end_ = virtual_end_ + 1
  }

  def extend(v: Iterable[Element[V]]): Unit = {
    val before_size = buffer_.size
    buffer_.addAll(v)
    val after_size = buffer_.size
    virtual_end_ = virtual_end_ + (after_size - before_size)
  }

  def last(): Element[V] = {
    return buffer_.last
  }

  /** 
    virtual idx
    xxxxxxxxxxxx---------------xxxxxxxxxxxxx
                 ^              ^
              start           virtual_end
      ^
    virtual_start
   */
  class ResultIterator[V](parent: ResultBuffer[V], virtual_st: Int = 0) {
    private var virtual_idx: Int = virtual_st

    /**
     * False once commit has moved the start past this iterator, because the element it points to
     * was dropped; catchUp then resets it to the oldest kept element.
     */
    def isValid(): Boolean = {
      return virtual_idx >= parent.virtual_start_
    }

    def catchUp(): Unit = {
      virtual_idx = parent.virtual_start_
    }

    def hasNext(): Boolean = {
      return virtual_idx < parent.virtual_end_
    }

    def next(): Element[V] = {
      val ret = parent.get(virtual_idx)
      virtual_idx = virtual_idx + 1
      return ret
    }

    def peekable(): Boolean = {
      return virtual_idx >= parent.virtual_start_ && virtual_idx < parent.virtual_end_
    }

    def peek(): Element[V] = {
      return parent.get(virtual_idx)
    }

    def lastable(): Boolean = { virtual_idx > parent.virtual_start_ && virtual_idx <= parent.virtual_end_ }

    def last(): Element[V] = {
      return parent.get(virtual_idx - 1)
    }
  }
}
