package deps

import java.util.function.Supplier

// What a request's headers need from the app: its heartbeat source and app-check token provider.
class RequestDependencies(val heartbeatProvider: Supplier<Any?>, val tokenProvider: Supplier<Any?>)
