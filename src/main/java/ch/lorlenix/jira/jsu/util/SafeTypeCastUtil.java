/*
 * Checks whether an object, collection or map holds only values of given types, and casts it only
 * when the check passes, returning null instead of throwing. Nulls count as matching every type,
 * at all levels, so the predicates accept null elements, keys and values.
 */
package ch.lorlenix.jira.jsu.util;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class SafeTypeCastUtil {

  private SafeTypeCastUtil() {}

  public static Predicate<Object> createIsNullOrTypePredicate(@Nonnull Class<?> type) {
    return o -> o == null || type.isInstance(o);
  }

  public static Predicate<Map.Entry<?, ?>> createIsNullOrMapEntryTypePredicate(
      @Nonnull Class<?> keyType, @Nonnull Class<?> valueType) {
    return o -> {
      if (o == null) {
        return true;
      }
      Object key = o.getKey();
      Object value = o.getValue();
      return (key == null || keyType.isInstance(key))
          && (value == null || valueType.isInstance(value));
    };
  }

  /**
   * A null or empty collection counts as castable to every type; otherwise every element must be
   * null or an instance of type.
   */
  public static boolean isCastableAsCollectionOfType(
      @Nonnull Class<?> type, @Nullable Collection<?> collection) {
    if (CollectionUtils.isEmpty(collection)) {
      return true;
    }
    return collection.stream().allMatch(createIsNullOrTypePredicate(type));
  }

  public static boolean isCastableAsMapOfType(
      @Nonnull Class<?> keyType, @Nonnull Class<?> valueType, @Nullable Map<?, ?> map) {
    if (MapUtils.isEmpty(map)) {
      return true;
    }
    return map.entrySet()
        .stream()
        .allMatch(createIsNullOrMapEntryTypePredicate(keyType, valueType));
  }

  public static boolean isCastableAsType(@Nonnull Class<?> type, Object object) {
    return createIsNullOrTypePredicate(type).test(object);
  }

  /**
   * The returned collection is the same instance, only retyped. Anything that is not a Collection,
   * including null, gives null, as does a collection with an element of another type.
   */
  @SuppressWarnings("unchecked")
  public static <T> Collection<T> safeCastAsCollectionOfType(
      @Nonnull Class<T> type, @Nullable Object object) {
    if (!(object instanceof Collection)) {
      return null;
    }
    Collection<?> collection = (Collection<?>) object;
    if (isCastableAsCollectionOfType(type, collection)) {
      return (Collection<T>) collection;
    }
    return null;
  }

  /**
   * The returned map is the same instance, only retyped. Null, a non-Map object, or any key or
   * value of another type gives null.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> Map<K, V> safeCastAsMapOfType(
      @Nonnull Class<K> keyType, @Nonnull Class<V> valueType, @Nullable Object object) {
    if (!(object instanceof Map)) {
      return null;
    }
    Map<?, ?> map = (Map<?, ?>) object;
    if (isCastableAsMapOfType(keyType, valueType, map)) {
      return (Map<K, V>) map;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public static <T> T safeCastAsType(@Nonnull Class<T> type, @Nullable Object object) {
    // A null object passes the check, so null is returned in that case as well.
    return isCastableAsType(type, object) ? (T) object : null;
  }
}
