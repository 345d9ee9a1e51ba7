/*
 * Static helpers that call a public method by name on an object's runtime class, or read that
 * method's generic return type.
 */
package ch.lorlenix.jira.jsu.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReflectionUtil {

  public static Object invokeMethod(
      @Nonnull final Object target,
      @Nonnull final String methodName,
      @Nonnull final Object[] params,
      @Nonnull final Class<?>[] parameterTypes)
      throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    // getMethod finds only public methods, including inherited ones. A wrong name or wrong
    // parameter types throws NoSuchMethodException, and an exception thrown by the called method
    // arrives wrapped in InvocationTargetException.
    final Method method = target.getClass().getMethod(methodName, parameterTypes);
    return method.invoke(target, params);
  }

  public static Object invokeMethod(@Nonnull final Object target, @Nonnull final String methodName)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    return invokeMethod(target, methodName, new Object[] {}, new Class[] {});
  }

  public static Type getMethodReturnType(
      @Nonnull final Object target,
      @Nonnull final String methodName,
      final Class<?>... parameterTypes)
      throws NoSuchMethodException {
    final Method method = target.getClass().getMethod(methodName, parameterTypes);
    return method.getGenericReturnType();
  }

  /**
   * Returns obj unchanged if it is already an expectedClass instance; otherwise it returns the
   * result of the named no-argument method, cast without a check. A null obj gives null.
   */
  @SuppressWarnings("unchecked")
  public static <T> T verifyObjectClassOrInvokeMethod(
      @Nullable final Object obj,
      @Nonnull Class<T> expectedClass,
      @Nonnull final String method)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    if (expectedClass.isInstance(obj)) {
      return (T) obj;
    } else if (obj != null) {
      return (T) invokeMethod(obj, method);
    }
    return null;
  }

  private ReflectionUtil() {}
}
