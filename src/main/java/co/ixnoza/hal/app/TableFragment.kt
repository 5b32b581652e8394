/*
 * Reads RFID tags with reader settings passed in as strings, keeps a running read count per EPC,
 * and shows one numbered table row per EPC, refreshed every second. newInstance stores the six
 * settings in the arguments, onCreate copies them into fields and builds the reader with its
 * listener, and onViewCreated connects if a device is available. On connection the settings are
 * applied and reading starts, and each finished read is folded into a shared map keyed by EPC. A
 * timer walks that map and posts row inserts or count updates to the table view.
 */
package co.ixnoza.hal.app

import android.os.Bundle
import android.view.View
import androidx.core.view.get
import androidx.fragment.app.Fragment
import co.ixnoza.hal.RfidReader
import co.ixnoza.hal.TagRecord
import co.ixnoza.hal.app.databinding.FragmentTableBinding
import co.ixnoza.hal.app.databinding.TagDataRowBinding
import com.thingmagic.Gen2
import com.thingmagic.Reader
import com.thingmagic.TagReadData
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Bundle keys; each value is the name of an enum constant that setRfidReaderParams turns back into
 * a Gen2 or Reader.Region value with valueOf.
 */
private const val REGION_PARAM = "REGION_PARAM"

private const val BLF_PARAM = "BLF_PARAM"

private const val TARI_PARAM = "TARI_PARAM"

private const val TAG_ENCODING_PARAM = "TAG_ENCODING_PARAM"

private const val SESSION_PARAM = "SESSION_PARAM"

private const val TARGET_PARAM = "TARGET_PARAM"

class TableFragment : Fragment(R.layout.fragment_table) {

    /**
     * Null when no arguments were supplied; a null setting is skipped in setRfidReaderParams.
     */
    private var region: String? = null

    private var blf: String? = null

    private var tari: String? = null

    private var tagEncoding: String? = null

    private var session: String? = null

    private var target: String? = null

    /**
     * Totals per EPC, written by the read callback and iterated by the timer; ConcurrentHashMap's
     * weakly consistent iteration lets the two overlap without ConcurrentModificationException.
     */
    private val epcToReadDataMap = ConcurrentHashMap<String, TagRecord>()

    /**
     * EPCs that already have a row, used only in updateTableView, so its size also yields the next
     * row number.
     */
    private val epcsInTable = HashSet<String>()

    private lateinit var rfidReader: RfidReader

