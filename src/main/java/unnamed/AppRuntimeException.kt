/*
 * Runtime exception that can be built with or without a message.
 */
package unnamed

class AppRuntimeException : RuntimeException {

    constructor() : super()

    constructor(msg: String) : super(msg)
}
