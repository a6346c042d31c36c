/*
 * Holds a user name and password as a Parcelable value so it can be passed inside a Bundle or an
 * Intent.
 */
package app.bridge

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AuthenticationToken(val userName: String, val password: String) : Parcelable
