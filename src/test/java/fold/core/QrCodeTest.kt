/*
 * Checks QrCode's alphanumeric encoder against ZXing. An RB1:-prefixed Base45 text is encoded at
 * ECC M, drawn as a bitmap, and must decode to the same text. Lowercase input gives null.
 */
package fold.core

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrCodeTest {
    @Test
    fun readsBackThroughZxingsReader() {
        val text = "RB1:" + Base45.encode("a frame of a shared track".toByteArray())
        val qr = QrCode.encodeAlphanumeric(text, QrCode.Ecc.M)!!
        // Each module is 4 pixels square inside a 4-module white margin, so a 25-module symbol
        // gives 132 pixels a side; -1 is opaque white.
        val cell = 4; val side = (qr.size + 8) * cell
        val px = IntArray(side * side) { i ->
            val x = (i % side) / cell - 4; val y = (i / side) / cell - 4
            if (x in 0 until qr.size && y in 0 until qr.size && qr.dark(x, y)) 0xFF000000.toInt() else -1
        }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, px))))
        assertEquals(text, read.text)
        assertNull(QrCode.encodeAlphanumeric("lower case", QrCode.Ecc.M))
        // The standard table: version 20 at ECC M holds 970 alphanumeric characters.
        assertEquals(970, QrCode.capacityChars(20, QrCode.Ecc.M))
    }
}
