package app.update

import java.io.File

import com.google.gson.annotations.SerializedName

/**
 * Serialized names match the property names, so renaming a property keeps the same JSON keys.
 */
data class WorkerUnzipModel(
  // Unzip target filename
  @SerializedName("fileName")
  val fileName: String,
  // file object for unzip
  @SerializedName("file")
  val file: File,
  @SerializedName("hash")
  val hash: String
)
