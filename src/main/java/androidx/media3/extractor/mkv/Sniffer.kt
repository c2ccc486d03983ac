package androidx.media3.extractor.mkv

import android.database.sqlite.SQLiteDatabase
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.util.Log
import android.view.View

import androidx.collection.MutableIntObjectMap
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.KeyframesSpec.KeyframeEntity
import androidx.compose.animation.core.LinearEasing
import androidx.core.provider.FontsContractCompat.FontInfo
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil.MediaCodecListCompat
import androidx.media3.extractor.DefaultExtractorInput
import androidx.room.RoomConnectionManager
import androidx.room.driver.SupportSQLiteConnection
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase

import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.io.File
import java.util.ArrayList

class Sniffer : MediaCodecListCompat, AccessibilityViewCommand {
    /** Selects which of the merged behaviours this instance carries. */
    @JvmField
    var classId: Int = 0

    @JvmField
    var scratch: Any? = null

    @JvmField
    var peekLength: Int = 0

    constructor(i: Int, b: Byte) {
        classId = i
        when (i) {
            2 -> {
                peekLength = 300
                scratch = MutableIntObjectMap<KeyframeEntity<Float?>>(6)
            }
            else -> {
                // Eight bytes hold the longest varint that [readUint] accepts.
                scratch = ParsableByteArray(8)
            }
        }
    }

    override fun getCodecCount(): Int {
        // The codec list is fetched once and kept in [scratch], so [scratch] must be null or a
        // codec array before the first call.
        var list = scratch as Array<MediaCodecInfo>?
        if (list == null) {
            list = MediaCodecList(peekLength).getCodecInfos()
            scratch = list
        }
        return list!!.size
    }

    override fun getCodecInfoAt(i: Int): MediaCodecInfo {
        var list: Array<MediaCodecInfo>? = scratch as Array<MediaCodecInfo>?
        if (list == null) {
            list = MediaCodecList(peekLength).getCodecInfos()
            scratch = list
        }
        return list!![i]
    }

    override fun secureDecodersExplicit(): Boolean {
        return true
    }

    override fun isFeatureRequired(
        name: String,
        codecCapabilities: MediaCodecInfo.CodecCapabilities
    ): Boolean {
        return codecCapabilities.isFeatureRequired(name)
    }

    override fun isFeatureSupported(
        name: String,
        mimeType: String,
        codecCapabilities: MediaCodecInfo.CodecCapabilities
    ): Boolean {
        return codecCapabilities.isFeatureSupported(name)
    }

    fun onUpgrade(frameworkSQLiteDatabase: FrameworkSQLiteDatabase, i: Int, i2: Int) {
        (scratch as RoomConnectionManager).onMigrate(i, i2, SupportSQLiteConnection(frameworkSQLiteDatabase))
    }

    fun hasNext(): Boolean {
        return peekLength < (scratch as ArrayList<*>).size
    }

    override fun perform(view: View): Boolean {
        (scratch as BottomSheetBehavior<*>).setState(peekLength)
        return true
    }

    constructor(obj: Any?, k: Int, i: Int) {
        classId = i
        scratch = obj
        peekLength = k
    }

    constructor(manager: RoomConnectionManager, peekLength: Int) {
        classId = 7
        scratch = manager
        this.peekLength = peekLength
    }

    constructor(scratch: ArrayList<*>) {
        classId = 10
        this.scratch = scratch
    }

    constructor(peekLength: Int, scratch: Array<FontInfo>) {
        classId = 4
        this.peekLength = peekLength
        this.scratch = scratch
    }

    constructor(z: Boolean, z2: Boolean, z3: Boolean) {
        classId = 5
        // Becomes 1 when any flag is set, otherwise 0.
        peekLength = if (z || z2 || z3) 1 else 0
    }

    override fun toString(): String {
        var str = "null"
        // Only classId 1 formats as an animation result. A [peekLength] other than 1 or 2 prints
        // "null".
        if (classId != 1) return super.toString()
        val builder = StringBuilder("AnimationResult(endReason=")
        when (peekLength) {
            1 -> str = "BoundReached"
            2 -> str = "Finished"
        }
        return builder.append(str).append(", endState=")
            .append(scratch as AnimationState<*, *>?).append(')')
            .toString()
    }

    fun at(f: Float?, k: Int): KeyframeEntity<Float?> {
        val e = KeyframeEntity(f, LinearEasing)
        val map = scratch as MutableIntObjectMap<KeyframeEntity<Float?>>
        // Replaces any entry already stored under k.
        map[k] = e
        return e
    }

    /** Reads an EBML variable-length unsigned integer and advances [peekLength] past it. */
    fun readUint(input: DefaultExtractorInput): Long {
        val scratch = this.scratch as ParsableByteArray
        val bArr = (scratch.getData())!!
        input.peekFully(bArr, 0, 1, false)
        val firstByte = scratch.getData()!![0].toInt() and 0xFF
        // A zero first byte has no marker bit in its eight bits, so the scan below would never
        // stop; Long.MIN_VALUE is returned instead and [peekLength] stays unchanged.
        if (firstByte == 0) return Long.MIN_VALUE
        var value = firstByte
        // length counts the leading zero bits, which is the number of bytes that follow the first
        // one.
        var length = 0
        var mask = 128
        while (true) {
            if ((value and mask) != 0) {
                break
            }
            mask = mask shr 1
            length++
        }
        // Clears the marker bit so only the value bits remain. For example, 0x40 0x02 finds the
        // marker at 0x40, so length is 1 and the result is 0x02.
        value = value and mask.inv()
        val num = length
        // Bytes go to offsets 1..length. The longest case, 0x01, needs offsets 1..7, which fits
        // the eight-byte buffer.
        input.peekFully(scratch.getData(), 1, num, false)
        for (i in 0..(num - 1)) {
            value = (value shl 8) or (scratch.getData()!![1 + i].toInt() and 255)
        }
        // Advances by the marker byte plus the bytes that follow it, so 0x81 adds 1 and 0x40 0x02
        // adds 2.
        peekLength += length + 1
        return value.toLong()
    }

    companion object {
        @JvmStatic
        fun deleteDatabaseFile(str: String) {
            // Skips in-memory and blank names, since no file backs them. Delete failures are
            // logged rather than thrown.
            if (!str.equals(":memory:", ignoreCase = true)) {
                if (str.trim { it <= ' ' }.isEmpty()) return

                val sb = StringBuilder()
                sb.append("deleting the database file: ")
                sb.append(str)
                Log.w("SupportSQLite", sb.toString())
                try {
                    val f = File(str)
                    SQLiteDatabase.deleteDatabase(f)
                    return
                } catch (e: Exception) {
                    Log.w("SupportSQLite", "delete failed: ", e)
                    return
                }
            }
        }
    }
}
