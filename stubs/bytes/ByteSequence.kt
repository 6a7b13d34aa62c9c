// Stand-in for a crypto library's immutable bytes: the library is served, but under other names
// and with private constructors.
package bytes

class ByteSequence private constructor(
    val data: ByteArray,
) {
    companion object {
        fun copyOf(data: ByteArray) = ByteSequence(data.copyOf())
    }
}
