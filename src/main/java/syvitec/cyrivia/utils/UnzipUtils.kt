/*
 * Unpacks ZIP archives into directories from the app's assets, from downloaded response bodies and
 * from update streams, and also writes single files and shrinks large bitmaps. Every extractor
 * walks a ZipInputStream entry by entry and checks each destination with isInsideDir before
 * writing. It then either streams the entry to disk with extractFile, or buffers it with
 * extractFileToByteArray and writes it with writeFileFromByteArray. Downloads go through
 * coreService, which init must set first. doDownloadAndUnzip and retryIfFail call each other,
 * sharing a per-URL failure count in retryCountHashMap, until an unzip succeeds or the count runs
 * out.
 */
package syvitec.cyrivia.utils

import android.content.Context
import android.graphics.Bitmap
import app.update.UpdateTaskType
import app.update.WorkerUnzipModel
import syvitec.cyrivia.base.retrofit.CoreServiceModule
import syvitec.cyrivia.model.WsEngineDownloadAndUnzip
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils

object UnzipUtils {
    private val TAG = UnzipUtils::class.java.simpleName

    /**
     * Set by init. While it is null, doDownloadAndUnzip skips the request and treats the attempt
     * as failed, which starts the retry loop.
     */
    private var coreService: CoreServiceModule? = null

    fun init(coreService: CoreServiceModule) {
        this.coreService = coreService
    }

    /**
     * Writes the rest of the current entry to zipFilePath, replacing any existing file, and its
     * parent directory must already exist. Paths containing "MACOS" return without reading, so
     * nextEntry skips those bytes.
     */
    private fun InputStream.extractFile(zipFilePath: String) {
        if (zipFilePath.contains("MACOS")) {
            return
        }

        val bos = BufferedOutputStream(FileOutputStream(zipFilePath))
        val bufferSize = 6144
        val buffer = ByteArray(bufferSize)

        // A read of -1 from a ZipInputStream marks the end of the current entry, not the archive,
        // so the caller can go on with nextEntry. This stream is left open for that reason; bos is
        // closed by use, also when a write fails.
        bos.use {
            while (true) { // 두번째 항목에서 체크한 파일의 첫번째 인덱스부터 bufferSize 단위로 읽은것이 -1이면 종료
                val read = read(buffer)
                if (read == -1) {
                    break
                }
                bos.write(buffer, 0, read)
            }
        }
    }

    /**
     * Reads the rest of the current entry into memory. A read failure is swallowed by runCatching
     * and gives null, which each caller turns into an exception. An empty entry gives an empty
     * array, not null.
     */
    private fun InputStream.extractFileToByteArray(): ByteArray? {
        val bufferSize = 6144
        val buffer = ByteArray(bufferSize)

        var byteArr: ByteArray? = null

        val byteOutputStream = ByteArrayOutputStream()

        runCatching {
            while (true) { // 두번째 항목에서 체크한 파일의 첫번째 인덱스부터 bufferSize 단위로 읽은것이 -1이면 종료
                val read = read(buffer)
                if (read == -1) {
                    break
                }
                byteOutputStream.write(buffer, 0, read)
            }
            byteArr = byteOutputStream.toByteArray()
        }

        byteOutputStream.flush()
        byteOutputStream.close()

        return byteArr
    }

