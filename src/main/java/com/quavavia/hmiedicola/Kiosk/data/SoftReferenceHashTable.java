/*
 * Map whose values are held through soft references, so the garbage collector may drop them under
 * memory pressure; a collected value reads as null, and get then removes its entry.
 */
package com.quavavia.hmiedicola.Kiosk.data;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class SoftReferenceHashTable<K, V>
{
    Hashtable<K, SoftReference<V>> mTable = new Hashtable<K, SoftReference<V>>();

    public V put(K key, V value)
    {
        SoftReference<V> rv = mTable.put(key, new SoftReference<V>(value));

        if (rv == null)
            return null;
        else
            return rv.get();
    }

    public V get(K key)
    {
        SoftReference<V> v = mTable.get(key);

        if (v == null)
            return null;

        V rv = v.get();

        if (rv == null)
            mTable.remove(key);

        return rv;
    }
};
