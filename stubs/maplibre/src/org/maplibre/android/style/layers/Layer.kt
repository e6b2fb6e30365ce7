// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * A style layer: its id, the id of the source it draws (null for a background), the properties set on it
 * by name and its filter. The stand-in keeps the source id on the base class; the real SDK declares
 * getSourceId on each layer type.
 */
abstract class Layer(val id: String, val sourceId: String?) {

    private val values = LinkedHashMap<String, PropertyValue<*>>()

    protected var filter: Expression? = null

    fun setProperties(vararg properties: PropertyValue<*>) {
        for (property in properties) values[property.name] = property
    }

    val visibility: PropertyValue<String>
        get() = property("visibility", Property.VISIBLE)

    /** The value set under the name, or the style-spec default. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> property(name: String, default: T): PropertyValue<T> =
        values[name] as PropertyValue<T>? ?: PropertyValue(name, default)
}
