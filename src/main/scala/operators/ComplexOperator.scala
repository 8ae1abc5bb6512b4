/*
 * Builds ready-made operators by plugging fixed functions into three generic bases: Map transforms
 * one input, TupleOptionMap combines several inputs with a MultiMappers function, and
 * StatefulFlatMap carries state between inputs. Each stateful class supplies an initial state plus
 * evolve and output functions from EvolveFunctions and OutputFunctions, and windowed classes pass
 * their limit into one of those.
 */
package operators

/**
 * Matching uses Scala ==, so a Double NaN never matches, not even a NaN value.
 */
class Equal[V](upstream_operator : TypedOperator[V], value : V) extends Map[V, Boolean](upstream_operator, x => x == value)
class Not(input : TypedOperator[Boolean]) extends Map[Boolean, Boolean](input, x => !x)
class ToTrue[V](input : TypedOperator[V]) extends Map[V, Boolean](input, _ => true)
/**
 * True becomes 1.0 and false 0.0, letting Boolean streams feed Double operators such as Add.
 */
class ToInt(input : TypedOperator[Boolean]) extends Map[Boolean, Double](input, x => if (x) 1.0 else 0.0)
class AddConst(input : TypedOperator[Double], param : Double) extends Map[Double, Double](input, x => x + param)
class MultiplyConst(input : TypedOperator[Double], param : Double) extends Map[Double, Double](input, x => x * param)

class Merge[V](input : Iterable[TypedOperator[V]]) extends TupleOptionMap[V, V](input, MultiMappers.find_first_nonempty)
class And(input : Iterable[TypedOperator[Boolean]]) extends TupleOptionMap[Boolean, Boolean](input, MultiMappers.logical_and)
class Or(input : Iterable[TypedOperator[Boolean]]) extends TupleOptionMap[Boolean, Boolean](input, MultiMappers.logical_or)
class Add(input : Iterable[TypedOperator[Double]]) extends TupleOptionMap[Double, Double](input, MultiMappers.numeric_add)
class Multiply(input : Iterable[TypedOperator[Double]]) extends TupleOptionMap[Double, Double](input, MultiMappers.numeric_multiply)

class LatestEventToState[V](input : TypedOperator[V]) extends StatefulFlatMap[V, V, Option[V]](
    input = input,
    init_state = Option.empty[V],
    func_evolve = EvolveFunctions.latestEventToState,
    func_output = OutputFunctions.latestEventToState
)
/**
 * The seed pairs NaN with a null cast to V; NaN is unequal to every Double, itself included.
 */
class StateChangeToEvent[V](input : TypedOperator[V]) extends StatefulFlatMap[V, V, (Double, V)](
    input = input,
    init_state = (Double.NaN, null.asInstanceOf[V]),
    func_evolve = EvolveFunctions.stateChangeToEvent[V],
    func_output = OutputFunctions.stateChangeToEvent
)
class HadTrueEvent(input : TypedOperator[Boolean]) extends StatefulFlatMap[Boolean, Boolean, Boolean](
    input = input,
    init_state = false,
    func_evolve = EvolveFunctions.hadTrueEvent,
    func_output = OutputFunctions.hadTrueEvent
)
/**
 * Same initial state, evolve and output functions as HadTrueEvent, so both classes behave alike.
 */
class HasBeenTrue(input : TypedOperator[Boolean]) extends StatefulFlatMap[Boolean, Boolean, Boolean](
    input = input,
    init_state = false,
  func_evolve = EvolveFunctions.hadTrueEvent,
  func_output = OutputFunctions.hadTrueEvent
)

class HadTrueEventWithin(input : TypedOperator[Boolean], limit : Double) extends StatefulFlatMap[Boolean, Boolean, Element[Boolean]](
  input = input,
  init_state = null,
  func_evolve = EvolveFunctions.hadTrueValueWithin,
  func_output = OutputFunctions.hadTrueValueWithin(limit)
)
/**
 * Identical to HadTrueEventWithin: state starts null and limit reaches only the output function.
 */
class HasBeenTrueWithin(input : TypedOperator[Boolean], limit : Double) extends StatefulFlatMap[Boolean, Boolean, Element[Boolean]](
  input = input,
  init_state = null,
  func_evolve = EvolveFunctions.hadTrueValueWithin,
  func_output = OutputFunctions.hadTrueValueWithin(limit)
)

/**
 * The deque expression runs once per instance, so operators never share one; window goes to
 * evolve, not output.
 */
class AverageWithin(input : TypedOperator[Double], window : Double) extends StatefulFlatMap[Double, Double, collection.mutable.ArrayDeque[Element[Double]]](
  input = input,
  init_state = new collection.mutable.ArrayDeque[Element[Double]](),
  func_evolve = EvolveFunctions.averageWithin(window),
  func_output = OutputFunctions.averageWithin
)

/**
 * State starts as three zeros, and output is Linear rather than Boolean.
 */
class DurationTrue(input: TypedOperator[Boolean]) extends StatefulFlatMap[Boolean, Linear, (Double, Double, Double)](
  input = input,
  init_state = (0.0, 0.0, 0.0),
  func_evolve = EvolveFunctions.durationTrue,
  func_output = OutputFunctions.durationTrue
)
