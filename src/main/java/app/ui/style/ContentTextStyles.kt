package app.ui.style

import androidx.compose.ui.text.TextStyle

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import androidx.compose.ui.unit.sp

/**
 * 콘텐츠 영역 텍스트 스타일 정의 모음
 */
object ContentTextStyles {
    /**
     * Uses FontWeight.Bold for weight and size 20, unlike bodyStyle and the header styles.
     */
    val titleStyle: TextStyle = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        color = colorWhite
    )

    val bodyStyle: TextStyle = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 18.sp,
        color = colorTextPrimary
    )
}
