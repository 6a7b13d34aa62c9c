// Stand-in for a crypto library's secret key material: the library is served, but under other
// names and with private constructors.
package keys

import bytes.ByteSequence

class SecretKeyBytes(
    val bytes: ByteSequence,
)
