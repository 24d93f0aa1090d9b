/*
 * Creates a new builder per call, so separate calls share no state.
 */
@file:JvmName("JsonObjectBuilderKt")

package com.elvavia.documentdownloader

import org.json.JSONObject

fun json(build: JsonObjectBuilder.() -> Unit): JSONObject {
  return JsonObjectBuilder().json(build)
}