    /**
     * Writes byteArray to this file and creates missing parent directories first, while "MACOS"
     * paths are skipped. The stream is closed whether or not the write succeeds, and a write
     * failure is then rethrown by getOrThrow.
     */
    private fun File.writeFileFromByteArray(byteArray: ByteArray) {
        val zipFilePath = this.path

        if (zipFilePath.contains("MACOS")) {
            return
        }

        if (!this.exists()) {
            // create path
            this.parentFile?.mkdirs()
        }

        val fileOutputStream = FileOutputStream(this)
        runCatching {
            fileOutputStream.write(byteArray)
        }.also { fileOutputStream.close() }.getOrThrow()
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The separator added to the prefix stops a sibling such as /data/out2/a from passing for base
     * /data/out. The base itself also counts as inside.
     */
    private fun File.isInsideDir(baseDir: String): Boolean {
        val basePath = File(baseDir, "").canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        val destPath = this.canonicalPath
        return destPath == basePath || destPath.startsWith(prefix)
    }

    /**
     * Failure count per download URL, shared by every call with that URL. The entry is removed on
     * success or when the retries run out.
     */
    private val retryCountHashMap = ConcurrentHashMap<String, Int>()

    // Assets zip file에서 단일 파일을 추출합니다.
    suspend fun extractSingleFileFromAssetZip(context: Context?, outputDir: String, targetFile: String): Boolean {
        // Returns true whenever the asset list could be read, even if no entry matches targetFile.
        // It returns false only when listing fails, for example when context is null and the !!
        // throws. A missing www_content.zip, a write failure or an entry outside outputDir is
        // rethrown to the caller instead.
        return withContext(Dispatchers.IO) {
            val zipExists = runCatching {
                // assets 폴더의 www_content.zip 파일 존재 여부 체크
                context?.assets?.list("")?.contains("www_content.zip")!!
            }

            if (zipExists.isSuccess) {
                val hasAssetZip = zipExists.getOrThrow()

                runCatching {
                    if (hasAssetZip) {
                        val destDir = File(outputDir)
                        if (!destDir.exists()) {
                            // mkdir creates only the last level, so outputDir's parent must
                            // already exist. The target's own parent folders are created below
                            // with mkdirs.
                            destDir.mkdir()
                        }

                        ZipInputStream(BufferedInputStream(context?.assets?.open("www_content.zip"))).use { zis ->
                            var zipEntry: ZipEntry? = zis.nextEntry

                            while (zipEntry != null) {
                                val zipFileName = zipEntry.name

                                // Names are compared exactly as stored in the archive, so
                                // targetFile must use the same relative path and separators.
                                if (zipFileName == targetFile) {
                                    val dest = File(outputDir, zipFileName)

                                    if (dest.isInsideDir(outputDir)) {
                                        // create file path
                                        if (!dest.exists()) {
                                            dest.parentFile?.mkdirs()
                                        }
                                        zis.extractFile(dest.absolutePath)
                                    } else {
                                        throw SecurityException("Zip path traversal vulnerability exception.")
                                    }

                                    // unzip 되었을 경우 break (targetFile은 하나)
                                    break
                                }

                                zipEntry = zis.nextEntry
                            }
                        }
                    } else {
                        throw Exception("zipExists file is not exists.")
                    }
                }.onSuccess {
                    WLog.d(TAG, "Copy $targetFile success.")
                }.onFailure {
                    throw it
                }
            } else {
                // assets zip file exists error
                zipExists.exceptionOrNull()?.printStackTrace()
            }

            zipExists.isSuccess
        }
    }

    /**
     * Extracts every entry of inputStream under outputDir and closes the stream when done. Any
     * failure, including a path outside outputDir, is logged and turns into false. Files written
     * before the failure stay on disk.
     */
    suspend fun unzipStream(
        tag: String, inputStream: BufferedInputStream, outputDir: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            val unzipRet = runCatching {
                val destDir = File(outputDir)
                if (!destDir.exists()) {
                    destDir.mkdir()
                }

                ZipInputStream(inputStream)
                    .use { zis ->
                        var zipEntry: ZipEntry? = zis.nextEntry

                        while (zipEntry != null) {
                            // Backslashes become slashes so that archives written with
                            // Windows-style separators still produce nested folders.
                            val zipFileName = zipEntry.name.replace("\\", "/")
                            val isDirectory = zipEntry.isDirectory

                            val dest = File(outputDir, zipFileName)

                            if (dest.isInsideDir(outputDir)) {
                                // create path
                                if (isDirectory) {
                                    if (!dest.exists()) {
                                        // mkdir makes a single level. File entries do not depend
                                        // on it, because writeFileFromByteArray creates their
                                        // parents.
                                        dest.mkdir()
                                    }
                                } else {
                                    zis.extractFileToByteArray()
                                        ?.let { byteArray ->
                                            dest.writeFileFromByteArray(byteArray)
                                        } ?: throw Exception("[unzipStream] unzip file failed")
                                }
                            } else {
                                throw SecurityException("Zip path traversal vulnerability exception.")
                            }

                            zipEntry = zis.nextEntry
                        }
                    }
            }.onSuccess {
                WLog.d(TAG, "[$tag] UnzipStream Done.")
            }.onFailure {
                it.printStackTrace() // ERROR
            }

            return@withContext unzipRet.isSuccess
        }
    }

