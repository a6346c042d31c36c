package app.ui.style

import n1.g0_2

import s1.l_2
import s1.y_2

import z1.q_2

/**
 * 콘텐츠 영역 텍스트 스타일 정의 모음
 */
object ContentTextStyles {
    /**
     * Uses y_2.o.a() for weight and size 20, unlike bodyStyle and the header styles.
     */
    val titleStyle: g0_2 = g0_2(
        fontFamily = l_2.o.a(),
        fontWeight = y_2.o.a(),
        fontSize = q_2.c(20),
        color = colorWhite
    )

    val bodyStyle: g0_2 = g0_2(
        fontFamily = l_2.o.a(),
        fontWeight = y_2.o.d(),
        fontSize = q_2.c(18),
        color = colorTextPrimary
    )
}
