package co.ixnoza.hal.app

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import co.ixnoza.hal.Gpio
import co.ixnoza.hal.app.databinding.FragmentConnectBinding
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

/**
 * The RFID module is power-cycled on each connect; the table opens 3 seconds later and the spinner
 * shows until then.
 */
class ConnectFragment : Fragment(R.layout.fragment_connect) {
    private lateinit var binding: FragmentConnectBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentConnectBinding.bind(view)
        binding.doConnection.setOnClickListener {
            restartThingMagic()
            binding.progressBar.visibility = View.VISIBLE

            Observable.just(true)
                .delay(3, TimeUnit.SECONDS)
                .subscribe {
                    binding.progressBar.visibility = View.INVISIBLE
                    // Every spinner needs a String item selected, or the cast fails.
                    val tableFragment = TableFragment.newInstance(region = binding.region.selectedItem as String,
                        blf = binding.blf.selectedItem as String,
                        tari = binding.tari.selectedItem as String,
                        tagEncoding = binding.tagEncoding.selectedItem as String,
                        session = binding.session.selectedItem as String,
                        target = binding.target.selectedItem as String)

                    // Added to the back stack, so Back removes the table and returns to these
                    // settings.
                    parentFragmentManager
                        .beginTransaction()
                        .add(R.id.fragment_container, tableFragment)
                        .addToBackStack(null)
                        .commit()
                }
        }
    }

    /**
     * Off, then on, so the module always ends powered.
     */
    fun restartThingMagic() {
        Gpio.setRfidPower(false)
        Gpio.setRfidPower(true)
    }
}
