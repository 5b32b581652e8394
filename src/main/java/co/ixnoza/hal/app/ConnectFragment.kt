/*
 * Lets the user power-cycle the RFID module and, after a fixed three-second wait, open a
 * TableFragment set up from six spinner choices. A tap on the connect button starts one delayed
 * RxJava chain and adds it to the shared CompositeDisposable. Clearing that composite when the
 * view is destroyed drops any chains still waiting.
 */
package co.ixnoza.hal.app

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.ixnoza.hal.Gpio
import co.ixnoza.hal.app.databinding.FragmentConnectBinding
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class ConnectFragment : Fragment(R.layout.fragment_connect) {
    private lateinit var binding: FragmentConnectBinding

    /** One delayed table opening for each tap of connect. */
    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentConnectBinding.bind(view)
        // Each tap cuts and restores RFID power and then schedules its own delayed open, so two
        // quick taps open two tables.
        binding.doConnection.setOnClickListener {
            restartThingMagic()
            binding.progressBar.visibility = View.VISIBLE

            disposables.add(Observable.just(true)
                .delay(3, TimeUnit.SECONDS)
                // Views and the fragment transaction are touched on the main thread.
                .observeOn(Schedulers.from(ContextCompat.getMainExecutor(requireContext())))
                .subscribe {
                    binding.progressBar.visibility = View.INVISIBLE
                    // Every spinner must have a selected String item: the cast throws if the item
                    // is null or of another type.
                    val tableFragment = TableFragment.newInstance(region = binding.region.selectedItem as String,
                        blf = binding.blf.selectedItem as String,
                        tari = binding.tari.selectedItem as String,
                        tagEncoding = binding.tagEncoding.selectedItem as String,
                        session = binding.session.selectedItem as String,
                        target = binding.target.selectedItem as String)

                    // The table is added over this fragment and put on the back stack, so Back
                    // removes it and shows the connect form again.
                    parentFragmentManager
                        .beginTransaction()
                        .add(R.id.fragment_container, tableFragment)
                        .addToBackStack(null)
                        .commit()
                })
        }
    }

    /**
     * A table still waiting to open when the view goes is not opened.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // clear(), not dispose(), keeps the composite usable, so a view created again on the same
        // fragment can still add new chains.
        disposables.clear()
    }

    /**
     * Turning power off and then on resets the RFID module before a new connection.
     */
    fun restartThingMagic() {
        Gpio.setRfidPower(false)
        Gpio.setRfidPower(true)
    }
}
