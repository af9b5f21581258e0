package com.obtevan.kalaamscar.screen

/** Builds the URL of a raster map tile, with the night style when [night] is set. */
class NavTileUrl(
    private val base: String,
    private val night: Boolean,
) : (Int, Int, Int) -> String {
    /**
     * Example: z=3, x=4, y=2 gives "$base/tile/3/4/2.png", with "?s=night" appended at night.
     */
    override fun invoke(z: Int, x: Int, y: Int) =
        "$base/tile/$z/$x/$y.png" + if (night) "?s=night" else ""
}
