/*
 * Maps an operator name from the JSON description to a concrete operator, checking declared type
 * strings with assertions and casting inputs and parameters to the matching type arguments.
 * createOperator is called once per node, with the upstream operators and their type strings in
 * upstream order, and most cases use only the first input and first parameter. Operators whose
 * value type can vary choose their generic type argument from the "number", "string" or "boolean"
 * string. The time key and data file are object-level state that JSONReader reads when it is
 * created, so the setters must run before the graph is parsed.
 */
package simpleParser

import operators._

object OperatorFactory {

	type StrStrMap = Map[String, String]
	type StrObjMap = Map[String, String]

	/**
	 * These settings belong to the object, so one setting applies to every parse in the process,
	 * and a change made later does not reach readers that were already created.
	 */
	private var json_session_key = "sessionId"
	private var json_time_key = "timestamp"
	/**
	 * An empty path counts as unset, and the JSONReader case asserts that it is non-empty.
	 */
	private var data_file = ""

	def setSessionKey(k: String) {
		json_session_key = k
	}

	def setTimeKey(k: String) {
		json_time_key = k
	}

	def setDataFile(f: String) {
		data_file = f
	}

	/**
	 * input_types must list the types of inputs in the same order, because cases check
	 * input_types.head and cast inputs.head. An empty list makes head throw
	 * NoSuchElementException. Each cast on parameter.head throws ClassCastException if the parsed
	 * JSON value has a different runtime type.
	 */
	def createOperator(name: String, result_type: String,
		inputs: Iterable[AbstractOperator], input_types: Iterable[String], 
		parameter: Iterable[Object]) : AbstractOperator = {

		name match {
			case "AddConst" => {
				assert(result_type == "number", "AddConst() should produce numeric result")
				assert(input_types.head == "number", "AddConst() should take numeric input")
				new AddConst(inputs.head.asInstanceOf[TypedOperator[Double]], parameter.head.asInstanceOf[Double])
			}
			case "MultiplyConst" => {
				assert(result_type == "number", "MultiplyConst() should produce numeric result")
				assert(input_types.head == "number", "MultiplyConst() should take numeric input")
				new MultiplyConst(inputs.head.asInstanceOf[TypedOperator[Double]], parameter.head.asInstanceOf[Double])
			}
			// Add and Multiply take any number of inputs and check only the result type; the
			// element casts are erased, so a mismatched input is not caught here.
			case "Add" => {
				assert(result_type == "number", "Add() should produce numeric result")
				new Add(inputs.map(_.asInstanceOf[TypedOperator[Double]]))
			}
			case "Multiply" => {
				assert(result_type == "number", "Multiply() should produce numeric result")
				new Multiply(inputs.map(_.asInstanceOf[TypedOperator[Double]]))
			}
			case "Or" => {
				assert(result_type == "boolean", "Or() should produce boolean result")
				new Or(inputs.map(_.asInstanceOf[TypedOperator[Boolean]]))
			}
			case "And" => {
				assert(result_type == "boolean", "And() should produce boolean result")
				new And(inputs.map(_.asInstanceOf[TypedOperator[Boolean]]))
			}
			case "Merge" => {
				// Only the first input's type is compared with the result type. A result type
				// outside the three listed makes the inner match throw MatchError.
				assert(result_type == input_types.head, "Merge should produce the same result type as input")
				result_type match {
					case "number" => new Merge(inputs.map(_.asInstanceOf[TypedOperator[Double]]))
					case "string" => new Merge(inputs.map(_.asInstanceOf[TypedOperator[String]]))
					case "boolean" => new Merge(inputs.map(_.asInstanceOf[TypedOperator[Boolean]]))
				}
			}

			case "CSVReader" => {
				assert(result_type == "string", "ReadCSV should produce string result")
				// With only the path as a parameter, no rows are skipped; any longer list skips
				// one row, so [path, true] gives skiprows 1. The extra value itself is never read.
				val skiprows = if (parameter.size == 1) 0 else 1
				new CSVReader(parameter.head.asInstanceOf[String], Consts.batchsize, skiprows)
			}
			case "JSONReader" => {
				// The reader ignores inputs and parameters and takes its file and time key from
				// this object's settings.
				assert(result_type == "json", "JSONReader should produce json result, but got " + result_type)
				assert(data_file.length > 0, "Need to call setDataFile before build the DAG")
				new JSONReader(data_file, Consts.batchsize, json_time_key)
			}
			case "JSONGet" => {
				assert(input_types.head == "json", 
					"JSONGet should work on json-element input, but got " + input_types.head)
				val field = parameter.head.asInstanceOf[String]
				val input = inputs.head
				// The field name comes from the first parameter, and result_type only picks the
				// type of the extracted value, so "json" or "linear" would throw MatchError.
				result_type match {
					case "number" => new JSONGet[Double](input.asInstanceOf[TypedOperator[GlobalDefs.JSONInput]], field)
					case "string" => new JSONGet[String](input.asInstanceOf[TypedOperator[GlobalDefs.JSONInput]], field)
					case "boolean" => new JSONGet[Boolean](input.asInstanceOf[TypedOperator[GlobalDefs.JSONInput]], field)
				}
			}

			case "DurationTrue" => {
				assert(result_type == "linear", "DurationTrue should produce linear result")
				assert(input_types.head == "boolean", "DurationTrue should take boolean as input")
				new DurationTrue(inputs.head.asInstanceOf[TypedOperator[Boolean]])
			}
			case "Equal" => {
				assert(result_type == "boolean", "Equal should produce boolean result")
				val input = inputs.head
				// Dispatch here is on the input type, and the constant must have that same runtime
				// type, for example a number input compared with parameter 3.0.
				input_types.head match {
					case "boolean" =>  new Equal(input.asInstanceOf[TypedOperator[Boolean]], parameter.head.asInstanceOf[Boolean])
					case "string" => new Equal(input.asInstanceOf[TypedOperator[String]], parameter.head.asInstanceOf[String])
					case "number" => new Equal(input.asInstanceOf[TypedOperator[Double]], parameter.head.asInstanceOf[Double])
				}
			}
			case "HBProducer" => {
				assert(result_type == "json", s"HBProducer should produce json result, but got ${result_type}")
				// Takes no inputs and no parameters.
				new HBProducer()
			}
			case "AverageWithin" => {
				assert(result_type == "number", "AverageWithin should produce numeric result")
				assert(input_types.head == "number", "AverageWithin should take numbers as input")
				val input = inputs.head.asInstanceOf[TypedOperator[Double]]
				// The window length is the first parameter, read as a Double.
				val window = parameter.head.asInstanceOf[Double]
				new AverageWithin(input, window)
			}
			case "LatestEventToState" => {
				assert(result_type == input_types.head, "LatestEventToState should produce the same result type as input")
				result_type match {
					case "number" => new LatestEventToState(inputs.head.asInstanceOf[TypedOperator[Double]])
					case "string" => new LatestEventToState(inputs.head.asInstanceOf[TypedOperator[String]])
					case "boolean" => new LatestEventToState(inputs.head.asInstanceOf[TypedOperator[Boolean]])
				}
			}
			case "ToTrue" => {
				assert(result_type == "boolean", "ToTrue should produce boolean result")
				val input = inputs.head
				// The result is always boolean, so the type argument is chosen from the input type
				// rather than result_type.
				input_types.head match {
					case "number" => new ToTrue(input.asInstanceOf[TypedOperator[Double]])
					case "string" => new ToTrue(input.asInstanceOf[TypedOperator[String]])
					case "boolean" => new ToTrue(input.asInstanceOf[TypedOperator[Boolean]])
				}
			}
			case "StateChangeToEvent" => {
				assert(result_type == input_types.head, "StateChangeToEvent should produce the same result type as input")
				result_type match {
					case "number" => new StateChangeToEvent(inputs.head.asInstanceOf[TypedOperator[Double]])
					case "string" => new StateChangeToEvent(inputs.head.asInstanceOf[TypedOperator[String]])
					case "boolean" => new StateChangeToEvent(inputs.head.asInstanceOf[TypedOperator[Boolean]])
				}
			}
			// The "Within" variants read a Double from the first parameter, while HadTrueEvent and
			// HasBeenTrue take no parameter.
			case "HadTrueEventWithin" => {
				assert(result_type == "boolean", "HadTrueEventWithin should produce boolean result")
				assert(input_types.head == "boolean", "HadTrueEventWithin should take boolean input")
				new HadTrueEventWithin(inputs.head.asInstanceOf[TypedOperator[Boolean]], 
					parameter.head.asInstanceOf[Double])
			}
			case "HadTrueEvent" => {
				assert(result_type == "boolean", "HadTrueEvent should produce boolean result")
				assert(input_types.head == "boolean", "HadTrueEvent should take boolean input")
				new HadTrueEvent(inputs.head.asInstanceOf[TypedOperator[Boolean]])
			}
			case "HasBeenTrueWithin" => {
				assert(result_type == "boolean", "HasBeenTrueWithin should produce boolean result")
				assert(input_types.head == "boolean", "HasBeenTrueWithin should take boolean input")
				new HasBeenTrueWithin(inputs.head.asInstanceOf[TypedOperator[Boolean]], 
					parameter.head.asInstanceOf[Double])
			}
			case "HasBeenTrue" => {
				assert(result_type == "boolean", "HasBeenTrue should produce boolean result")
				assert(input_types.head == "boolean", "HasBeenTrue should take boolean input")
				new HasBeenTrue(inputs.head.asInstanceOf[TypedOperator[Boolean]])
			}
			case "Not" => {
				assert(result_type == "boolean", "Not should produce boolean result")
				// Unlike the other boolean operators, Not does not assert its input type.
				val input = inputs.head
				new Not(input.asInstanceOf[TypedOperator[Boolean]])
			}
			case "Lookahead" => {
				assert(result_type == input_types.head, "Lookahead produce the same result type as input")
				// The shift is read before the type match, so an empty parameter list throws even
				// when the type is valid.
				val shift = parameter.head.asInstanceOf[Double]
				result_type match {
					case "number" => new Lookahead(inputs.head.asInstanceOf[TypedOperator[Double]], shift)
					case "string" => new Lookahead(inputs.head.asInstanceOf[TypedOperator[String]], shift)
					case "boolean" => new Lookahead(inputs.head.asInstanceOf[TypedOperator[Boolean]], shift)
				}
			}
			case "ToInt" => {
				// Converts a boolean input into a "number" result, typed as Double by the DAG
				// parser's getters.
				assert(result_type == "number", "ToInt must return integer type")
				assert(input_types.head == "boolean", "input type of ToInt should be boolean")
				new ToInt(inputs.head.asInstanceOf[TypedOperator[Boolean]])
			}

			// The exception is not caught in parseNewOperator, so one unknown name stops the whole
			// parseJson call.
			case _ => {
				throw new RuntimeException("Unknown operator name: " + name) 
			}
		}
	}
}
