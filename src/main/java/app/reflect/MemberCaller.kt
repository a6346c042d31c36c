package app.reflect

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Type

/**
 * [java.lang.reflect.Constructor] 및 [java.lang.reflect.Method]를 호출하는 데 사용할 수 있는 객체입니다.
 *
 * @param M 멤버 유형
 * @see java.lang.reflect.Constructor
 * @see java.lang.reflect.Method
 */
internal interface MemberCaller<out M : Member> {

  /**
   * 멤버 객체를 반환합니다.
   */
  val member: M

  /**
   * 멤버의 매개변수 유형을 반환합니다.
   */
  val parameterTypes: List<Type>

  /**
   * 멤버의 반환 유형을 반환합니다.
   */
  val returnType: Type

  val arity: Int get() = parameterTypes.size

  /**
   * 반영된 호출 가능을 [args] 인수로 호출하고 결과를 반환합니다.
   */
  @Throws(IllegalAccessException::class, InstantiationException::class, InvocationTargetException::class)
  fun call(args: Array<Any?>): Any?

  /**
   * [args]의 개수가 [arity]와 다르면 [IllegalArgumentException]을 던집니다.
   */
  fun checkArgumentCount(args: Array<out Any?>) {
    // Only the count is compared, not the types. With arity 2 and three args, the message reads
    // "Callable expects 2 arguments, but 3 were provided."
    if (arity != args.size) {
      throw IllegalArgumentException(
        "Callable expects $arity arguments, but ${args.size} were provided."
      )
    }
  }
}
