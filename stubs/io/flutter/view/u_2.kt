// Stand-in for the obfuscated Flutter-bundled parser that reads an xs:dateTime from a stream (kind 7).
package io.flutter.view

import android.net.Uri
import datasource.SourceInputStream
import loader.Parser
import util.TimeUtils

class u_2(@JvmField val kind: Int) : Parser {
    override fun parse(uri: Uri, stream: SourceInputStream): Any? = TimeUtils.parseDateTime(stream.bufferedReader().readText())
}
