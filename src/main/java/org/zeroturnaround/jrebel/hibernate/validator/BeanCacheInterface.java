package org.zeroturnaround.jrebel.hibernate.validator;

import java.util.Map;

/**
 * Added by the processors to the validator classes that hold a metadata cache; jrGetCacheMap
 * returns the live cache map.
 */
public interface BeanCacheInterface {
  /**
   * A raw Map, so callers cast keys and values themselves.
   */
  Map jrGetCacheMap();
}
