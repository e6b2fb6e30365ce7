/*
 * Reads the first image of an 8-bit GeoTIFF up to 64 MB and returns its colour at a WGS84
 * longitude and latitude. The constructor checks the file and its georeferencing, builds a
 * six-value pixel-to-model affine and proj4j transforms both ways, and finds `bounds` by
 * projecting points along the image edges. `argb` projects a point into the file's coordinate
 * system, inverts the affine to get a pixel, and fetches that pixel's decoded strip or tile
 * through `block`. `block` keeps a 16 MB least-recently-used memory cache and, when a cache
 * directory is given, appends decoded blocks to a temporary file. `close` releases both caches and
 * deletes that file. All calls share the reused coordinate objects, the caches and the temporary
 * file.
 */
package com.example.uwisviewer.maps

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import mil.nga.tiff.FieldTagType
import mil.nga.tiff.FileDirectory
import mil.nga.tiff.ImageWindow
import mil.nga.tiff.TiffReader
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

/**
 * With a null `diskCacheDirectory`, decoded blocks are only cached in memory, so a block that is
 * evicted is decoded again.
 */
internal class GeoTiffSource(
    file: File,
    private val diskCacheDirectory: File? = null,
) : Closeable {
    private val directory: FileDirectory
    private var disk: RandomAccessFile? = null
    private var diskFile: File? = null
    private var diskBytes = 0L
    val width: Int

    val height: Int
    private val samples: Int
    private val photo: Int?
    private val keys: List<Int>
    private val epsg: Int
    private val pointPixels: Boolean
    private val matrix: List<Double>?
    private val affine: DoubleArray
    private val determinant: Double
    private val crsFactory = CRSFactory()
    private val sourceCrs: CoordinateReferenceSystem
    private val wgs84: CoordinateReferenceSystem
    private val toSource: CoordinateTransform
    private val toWgs84: CoordinateTransform
    private val extra: List<Int>
    private val colorSamples: Int
    private val noData: Double?
    private val colorMap: List<Int>?
    val bounds: TileCoordinates.Bounds
    /**
     * Access order is on, so iteration starts at the least recently used block. Keys pack the
     * block row into the high 32 bits and the block column into the low 32 bits.
     */
    private val blocks = LinkedHashMap<Long, ByteArray>(8, 0.75f, true)
    /**
     * Maps a block key to the byte offset of its decoded bytes in the temporary file.
     */
    private val diskOffsets = HashMap<Long, Long>()
    private var cachedBytes = 0L
    private val cacheLimit = 16L * 1024 * 1024
    private val blockWidth: Int
    private val blockHeight: Int
    /**
     * These coordinates are reused by every `argb` call, so `argb` allocates no coordinate
     * objects.
     */
    private val input = ProjCoordinate()
    private val output = ProjCoordinate()

    init {
        require(file.length() in 1..64L * 1024 * 1024) { "GeoTIFF must be at most 64 MB. Convert larger maps to MBTiles on a computer." }
        directory = TiffReader.readTiff(file).fileDirectories.first()
        width = directory.imageWidth.toInt()
        height = directory.imageHeight.toInt()
        samples = directory.samplesPerPixel
        photo = directory.photometricInterpretation
        keys = directory.getNumberListEntryValue(FieldTagType.GeoKeyDirectory)
            ?.map { it.toInt() } ?: emptyList()
        val modelType = key(1024)
        // GeoKey 1024 is GTModelType. Value 1 (projected) reads ProjectedCSTypeGeoKey 3072; any
        // other value reads GeographicTypeGeoKey 2048. Key 1025 value 2 means PixelIsPoint.
        val epsgKey = if (modelType == 1) 3072 else 2048
        epsg = key(epsgKey)?.takeIf { it in 1 until Short.MAX_VALUE }
            ?: throw IllegalArgumentException("GeoTIFF needs a supported EPSG coordinate system.")
        pointPixels = key(1025) == 2
        matrix = directory.getDoubleListEntryValue(FieldTagType.ModelTransformation)
        val m = matrix
        affine = if (m != null && m.size == 16) {
            // Affine entries are stored row-major: [a b c; d e f; 0 0 1].
            require(m[12] == 0.0 && m[13] == 0.0 && m[15] == 1.0) { "Perspective GeoTIFF is not supported." }
            // The affine holds [a, b, c, d, e, f], where model x = a·px + b·py + c and model y =
            // d·px + e·py + f.
            doubleArrayOf(m[0], m[1], m[3], m[4], m[5], m[7])
        } else {
            val scale = directory.modelPixelScale
            val tie = directory.modelTiepoint
            require(scale != null && scale.size >= 2 && tie != null && tie.size >= 6) { "GeoTIFF has no supported georeferencing." }
            // The tiepoint maps raster (tie[0], tie[1]) to model (tie[3], tie[4]). The y scale is
            // negated because rows run downward. Example: scale 10 and tie (0,0)→(500000, 4000000)
            // put pixel (2,3) at (500020, 3999970).
            doubleArrayOf(scale[0], 0.0, tie[3] - tie[0] * scale[0], 0.0, -scale[1], tie[4] + tie[1] * scale[1])
        }
        determinant = affine[0] * affine[4] - affine[1] * affine[3]
        sourceCrs = crsFactory.createFromName("EPSG:$epsg")
        wgs84 = crsFactory.createFromName("EPSG:4326")
        toSource = CoordinateTransformFactory().createTransform(wgs84, sourceCrs)
        toWgs84 = CoordinateTransformFactory().createTransform(sourceCrs, wgs84)
        extra = directory.getIntegerListEntryValue(FieldTagType.ExtraSamples) ?: emptyList()
        colorSamples = if (photo == 2) 3 else 1
        noData = directory.getStringEntryValue(FieldTagType.GDAL_NODATA)?.trim()?.toDoubleOrNull()
        colorMap = directory.colorMap
        blockWidth = directory.tileWidth.toInt()
        blockHeight = directory.tileHeight.toInt()
        require(width > 0 && height > 0 && samples in 1..4) { "Invalid GeoTIFF image dimensions or sample count." }
        require(blockWidth > 0 && blockHeight > 0) { "Invalid GeoTIFF strip or tile dimensions." }
        // The limit is divided down instead of multiplying the dimensions, so the product cannot
        // overflow. With a block width of 256 and 4 samples, at most 16384 rows are allowed.
        require(blockHeight <= 16L * 1024 * 1024 / blockWidth / samples) {
            "A GeoTIFF strip or tile needs more than 16 MB to decode. Retile the TIFF or convert it to MBTiles on a computer; lowering the zoom will not help."
        }
        val runtime = Runtime.getRuntime()
        val freeMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        val uiHeadroom = 48L * 1024 * 1024
        // The working set is taken as six times the raw block bytes. It must fit in the free heap
        // with 48 MB left over. A 256×256 RGB tile needs 1,179,648 bytes.
        val maximumBlockWorkingSet = blockWidth.toLong() * blockHeight * samples * 6
        require(maximumBlockWorkingSet + uiHeadroom <= freeMemory) {
            "Not enough free memory to decode this GeoTIFF on this device. Close other maps or convert it to MBTiles on a computer; lowering the zoom will not help."
        }
        require(directory.bitsPerSample.all { it == 8 } && (directory.sampleFormat ?: emptyList()).all { it == 1 }) { "Only 8-bit unsigned image GeoTIFFs are supported." }
        require(photo in listOf(0, 1, 2, 3)) { "Unsupported GeoTIFF colour format." }
        directory.getIntegerEntryValue(FieldTagType.Orientation)?.let {
            require(it == 1) { "Unsupported TIFF orientation." }
        }
        // Samples must equal the colour channels, or exceed them by one alpha sample. That alpha
        // sample is declared by a single ExtraSamples entry: 1 means associated and 2 means
        // unassociated.
        require(samples == colorSamples || (samples == colorSamples + 1 && extra.size == 1 && extra[0] in 1..2)) { "Unsupported TIFF sample/alpha layout." }
        if (photo == 3) {
            // The palette holds 768 values: 256 reds, then 256 greens, then 256 blues.
            require(colorMap?.size == 768) { "Invalid TIFF colour palette." }
        }
        // `argb` divides by the determinant, so it must be finite and not near zero.
        require(affine.none { it.isInfinite() || it.isNaN() } && !determinant.isInfinite() && !determinant.isNaN() && abs(determinant) > 1e-30) { "Invalid GeoTIFF transform." }
        val extents = mutableListOf<ProjCoordinate>()
        // For PixelIsPoint, pixel centres sit on integer coordinates, so the image edges lie at
        // -0.5 and size - 0.5.
        val offset = if (pointPixels) -0.5 else 0.0
        // Each of the four edges is sampled at 21 points, 84 in all, so the bounds still cover
        // edges that bend after reprojection.
        for (step in 0..20) {
            val u = width * step / 20.0 + offset
            val v = height * step / 20.0 + offset
            for ((px, py) in listOf(u to offset, u to height + offset, offset to v, width + offset to v)) {
                val sx = affine[0] * px + affine[1] * py + affine[2]
                val sy = affine[3] * px + affine[4] * py + affine[5]
                extents += toWgs84.transform(ProjCoordinate(sx, sy), ProjCoordinate())
            }
        }
        require(extents.all { it.x.isFinite() && it.y.isFinite() }) { "Cannot transform GeoTIFF extent." }
        // Bounds are clamped to ±180 longitude and ±MAX_LAT latitude.
        bounds = TileCoordinates.Bounds(
            extents.minOf { it.x }.coerceAtLeast(-180.0),
            extents.minOf { it.y }.coerceAtLeast(-TileCoordinates.MAX_LAT),
            extents.maxOf { it.x }.coerceAtMost(180.0),
            extents.maxOf { it.y }.coerceAtMost(TileCoordinates.MAX_LAT),
        )
    }

    /**
     * The GeoKeyDirectory has a four-value header, then entries of key id, tag location, count and
     * value. Only keys stored inline (location 0) with count 1 match. The loop bound keeps offset
     * + 3 inside the list.
     */
    private fun key(id: Int): Int? {
        if (keys.size < 4) return null
        for (offset in 4 until keys.size - 3 step 4) {
            if (keys[offset] == id && keys[offset + 1] == 0 && keys[offset + 2] == 1) return keys[offset + 3]
        }
        return null
    }

    /**
     * The finally block runs even if closing the file throws, so the temporary file is still
     * deleted.
     */
    override fun close() {
        blocks.clear()
        cachedBytes = 0L
        diskOffsets.clear()
        try {
            disk?.close()
        } finally {
            disk = null
            diskFile?.delete()
            diskFile = null
        }
    }

    /**
     * Returns the row-major, sample-interleaved bytes of the block that holds pixel (x, y). Edge
     * blocks are clipped: with width 1000 and block width 256, block column 3 spans 768..1000,
     * which is 232 pixels.
     */
    private fun block(x: Int, y: Int): ByteArray {
        val bx = x / blockWidth
        val by = y / blockHeight
        val key = by.toLong().shl(32) or bx.toLong()
        blocks[key]?.let { return it }
        // Cache hits still return while interrupted; only a new load throws CancellationException.
        if (Thread.currentThread().isInterrupted) throw CancellationException()
        val left = bx * blockWidth
        val top = by * blockHeight
        val right = min(width.toLong(), left.toLong() + blockWidth).toInt()
        val bottom = min(height.toLong(), top.toLong() + blockHeight).toInt()
        val byteLength = (right - left) * (bottom - top) * samples
        var iterator = blocks.entries.iterator()
        // Least recently used blocks are evicted until the new block fits. The loop stops once the
        // map is empty, so an oversized block is still stored.
        while (cachedBytes + byteLength > cacheLimit && iterator.hasNext()) {
            cachedBytes -= iterator.next().value.size
            iterator.remove()
        }

        val data = ByteArray(byteLength)
        // Decoded blocks are kept in memory; with a cache directory, a bounded number of them are also
        // written to a temporary file so they need not be decoded again after eviction.
        diskOffsets[key]?.let {
            disk!!.seek(it)
            disk!!.readFully(data)
        } ?: run {
            // `duplicate` and `rewind` read from the start without moving the decoder buffer's own
            // position.
            val raster = directory.readRasters(ImageWindow(left, top, right, bottom), false, true).interleaveValues.duplicate().apply { rewind() }
            raster.get(data)
            // Blocks are appended and never overwritten. Spilling stops at 512 MB of file or 8192
            // blocks, whichever comes first. After that, evicted blocks are decoded again.
            if (diskCacheDirectory != null && diskBytes + byteLength <= 512L * 1024 * 1024 && diskOffsets.size < 8192) {
                // The temporary file is created on the first spill.
                if (disk == null) diskFile = File.createTempFile("geotiff-decoded-", ".tmp", diskCacheDirectory).also { disk = RandomAccessFile(it, "rw") }
                disk!!.seek(diskBytes)
                disk!!.write(data)
                diskOffsets[key] = diskBytes
                diskBytes += byteLength
            }
        }
        blocks[key] = data
        cachedBytes += byteLength
        return data
    }

    /**
     * Returns 0, which is fully transparent, when the point falls outside the image, the maths is
     * not finite, the pixel is no-data, or alpha is zero.
     */
    fun argb(lon: Double, lat: Double): Int {
        input.x = lon
        input.y = lat
        toSource.transform(input, output)
        val dx = output.x - affine[2]
        val dy = output.y - affine[5]
        // Inverts the 2×2 linear part. For a=10, b=0, d=0, e=-10 and the point (500020, 3999970),
        // dx=20, dy=-30 and det=-100, so a=2 and b=3.
        val a = (affine[4] * dx - affine[1] * dy) / determinant
        val b = (-affine[3] * dx + affine[0] * dy) / determinant
        if (!a.isFinite() || !b.isFinite()) return 0
        val pixelOffset = if (pointPixels) 0.5 else 0.0
        // For PixelIsPoint, adding 0.5 makes every point within half a pixel of a centre floor to
        // that pixel.
        val x = floor(a + pixelOffset).toInt()
        val y = floor(b + pixelOffset).toInt()
        if (x !in 0 until width || y !in 0 until height) return 0
        val data = block(x, y)
        val left = (x / blockWidth) * blockWidth
        // `right` is the clipped block width, used here as the row stride within the block.
        val right = min(blockWidth, width - left)
        val offset = (y % blockHeight * right + (x - left)) * samples
        // A pixel counts as no-data only when every colour sample equals the value.
        if (noData != null && (0 until colorSamples).all { sample(data, offset, it).toDouble() == noData }) return 0
        val alpha = if (samples > colorSamples) sample(data, offset, colorSamples) else 255
        if (alpha == 0) return 0
        // Photometric 0 (WhiteIsZero) inverts grey, and 1 copies grey into all three channels. For
        // palettes, dividing the 16-bit entries by 257 maps 65535 to 255.
        val rgb = when (photo) {
            2 -> intArrayOf(sample(data, offset, 0), sample(data, offset, 1), sample(data, offset, 2))
            3 -> sample(data, offset, 0).let { value -> colorMap!!.let { intArrayOf(it[value] / 257, it[value + 256] / 257, it[value + 512] / 257) } }
            else -> IntArray(3) { if (photo == 0) 255 - sample(data, offset, 0) else sample(data, offset, 0) }
        }
        // Associated alpha value 64 with alpha 128 becomes 64·255/128 = 127.
        fun channel(channel: Int): Int {
            val value = rgb[channel]
            // Extra sample type 1 is associated (premultiplied) alpha; convert it to straight alpha.
            return if (extra.firstOrNull() == 1) (value * 255 / alpha).coerceAtMost(255) else value
        }
        // Packs the colour as 0xAARRGGBB.
        return (alpha shl 24) or (channel(0) shl 16) or (channel(1) shl 8) or channel(2)
    }

    /**
     * Masking with 255 reads the signed byte as 0..255.
     */
    private fun sample(data: ByteArray, offset: Int, channel: Int): Int = data[offset + channel].toInt() and 255
}
