/*
 * Defines three location skins that the game can choose between. Each skin bundles eleven terrain
 * palette values with eight colour values for the sky, sun, sea, foam and hills. All colours are
 * stored as plain Int values.
 */
package com.soltazo.tidefort.game

/** Location skin: terrain palette plus sky, sea and hill colours. */
enum class Beach(
    val sand: TerrainPalette,
    val skyTop: Int, val skyBottom: Int, val sun: Int,
    val seaFar: Int, val water: Int, val waterDeep: Int,
    val foam: Int, val hills: Int,
) {
    /**
     * TerrainPalette arguments are positional, so reordering them changes which palette parameter
     * gets which colour.
     */
    COVE(
        sand = TerrainPalette(
            -14018030,
            -5712,
            -865922,
            -3567794,
            -2052762,
            -2512793,
            -3631782,
            -9536372,
            -5654846,
            -24930,
            -3098,
        ),
        skyTop = -10697744, skyBottom = -6216, sun = -3664,
        seaFar = -12602154, water = -14502455, waterDeep = -15831409,
        foam = -720899, hills = -7351322,
    ),
    /**
     * This skin follows the same argument order as COVE for both the palette and the scene
     * colours.
     */
    REEF(
        sand = TerrainPalette(
            -15001054,
            -2854,
            -665168,
            -3696006,
            -1458272,
            -2247278,
            -3432322,
            -8626562,
            -4680012,
            -32856,
            -8070,
        ),
        skyTop = -13654071, skyBottom = -4853018, sun = -32,
        seaFar = -14699106, water = -15088976, waterDeep = -16027784,
        foam = -1048582, hills = -9450050,
    ),
    /**
     * This skin also keeps the COVE argument order, and it has a separate foam and hill colour.
     */
    STORM(
        sand = TerrainPalette(
            -15330785,
            -993612,
            -2576764,
            -7445424,
            -4091796,
            -4221321,
            -5669021,
            -11643800,
            -7892824,
            -19574,
            -1514768,
        ),
        skyTop = -12897690, skyBottom = -24981, sun = -12150,
        seaFar = -11903858, water = -12812378, waterDeep = -15061163,
        foam = -1641985, hills = -9608042,
    ),
}
