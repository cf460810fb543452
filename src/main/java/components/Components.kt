package components

import app.dispatch.MessagingRpc

// Builds a component from the container it is registered in.
fun interface InstanceCreator {
    fun create(container: MessagingRpc): Any?
}

// A qualified component key (the executors a component asks for).
class TypeKey
