/*
 * Header text styles in the default font family, at normal weight and 18 sp, differing only in
 * color: white for the title and colorPrimary for the subtitle.
 */
package app.ui.style

import androidx.compose.ui.text.TextStyle

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import androidx.compose.ui.unit.sp

/**
 * 헤더 텍스트 스타일 정의를 한 곳에서 관리
 */
object HeaderTextStyles {
    val titleStyle: TextStyle = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 18.sp,
        color = colorWhite
    )

    val subtitleStyle: TextStyle = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 18.sp,
        color = colorPrimary
    )
}
