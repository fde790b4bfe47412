package flipboard.service

import flipboard.util.Logger
import io.reactivex.rxjava3.core.Single
import java.io.IOException

/**
 * Server files by [FileType], read through their CachedRemoteFile (the downloaded copy, checked
 * for a newer one on the server).
 */
object FileStore {
    val logger: Logger by lazy { Logger.get("filestore") }

    /**
     * The file's contents as soon as a copy can be read: at once when one is on disk, else after
     * the download. A failed read ends with an error.
     */
    fun fetch(type: FileType): Single<FileEvent> = Single.create { emitter ->
        val remoteFile = FlipboardManager.instance.getRemoteFetcher(type.filename)
        val listener = object : CachedRemoteFile.Listener {
            override fun onContent(remoteFilename: String, data: ByteArray, stale: Boolean) {
                remoteFile.removeListener(this)
                emitter.onSuccess(BytesFileEvent(data, stale))
            }

            override fun onError(message: String) {
                remoteFile.removeListener(this)
                emitter.tryOnError(IOException(message))
            }
        }
        emitter.setCancellable { remoteFile.removeListener(listener) }
        remoteFile.addListener(listener)
    }
}
