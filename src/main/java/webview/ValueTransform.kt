/*
 * A single-method interface that maps one nullable value to another.
 */
package webview

fun interface ValueTransform { fun apply(value: Any?): Any? }