    /**
     * While the count is absent or at most 5, waits one second and calls doDownloadAndUnzip again.
     * Trace: the first failure stores 0 and later failures store 1 through 6. That gives seven
     * retries, and the eighth failed attempt finds 6, clears the entry and returns false.
     */
    private suspend fun retryIfFail(
        model: WsEngineDownloadAndUnzip,
        idpUrlDomain: String,
        tag: String
    ): Boolean {
        val retryCount = retryCountHashMap[model.url]
        WLog.d(
            TAG, "[doDownloadAndUnzip] fail Count = $retryCount, retryCountHashMap = ${retryCountHashMap.entries}"
        )

        if (retryCount == null || retryCount <= 5) {
            retryCountHashMap[model.url] = retryCount?.plus(1) ?: 0

            // 1초 대기 후 재시도
            delay(1000)

            return doDownloadAndUnzip(model, idpUrlDomain, tag)
        } else {
            WLog.d(TAG, "[doDownloadAndUnzip] Download Fail...")
            retryCountHashMap.remove(model.url)

            return false
        }
    }

    /**
     * Downloads model.url through coreService and unzips the whole body into model.destPath. On
     * any failure it hands over to retryIfFail, which calls back here.
     */
    private suspend fun doDownloadAndUnzip(
        model: WsEngineDownloadAndUnzip,
        idpUrlDomain: String,
        tag: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            WLog.d(TAG, "DoDownloadAndUnzip Coroutine!!")

            var isSucceed = false

            runCatching {
                val url = if (!model.url.contains(idpUrlDomain)) {
                    model.url
                } else {
                    model.url.substring(model.url.indexOf("/", 0, false) + 1)
                }

                coreService?.let { service ->
                    val request = async {
                        service.getDownloadAndUnzip(url.removeSuffix("/"))
                    }
                    val response = request.await()

                    isSucceed = if (response.isSuccessful) {
                        val data = async(Dispatchers.IO) {
                            // The whole body is held in memory before unzipping. A null body
                            // throws here and is handled as a failed attempt.
                            response.body()!!.bytes()
                        }

                        val zipInputStream = BufferedInputStream(ByteArrayInputStream(data.await()), 6 * 1024)

                        if (unzipStream(tag, zipInputStream, model.destPath)) {
                            retryCountHashMap.remove(model.url)
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
            }.onFailure {
                // Network, body and unzip exceptions all end here and fall through to the retry
                // below.
                it.printStackTrace()

                WLog.d(TAG, "[$tag] Download Fail...")

                isSucceed = false
            }

            if (isSucceed) {
                retryCountHashMap.remove(model.url)
                true
            } else {
                // fail 일경우
                retryIfFail(model, idpUrlDomain, tag)
            }
        }
    }

    /**
     * Extracts inputStream under outputDir according to workerType and reports on the IO
     * dispatcher through one callback. That is either onUnzipFinished with the collected list, or
     * onUnzipFailed with the first error, which also stops extraction. Directory entries are
     * created for any type. A file entry with any type other than the three handled ones fails the
     * whole run.
     */
    internal suspend fun workerUnzipResource(
        workerType: UpdateTaskType,
        inputStream: BufferedInputStream,
        outputDir: String,
        onUnzipFinished: (list: List<WorkerUnzipModel>) -> Unit,
        onUnzipFailed: (Throwable) -> Unit
    ) {
        return withContext(Dispatchers.IO) {
            val unzipList = ArrayList<WorkerUnzipModel>()

            val unzipRet = runCatching {
                val destDir = File(outputDir)
                if (!destDir.exists()) {
                    destDir.mkdir()
                }

                ZipInputStream(inputStream)
                    .use { zis ->
                        var zipEntry: ZipEntry? = zis.nextEntry

                        while (zipEntry != null) {
                            // Unlike in unzipStream, names keep their separators unchanged.
                            val zipFileName = zipEntry.name
                            val isDirectory = zipEntry.isDirectory

                            val dest = File(outputDir, zipFileName)

                            if (dest.isInsideDir(outputDir)) {
                                // create path
                                if (isDirectory) {
                                    if (!dest.exists()) {
                                        dest.mkdirs()
                                    }
                                } else {
                                    // create file
                                    runCatching {
                                        when (workerType) {
                                            // Engine files are streamed straight to disk and are
                                            // not added to the list.
                                            UpdateTaskType.WEBSQUARE_ENGINE_UPDATE -> {
                                                dest.parentFile?.mkdirs()
                                                zis.extractFile(dest.absolutePath)
                                            }

                                            // Copied files are buffered so the same bytes can be
                                            // both written and hashed. Each list item holds the
                                            // entry name, the written file and a hash of its
                                            // contents from CryptoHelper.HASH.sha1.
                                            UpdateTaskType.COPY_ASSET, UpdateTaskType.LOCAL_RESOURCE_COPY -> {
                                                zis.extractFileToByteArray()
                                                    ?.let { byteArray ->
                                                        // file write
                                                        dest.writeFileFromByteArray(byteArray)

                                                        // append
                                                        unzipList.add(
                                                            WorkerUnzipModel(
                                                                zipFileName, dest, CryptoHelper.HASH.sha1(byteArray)
                                                            )
                                                        )
                                                    } ?: throw Exception("[workerUnzipResource] unzip file failed")
                                            }

                                            else -> {
                                                throw Exception("invalid worker type=${workerType}")
                                            }
                                        }
                                    }.getOrThrow()
                                }
                            } else {
                                throw SecurityException("Zip path traversal vulnerability exception.")
                            }

                            zipEntry = zis.nextEntry
                        }
                    }
            }

            // unzipList may be empty, for example for WEBSQUARE_ENGINE_UPDATE or for an archive
            // that holds only directories.
            if (unzipRet.isSuccess) {
                onUnzipFinished.invoke(unzipList)
            }

            unzipRet.exceptionOrNull()?.let { throwable ->
                onUnzipFailed.invoke(throwable)
            }
        }
    }

    /**
     * Replaces destFile's contents with byteArr. FileUtils creates missing parent directories.
     */
    suspend fun writeFileFromByteArr(byteArr: ByteArray, destFile: File) {
        return withContext(Dispatchers.IO) {
            // The lock, on the path so that separate File objects for one file share it, is held
            // for the write itself. withContext returns only after the launched write completes.
            launch(Dispatchers.IO) {
                synchronized(destFile.absolutePath.intern()) {
                    FileUtils.writeByteArrayToFile(destFile, byteArr)
                }
            }
        }
    }

    /**
     * Scales a bitmap whose width or height exceeds kMaxSize so that its longer side becomes 90%
     * of kMaxSize, keeping the aspect ratio; otherwise the same instance is returned. Trace:
     * 4000x2000 gives ratio 0.5 and a 3041x1520 result. A square 4000x4000 takes the else branches
     * with ratio 1 and becomes 3041x3041. Scaling uses no filtering, and the input bitmap is not
     * recycled.
     */
    fun resizeBitmapForMaxSize(bitmap: Bitmap): Bitmap {
        val kMaxSize = 3379 //3379 max
        // scaled target is 90% of the max size
        val kMaxResizeWidth = kMaxSize * 0.9f
        val kMaxResizeHeight = kMaxSize * 0.9f

        val ratio: Float
        if (bitmap.width > kMaxSize || bitmap.height > kMaxSize) {
            // ratio is the short side over the long side, so it is at most 1.
            ratio = if (bitmap.width > bitmap.height) {
                bitmap.height.toFloat() / bitmap.width
            } else {
                bitmap.width.toFloat() / bitmap.height
            }

            val scaleW = if (bitmap.width > bitmap.height) {
                kMaxResizeWidth
            } else {
                ratio * kMaxResizeWidth
            }

            val scaleH = if (bitmap.width > bitmap.height) {
                ratio * kMaxResizeHeight
            } else {
                kMaxResizeHeight
            }

            return Bitmap.createScaledBitmap(
                bitmap, scaleW.toInt(), scaleH.toInt(), false
            )
        } else {
            return bitmap
        }
    }
}
