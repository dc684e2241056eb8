package payload

import java.io.Reader
import org.json.JSONObject

/** The log requests sent in one upload. */
class UploadBatch(@JvmField val logRequests: List<Any?>)

/** The server's answer to an upload. */
class UploadReply(@JvmField val nextRequestWaitMillis: Long) {
    companion object {
        /** Reads the reply's JSON; nextRequestWaitMillis may be a number or a string, and is 0 when absent. */
        @JvmStatic
        fun parse(reader: Reader) = UploadReply(JSONObject(reader.readText()).optLong("nextRequestWaitMillis", 0L))
    }
}
