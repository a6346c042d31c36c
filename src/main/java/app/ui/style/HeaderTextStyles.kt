package app.ui.style

import n1.g0_2

import s1.l_2
import s1.y_2

import z1.q_2

/**
 * 헤더 텍스트 스타일 정의를 한 곳에서 관리
 */
object HeaderTextStyles {
    val titleStyle: g0_2 = g0_2(
        fontFamily = l_2.o.a(),
        fontWeight = y_2.o.d(),
        fontSize = q_2.c(18),
        color = colorWhite
    )

    /**
     * Differs from titleStyle only in color: colorPrimary instead of colorWhite.
     */
    val subtitleStyle: g0_2 = g0_2(
        fontFamily = l_2.o.a(),
        fontWeight = y_2.o.d(),
        fontSize = q_2.c(18),
        color = colorPrimary
    )
}
