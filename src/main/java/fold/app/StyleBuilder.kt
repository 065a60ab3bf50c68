/*
 * Produces a map style JSON string (style spec version 8) in a light or dark flavor from a layer
 * template in the assets. Each non-terrain pack becomes a vector source and each terrain pack a
 * raster source, both reading the pack's pmtiles file. Template layers are copied once per vector
 * pack under a pack suffix. Hillshade layers for all terrain packs are inserted once, before the
 * first runway or water layer.
 */
package fold.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object StyleBuilder {

    /**
     * Filled per flavor on first use and never cleared, so each template file is parsed once per
     * process.
     */
    private val cache = HashMap<String, JSONArray>()

    /** Loads (and caches) the layer list for the given flavor from the assets. */
    private fun layers(ctx: Context, flavor: String): JSONArray {
        return cache.getOrPut(flavor) {
            val json = ctx.assets.open("style/layers_$flavor.json").bufferedReader().readText()
            JSONArray(json)
        }
    }

    fun build(ctx: Context, all: List<Pack>, night: Boolean): String {
        val packs = all.filter { !it.isTerrain }      // vector packs
        val terrain = all.filter { it.isTerrain }     // terrain packs → hillshade
        val flavor = if (night) "dark" else "light"
        val base = layers(ctx, flavor)

        val root = JSONObject()
        root.put("version", 8)
        root.put("name", "fold-$flavor")
        root.put("glyphs", "asset://fonts/{fontstack}/{range}.pbf")
        root.put("sprite", "asset://sprites/$flavor")

        val sources = JSONObject()
        // Source ids follow list order, so two vector packs give pack0 and pack1; terrain sources
        // are numbered separately from 0.
        packs.forEachIndexed { i, p ->
            sources.put("pack$i", JSONObject().put("type", "vector").put("url", "pmtiles://file://${p.tiles.absolutePath}"))
        }
        terrain.forEachIndexed { i, p ->
            sources.put("terrain$i", JSONObject().put("type", "raster").put("url", "pmtiles://file://${p.tiles.absolutePath}").put("tileSize", 256))
        }
        root.put("sources", sources)

        val layerArr = JSONArray()
        var placed = false

        fun emit(layer: JSONObject, src: String, suffix: String) {
            // Copies the layer by reserializing it so the cached template is never changed; the
            // suffix keeps ids unique across packs.
            val l = JSONObject(layer.toString())
            l.put("id", layer.getString("id") + suffix)
            l.put("source", src)
            layerArr.put(l)
        }

        for (i in 0 until base.length()) {
            val l = base.getJSONObject(i)
            // The background layer is added once, not once per pack, and the cached object itself
            // is used.
            if (l.getString("type") == "background") { layerArr.put(l); continue }

            // Hillshade goes in once, right before the first "roads_runway" or "water" layer;
            // every other layer is copied once per vector pack.
            if (!placed && (l.getString("id") == "roads_runway" || l.getString("id") == "water")) {
                terrain.forEachIndexed { ti, _ ->
                    layerArr.put(JSONObject()
                        .put("id", "hill_t$ti").put("type", "raster").put("source", "terrain$ti")
                        .put("paint", JSONObject()
                            .put("raster-opacity", if (night) 0.5 else 0.8)
                            .put("raster-resampling", "linear")
                            .put("raster-fade-duration", 0)))
                }
                // Set even when there are no terrain packs, so only the first match triggers
                // insertion; if neither id exists, no hillshade is added.
                placed = true
            }
            // Copies of one template layer sit together: with two packs, water becomes water_p0
            // and then water_p1 before the next template layer.
            packs.forEachIndexed { i2, _ -> emit(l, "pack$i2", "_p$i2") }
        }

        root.put("layers", layerArr)
        return root.toString()
    }
}
