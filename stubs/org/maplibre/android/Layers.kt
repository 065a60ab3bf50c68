/* Stand-in for MapLibre's style layers (see org/maplibre/android/MapLibre.kt): a layer keeps its source and its properties. */
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

open class Layer(val id: String, val sourceId: String) {
    val properties = LinkedHashMap<String, Any?>()

    fun withProperties(vararg values: PropertyValue<*>) = apply { values.forEach { properties[it.name] = it.value } }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

object PropertyFactory {
    /**
     * Here the colour stays the Int it was given, whereas MapLibre's own factory turns it into an
     * rgba string value.
     */
    @JvmStatic fun lineColor(v: Int) = PropertyValue("line-color", v)
    @JvmStatic fun lineWidth(v: Float) = PropertyValue("line-width", v)
    @JvmStatic fun fillColor(v: Int) = PropertyValue("fill-color", v)
    @JvmStatic fun fillOpacity(v: Float) = PropertyValue("fill-opacity", v)
    @JvmStatic fun circleColor(v: Int) = PropertyValue("circle-color", v)
    @JvmStatic fun circleRadius(v: Float) = PropertyValue("circle-radius", v)
    @JvmStatic fun textField(v: String) = PropertyValue("text-field", v)
}
