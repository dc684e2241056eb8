/*
 * Supplies the core patch verification key as bytes. The key is kept as one Base64 string and
 * decoded with whichever decoder the caller passes.
 */
package app.update

import java.util.Base64

/** Holds the X.509 RSA-4096 public key that core patch signatures are verified with. */
object PublicKeyHolder {

    private const val PUBLIC_KEY =
        "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA2hyzBSDNnWETPOhNBIh5/t2WVpUIlrnUewPMVQVdrWjMXAAl" +
        "5dvqxBZcD0YWWADUnSFoSFzw45k/9FtTQ3pjSXS4/jppwRSjnRuvizR3Et51jsH9jcP6uVV2wqeB+7720JPOAj7L9y/S" +
        "uQ08czJ3QSubTq8eMJapE1J41N5jopQTXXNyqNkyCAC9RYzflo6XMne3x5hoy3ob56fQonfq1um7tLs4tx0rgf6lWIYv" +
        "iK5aJaUzJiix1HhxWWbTYhMmaJzB8QIWLizxPxAnKjKKvIRoHN0fygD3WulCkndfNskjNLXbFo3DZXAUnPJvQko9Axlq" +
        "UfUsWvh5/21oHTSIW3wotFf23VTg6cieP6Z8VXMWnkCpOTtPRO05RymXXd+iCYaE31Wvan6Wy3IT0IAh2p8J1x4oFHSS" +
        "qJGGOskSKCo5Qpf5MeTc5/2pSbjLCk/HxZyYaoHZ+cTGz9k3EkG0yonQbxy3wfTiS7O77R1BOjZBbsM/DyHzpx2gmM0b" +
        "LyZmlzwpS6793IyRa+sjeEndzO7/srKiCKhHiBMEiUxnxQ832fIL3hnpZxWg+VBczXqosNAr/bUHucEfyEwFYlBfJgZj" +
        "/k384dpXTxG8Ty5TXEXXbg04jwmQdZJ2NKBc//i6lJWZdTd2GKb1rONg0Z3slBuqPIokv5p+VYtNXTqm+JUCAwEAAQ=="

    /**
     * The constant contains '+' and '/', so a URL-safe decoder throws IllegalArgumentException
     * instead of returning bytes. Each call decodes again and returns a new array.
     */
    fun decodeKey(decoder: Base64.Decoder): ByteArray = decoder.decode(PUBLIC_KEY)
}
