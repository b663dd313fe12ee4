/*
 * A HashMap subclass that adds no members or behaviour.
 */
package com.cm.base.infoc.util;

import java.util.HashMap;

public class KeyedMap<K, V> extends HashMap<K, V> {
}
