package unnamed

import java.io.Serializable

/**
 * The class is serializable only when all three components are.
 */
public data class Triple<out A, out B, out C>(
    public val first: A,
    public val second: B,
    public val third: C
) : Serializable {

    /**
     * For example, prints "(1, a, true)".
     */
    public override fun toString(): String = "($first, $second, $third)"
}
