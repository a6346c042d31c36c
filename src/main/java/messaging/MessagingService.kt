package messaging

/**
 * 푸시 메시징 관련 저장소
 */
object MessagingService {

    /**
     * The push registration token of this process: saved through AppConfig.Push.saveToken when it is
     * fetched at launch or refreshed, read by FCMPlugin's getToken. Empty until the first one arrives.
     */
    object TokenStore {
        @Volatile
        private var token: String? = null

        fun save(token: String) {
            this.token = token
        }

        fun token(): String = token.orEmpty()
    }
}
