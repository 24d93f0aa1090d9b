/*
 * Builds org.json objects with a small DSL: each json call pushes a fresh object, and the infix to
 * puts a key into the innermost one.
 */
package com.elvavia.documentdownloader

import java.util.ArrayDeque
import java.util.Deque
import org.json.JSONObject

class JsonObjectBuilder {
  private val deque: Deque<JSONObject> = ArrayDeque()
  fun json(build: JsonObjectBuilder.() -> Unit): JSONObject {
    deque.push(JSONObject())
    this.build()
    return deque.pop()
  }
  /**
   * Inside a build block this replaces Kotlin's pair-making to, so "a" to 1 stores a value instead
   * of returning a Pair.
   */
  infix fun <T> String.to(value: T) {
    deque.peek().put(this, value)
  }
}
