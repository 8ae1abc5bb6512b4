/*
 * Turns a JSON description of operators into linked operator objects and gives the sink operators
 * to an executor. parseJson reads a map from operator id to description and parses each sink id.
 * parseNewOperator then recurses depth-first through upstream_ops, so each upstream operator is
 * created and typed before the operator that uses it. The shared maps cache operators, result
 * types and tags by id. build and the sink getters need parseJson to have run, and the per-id
 * getters read whatever the latest parse left in the maps.
 */
package simpleParser

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.fasterxml.jackson.module.scala.ScalaObjectMapper

import scala.collection.mutable.Map

import operators._
import executors._


class DAGCreator {

	type StrObjMap = scala.collection.immutable.Map[String, Object]
	private var operators = Map[String, AbstractOperator]()
	private var operator_types = Map[String, String]()
	private var operator_tags = Map[String, String]() // user-defined name of operators
	private var sink_nodes: Iterable[AbstractOperator] = null
	private var sink_node_ids: Iterable[String] = null

	private def parseNewOperator(total_json: StrObjMap, id: String) : AbstractOperator = {
		assert (total_json.contains(id), "Unknown operator id: " + id)
		// An id that is already built is returned as is, so an upstream node reached by several
		// paths becomes one object feeding all its consumers.
		if (operators.contains(id)) return operators(id)
		val desc = total_json(id).asInstanceOf[scala.collection.immutable.Map[String, Any]]
		val upstream_op_ids = desc("upstream_ops").asInstanceOf[Iterable[Any]].map(_.asInstanceOf[String])
		val upstream_ops = upstream_op_ids.map(parseNewOperator(total_json, _))
		// Types are read only after the recursive calls above, which is what ensures
		// operator_types already holds every upstream id.
		val upstream_types = upstream_op_ids.map(operator_types(_))
		val new_op = OperatorFactory.createOperator(desc("operation").asInstanceOf[String], 
			desc("result_type").asInstanceOf[String],
			upstream_ops, upstream_types, desc("parameters").asInstanceOf[Iterable[Object]])
		operators(id) = new_op
		operator_types(id) = desc("result_type").asInstanceOf[String];
		operator_tags(id) = if (desc.contains("tag")) desc("tag").asInstanceOf[String] else id;
		return operators(id)
	}

	def parseJson(json: String) {
		val mapper = new ObjectMapper() with ScalaObjectMapper
		mapper.registerModule(DefaultScalaModule)
		// Clearing operators and types makes each parse start fresh instead of reusing operators
		// built from an earlier JSON.
		operators.clear()
		operator_types.clear()
		val json_obj = mapper.readValue[StrObjMap](json)
		json_obj("sink").asInstanceOf[Iterable[String]].foreach(parseNewOperator(json_obj, _))
		sink_node_ids = json_obj("sink").asInstanceOf[Iterable[String]]
		sink_nodes = sink_node_ids.map(operators(_))
	}

	def build() : BasicDAGExecutor = {
		if (sink_nodes == null) throw new RuntimeException("Need to call parseJson() before build()")
		return new BasicDAGExecutor(sink_nodes)
	}

	def getIDs() : Iterable[String] = {
		return operators.keys
	}

	def getSinks() : Iterable[AbstractOperator] = {
		sink_nodes
	}

	def getSinkIds() : Iterable[String] = {
		sink_node_ids
	}

	def getOperator(id: String) : AbstractOperator = {
		operators(id)
	}

	def getType(id: String) : String = {
		operator_types(id)
	}

	def getTag(id: String) : String = {
		operator_tags(id)
	}

	def getTypedOperator[V](id: String) = {
		operators(id).asInstanceOf[TypedOperator[V]]
	}

	def getStringOperator(id: String) = {
		// Each typed getter checks the declared result type before the unchecked cast: "string",
		// "boolean", "number" and "linear" map to String, Boolean, Double and Linear.
		assert(operator_types(id) == "string")
		getTypedOperator[String](id)
	}

	def getBooleanOperator(id: String) = {
		assert(operator_types(id) == "boolean")
		getTypedOperator[Boolean](id)
	}

	def getNumberOperator(id: String) = {
		assert(operator_types(id) == "number")
		getTypedOperator[Double](id)
	}

	def getLinearOperator(id: String) = {
		assert(operator_types(id) == "linear")
		getTypedOperator[Linear](id)
	}

}
