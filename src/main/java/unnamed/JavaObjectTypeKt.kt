package unnamed

/**
 * Non-primitive classes are returned unchanged. Primitive classes, including void, are mapped to
 * their wrapper class, e.g. int to Integer.
 */
fun <T : Any> KClassRef<T>.javaObjectType(): Class<T> {
    var tclass = (this as ClassProvider).targetClass
    if (!tclass.isPrimitive) return tclass as Class<T>
    when (tclass.name) {
        "boolean" -> tclass = java.lang.Boolean::class.java as Class<T>
        "char" -> tclass = Character::class.java as Class<T>
        "byte" -> tclass = java.lang.Byte::class.java as Class<T>
        "short" -> tclass = java.lang.Short::class.java as Class<T>
        "int" -> tclass = Integer::class.java as Class<T>
        "float" -> tclass = java.lang.Float::class.java as Class<T>
        "long" -> tclass = java.lang.Long::class.java as Class<T>
        "double" -> tclass = java.lang.Double::class.java as Class<T>
        "void" -> tclass = Void::class.java
    }
    return tclass as Class<T>
}
