/*
 * An IOException that also carries a numeric code, so I/O error handlers can catch it.
 */
package app.calnotra.data

import java.io.IOException

class ApiException(
  val code: Int,
  message: String,
) : IOException(message)
