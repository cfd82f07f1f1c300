package delegate;

import app.reflect.PropertyRef;

/**
 * Facility that allows to get and set values for properties.
 */
public interface ValueAccessor<TObject, V> {

    /**
     * Gets value of [[property]] within [[thisRef]].
     *
     * @param thisRef the object for which the delegate was created.
     * @param property the property descriptor.
     * @return the property value.
     */
    public V getValue(TObject thisRef, PropertyRef<?> property);

    /**
     * Sets value of [[property]] within [[thisRef]].
     *
     * @param thisRef the object for which the delegate was created.
     * @param property the property descriptor.
     * @param value the new value of the property.
     */
    public void setValue(TObject thisRef, PropertyRef<?> property, V value);
}
