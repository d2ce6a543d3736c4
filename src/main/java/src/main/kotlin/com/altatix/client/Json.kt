package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/** The shared JSON mapper. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
