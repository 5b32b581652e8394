/*
 * Test screen for the device hardware, which also opens the RFID flow. At startup it power-cycles
 * the RFID module, logs the board serial and reads the list of card readers once. One CardReader
 * is created, and its state listener is set before any connection so that no callback is missed.
 * The connect button picks a reader from that list. Connecting enables the transaction button, and
 * disconnecting disables it. The RFID button pushes ConnectFragment onto the back stack.
 */
package co.ixnoza.hal.app

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import co.ixnoza.hal.CardReader
import co.ixnoza.hal.CardReaderHelper
import co.ixnoza.hal.Gpio
import co.ixnoza.hal.MagneticCardData
import co.ixnoza.hal.SerialNumber
import co.ixnoza.hal.app.databinding.ActivityMainBinding
import timber.log.Timber

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Timber.plant(Timber.DebugTree())

        // Same off-then-on power cycle as ConnectFragment.restartThingMagic, here done once when
        // the activity is created.
        Gpio.setRfidPower(false)
        Gpio.setRfidPower(true)

        val serial = SerialNumber.getBoardSerial()
        Timber.d(serial)

        // ----------------- Card Reader example
        val readers = CardReaderHelper.receiveMagtekDevices(this)
        val cardReader = CardReader(this)

        cardReader.setDeviceStateListener(object : CardReader.DeviceStateListener {
            override fun onConnected() {
                Timber.d("onConnected")
                // This is the only place that enables the start button, so a transaction can begin
                // only after a reader has connected.
                binding.startTransaction.isEnabled = true
            }

            override fun onDisconnected() {
                binding.startTransaction.isEnabled = false
                Timber.d("onDisconnected")
            }

            override fun onError() {
                Timber.d("onError")

            }

            override fun onConnecting() {
                Timber.d("onConnecting")
            }

            override fun onDisconnecting() {
                Timber.d("onDisconnecting")
            }

            override fun onARQCReceived(data: ByteArray?) {
                Timber.d("onARQCReceived")
                // The acquirer response is sent here only when quick chip is off. The start button
                // sets the flag to true before each transaction it starts.
                if (!cardReader.isQuickChipEnabled) {
                    cardReader.setAcquirerResponse(true)
                }
            }

            override fun onTransactionStatus(data: ByteArray?) {
                Timber.d("onTransactionStatus")
            }

            override fun onTransactionResult(data: ByteArray?) {
                Timber.d("onTransactionResult")
            }

            override fun onDisplayMessageRequest(data: String?) {
                Timber.d("onDisplayMessageRequest")
            }

            override fun onMagneticCardData(cardData: MagneticCardData?, tlvPayload: String?) {
                Timber.d("onMagneticCardData")
            }
        })

        binding.connectCardReader.setOnClickListener {
            // On Lollipop (API 21) and newer the dialog shows each reader's serial number; on
            // older versions it shows the device name. The list comes from readers as they were in
            // onCreate, so readers attached later do not appear.
            val list = readers.map {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    it.serialNumber
                } else {
                    it.deviceName
                }
            }.toTypedArray()

            // This array lines up index by index with the labels, so the dialog's chosen index
            // maps to that reader's device name for connectDevice.
            val listPaths = readers.map {
                it.deviceName
                }.toTypedArray()

                        // Checked item -1 means nothing is selected at first, and the dialog
                        // closes as soon as a reader is picked.
                        AlertDialog.Builder(this@MainActivity)
                            .setSingleChoiceItems(list, -1) { dialog, which ->
                                cardReader.connectDevice(listPaths[which])
                                dialog.dismiss()
                            }
                            .show()
                    }

                    binding.startTransaction.setOnClickListener {
                        // Quick chip is turned on before the transaction starts, so the check in
                        // onARQCReceived sees it set.
                        cardReader.isQuickChipEnabled = true
                        cardReader.startTransaction(
                            1.0,
                            2112.toShort(),
                        )
                    }

                    binding.openRfid.setOnClickListener {
                        // ConnectFragment is placed in the same container and put on the back
                        // stack, so Back returns to this screen.
                        supportFragmentManager
                            .beginTransaction()
                            .add(R.id.fragment_container, ConnectFragment())
                            .addToBackStack(null)
                            .commit()
                    }
                }
            }