    private lateinit var binding: FragmentTableBinding

    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            region = args.getString(REGION_PARAM)
            blf = args.getString(BLF_PARAM)
            tari = args.getString(TARI_PARAM)
            tagEncoding = args.getString(TAG_ENCODING_PARAM)
            session = args.getString(SESSION_PARAM)
            target = args.getString(TARGET_PARAM)
        }
        // Built in onCreate, so the listener is set before onViewCreated calls connect.
        initRfidReader()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentTableBinding.bind(view)

        // With no device, nothing is read and the table stays empty, though the refresh timer
        // still runs.
        rfidReader.deviceWithPermission?.let {
            rfidReader.connect(requireContext(), it)
        } ?: run {
            Timber.d("ThingMagic device not found")
        }

        binding.doBack.setOnClickListener {
            // onDestroyView stops the refresh timer and the reader.
            parentFragmentManager.popBackStack()
        }
        // Refresh the table once per second
        disposable = Observable.interval(1, TimeUnit.SECONDS)
            .doOnNext { updateTableView() }
            .subscribe()
    }

    /**
     * Leaving the table in any way stops the refresh and the reader: the timer first, so no further
     * row updates are posted.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
        rfidReader.disconnect()
    }

    private fun initRfidReader() {
        rfidReader = RfidReader(requireContext())
        rfidReader.setDeviceListener(object : RfidReader.DeviceListener {
            override fun onConnected() {
                Timber.d("RFID onConnected")
                // Settings go in before startRead so the first read already uses them.
                setRfidReaderParams()
                rfidReader.startRead(1000)
            }

            override fun onDisconnected() {
                Timber.d("RFID onDisconnected")
            }

            override fun onError(e: Exception) {
                Timber.e("RFID onError: %s", e.message)
            }

            override fun onReadStart() {
                Timber.d("RFID onReadStart")
            }

            override fun onReadFinish(data: Array<out TagReadData>?) {
                Timber.d("RFID onReadFinish")
                data?.forEach {
                    val tagRecord = TagRecord(
                        rfidReader.rfidAntenna,
                        it.antenna,
                        it.readCount,
                        it.rssi,
                        it.frequency,
                        it.epcString(),
                        it.data
                    )
                    parseTagRecord(tagRecord)
                }
            }
        })
    }

    private fun setRfidReaderParams() {
        region?.let {
            // valueOf throws IllegalArgumentException when the string names no constant of that
            // enum.
            rfidReader.setRegionId(Reader.Region.valueOf(it))
        }
        blf?.let {
            rfidReader.setBlf(Gen2.LinkFrequency.valueOf(it))
        }
        tari?.let {
            rfidReader.setTari(Gen2.Tari.valueOf(it))
        }
        tagEncoding?.let {
            rfidReader.setTagEncoding(Gen2.TagEncoding.valueOf(it))
        }
        session?.let {
            rfidReader.setSession(Gen2.Session.valueOf(it))
        }
        target?.let {
            rfidReader.setTarget(Gen2.Target.valueOf(it))
        }
    }

    private fun parseTagRecord(tagData: TagRecord) {
        Timber.d("parseTagRecord " + tagData.epcString)
        val epc = tagData.epcString
        // The first record for an EPC is stored as is; later ones only add their readCount onto
        // that stored object, so reads of 3 and then 2 show 5, while antenna, RSSI and frequency
        // keep the first read's values.
        if (epcToReadDataMap.keys.contains(epc)) {
            epcToReadDataMap[epc]?.apply {
                readCount += tagData.readCount
            }
            Timber.d("updateRecord " + tagData.epcString + " readCount = " + tagData.readCount)
        } else {
            epcToReadDataMap[epc] = tagData
        }
    }

    private fun updateTableView() {
        epcToReadDataMap.forEach { (epc, tag) ->
            if (!epcsInTable.contains(epc)) {
                // Rows are numbered in the order the timer first sees each EPC: with two rows
                // present, the next new EPC gets 3.
                val number = epcsInTable.size + 1
                // Observable.interval ticks on RxJava's computation scheduler, so view changes are
                // handed to the UI thread with post; the EPC is marked at once, before the posted
                // inflate runs.
                binding.rfidTableView.post { inflateRow(number, tag) }
                epcsInTable.add(epc)
            } else {
                // Each known EPC posts an update on every tick, even when its count has not
                // changed.
                binding.rfidTableView.post { updateRow(tag) }
            }
        }
    }

    /**
     * Finds the row by comparing its shown EPC text, scanning every child; only children whose
     * R.id.dataBinding tag is a TagDataRowBinding are checked.
     */
    private fun updateRow(tagRecord: TagRecord) {
        with(binding.rfidTableView) {
            (0 until childCount).forEach {
                val rowBinding = this.get(it).getTag(R.id.dataBinding)
                if (rowBinding is TagDataRowBinding) {
                    val epcTextView = rowBinding.epc
                    if (epcTextView.text == tagRecord.epcString) {
                        rowBinding.count.text = tagRecord.readCount.toString()
                    }
                }
            }
        }
    }

    private fun inflateRow(number: Int, tagRecord: TagRecord) {
        // Inflated without a parent and appended with addView, so rows appear in the order the
        // posts run.
        val rowBinding: TagDataRowBinding = TagDataRowBinding.inflate(layoutInflater)

        rowBinding.number.text = number.toString()
        rowBinding.epc.text = tagRecord.epcString
        rowBinding.count.text = tagRecord.readCount.toString()

        binding.rfidTableView.addView(rowBinding.root)
    }

    companion object {
        @JvmStatic
        fun newInstance(
            region: String,
            blf: String,
            tari: String,
            tagEncoding: String,
            session: String,
            target: String
        ) = TableFragment().apply {
            // Every setting is required here, so fragments made this way always apply all six.
            arguments = Bundle().apply {
                putString(REGION_PARAM, region)
                putString(BLF_PARAM, blf)
                putString(TARI_PARAM, tari)
                putString(TAG_ENCODING_PARAM, tagEncoding)
                putString(SESSION_PARAM, session)
                putString(TARGET_PARAM, target)
            }
        }
    }
}
